package com.ai.ipu.basic.doc;

/**
 * Stand-in for the outside framework's NonJavaDoc marker annotation.
 */
public @interface NonJavaDoc {
}
