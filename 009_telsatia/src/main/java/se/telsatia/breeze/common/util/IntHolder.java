/*
 * Holds an int that several threads can read, set and add to, with each access synchronized on the
 * holder.
 */
package se.telsatia.breeze.common.util;

/**
 * A changeable int that lambdas and callbacks can count into.
 */
public class IntHolder {
    private int value;

    public IntHolder() {
    }

    public IntHolder(int value) {
        this.value = value;
    }

    public synchronized int getValue() {
        return value;
    }

    public synchronized void setValue(int value) {
        this.value = value;
    }

    public synchronized int add(int amount) {
        value += amount;
        return value;
    }

    /**
     * Goes through add, so the increment shares its lock.
     */
    public int increase() {
        return add(1);
    }
}
