package com.ai.ipu.cache.redis;

/**
 * Stand-in for the outside cache framework's Redis cache interface.
 */
public interface IRedisCache {

	/**
	 * Removes the fields from the hash at key; true when a field was removed.
	 */
	boolean delMapElement(String key, String[] fields) throws Exception;

}
