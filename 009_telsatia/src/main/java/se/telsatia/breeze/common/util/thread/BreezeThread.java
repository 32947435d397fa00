/*
 * Thread whose name gets a prefix; for example "ConditionThread" yields a name such as
 * "ConditionThread-Thread-3".
 */
package se.telsatia.breeze.common.util.thread;

public class BreezeThread extends Thread {

    public BreezeThread(String threadNamePrefix) {
        setName(threadNamePrefix + "-" + getName());
    }
    public BreezeThread(String threadNamePrefix, Runnable runnable) {
        super(runnable);
        setName(threadNamePrefix + "-" + getName());
    }
}
