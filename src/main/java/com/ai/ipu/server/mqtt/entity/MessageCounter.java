/*
 * Counts pushed and received messages, with a reset flag for each counter. Setting a flag clears
 * nothing by itself. The next addAndGet call on that counter swaps in a fresh AtomicInteger and
 * then increments it, so the first value after a reset is 1.
 */
package com.ai.ipu.server.mqtt.entity;

import com.ai.ipu.basic.doc.NonJavaDoc;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

@NonJavaDoc
public class MessageCounter {
    /**
     * The field updaters let the counter objects be replaced by compare-and-set on the volatile
     * fields, without wrapping each field in an AtomicReference.
     */
    private static final AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> pushCountUpdater = AtomicReferenceFieldUpdater.newUpdater(MessageCounter.class, AtomicInteger.class, "pushCount");
    private static final AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> receiveCountUpdater = AtomicReferenceFieldUpdater.newUpdater(MessageCounter.class, AtomicInteger.class, "receiveCount");
    // 计数器对象的替换通过AtomicReferenceFieldUpdater以CAS方式完成
    private volatile AtomicInteger pushCount;
    private volatile AtomicInteger receiveCount;
    /**
     * The reset flags are set from outside through the setters and cleared by the increment
     * methods once acted on.
     */
    private boolean resetReceiveCount = false;
    private boolean resetPushCount = false;

    public MessageCounter() {
        this.pushCount = new AtomicInteger(0);
        this.receiveCount = new AtomicInteger(0);
    }

    public Integer addAndGetPushCount() {
        // The instance is read before the flag check so the compare-and-set only replaces the
        // counter seen here. If another thread has already replaced it, the swap fails and the
        // increment lands on whatever counter is current. For example, with a push count of 57 and
        // the flag set, the next call returns 1.
        AtomicInteger oldValue = this.pushCount;
        if (this.resetPushCount){
            AtomicInteger newValue = new AtomicInteger(0);
            this.resetPushCount = false;
            resetPushCount(oldValue, newValue);
            return addPushCount(1);
        }
        return addPushCount(1);
    }

    public Integer addAndGetReceiveCount() {
        AtomicInteger oldValue = this.receiveCount;
        if (this.resetReceiveCount){
            AtomicInteger newValue = new AtomicInteger(0);
            this.resetReceiveCount = false;
            resetReceiveCount(oldValue, newValue);
            return addReceiveCount(1);
        }
        return addReceiveCount(1);
    }

    private void resetPushCount(AtomicInteger oldValue, AtomicInteger newValue){
        pushCountUpdater.compareAndSet(this, oldValue ,newValue);
    }

    private void resetReceiveCount(AtomicInteger oldValue, AtomicInteger newValue){
        receiveCountUpdater.compareAndSet(this, oldValue, newValue);
    }

    private int addPushCount(int increment){
        return pushCount.addAndGet(increment);
    }

    private int addReceiveCount(int increment){
        return receiveCount.addAndGet(increment);
    }

    public Integer getPushCount(){
        return pushCount.get();
    }

    public Integer getReceiveCount() {
        return receiveCount.get();
    }

    public boolean isResetReceiveCount() {
        return resetReceiveCount;
    }

    public void setResetReceiveCount(boolean resetReceiveCount) {
        this.resetReceiveCount = resetReceiveCount;
    }

    public boolean isResetPushCount() {
        return resetPushCount;
    }

    public void setResetPushCount(boolean resetPushCount) {
        this.resetPushCount = resetPushCount;
    }
}
