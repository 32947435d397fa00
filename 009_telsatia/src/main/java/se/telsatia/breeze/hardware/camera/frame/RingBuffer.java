/*
 * Fixed-size circular buffer guarded by one lock, where pos is the next slot to write and filled
 * counts the readable items that end just before pos. Writers store with putDirect, or fill the
 * slot from getNext in place and then call nextPos. Readers take the oldest item with poll or peek
 * with get and getLast.
 */
package se.telsatia.breeze.hardware.camera.frame;

import java.lang.reflect.Array;

public class RingBuffer<T> {

  private final T[] ringBuffer;
  private final Object lock = new Object();
  private final int size;
  private int pos = 0;
  private int filled = 0;
  private int missed = 0;

  public RingBuffer(Class<T> clazz, int size) {
    this.size = size;
    //noinspection unchecked
    ringBuffer = (T[]) Array.newInstance(clazz, size);
  }

  public void clear() {
    synchronized (lock) {
      pos = 0;
      filled = 0;
      missed = 0;
    }
  }

  public int getFilled() {
    return filled;
  }

  public T get(int offset) {
    if (offset < 0) return null;
    synchronized (lock) {
      // Counts back filled slots from pos to reach the oldest item, and adds size to keep the sum
      // non-negative. With size 4, pos 1, filled 3 and offset 0, this gives index 2.
      int sub = (size + pos - filled + offset) % size;
      return ringBuffer[sub];
    }
  }

  public T getLast() {
    synchronized (lock) {
      if (pos == 0)
        return ringBuffer[size - 1];
      return ringBuffer[pos - 1];
    }
  }

  public int getMissed() {
    return missed;
  }

  public T getNext() {
    synchronized (lock) {
      if (pos < ringBuffer.length)
        return ringBuffer[pos];
      return null;
    }
  }

  public T getNextInc() {
    synchronized (lock) {
      if (pos < ringBuffer.length) {
        T ret = ringBuffer[pos];
        pos = (pos + 1) % size;
        if (filled < size)
          ++filled;
        return ret;
      }
      return null;
    }
  }

  public T poll() {
    synchronized (lock) {
      if (filled > 0) {
        // get(0) is the oldest item, and lowering filled while pos stays put makes the next item
        // the oldest.
        T ret = get(0);
        --filled;
        return ret;
      }
      return null;
    }
  }

  public void putDirect(T data) {
    synchronized (lock) {
      ringBuffer[pos] = data;
      pos = (pos + 1) % size;
      // Once the buffer is full, each write overwrites the oldest item and is counted in missed
      // instead of raising filled.
      if (filled < size)
        ++filled;
      else
        ++missed;
    }
  }

  /**
   * Advances past the slot at pos, which the caller reuses in place (see getNext), with the same
   * counting as putDirect.
   */
  public void nextPos() {
    synchronized (lock) {
      pos = (pos + 1) % size;
      if (filled < size)
        ++filled;
      else
        ++missed;
    }
  }

  public int getSize() {
    return size;
  }

  public void cleanUp() {
    for (int i = 0; i < size; i++) {
      ringBuffer[i] = null;
    }
  }
}
