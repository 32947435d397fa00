/*
 * Keeps a bounded FIFO of active items plus a pool of spare items, so producers can recycle
 * objects instead of allocating new ones. Producers take an object from dequeueReuseOrCreate and
 * call add; consumers call pollActive and then returnToReuse.
 */
package se.telsatia.breeze.hardware.camera.frame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

import se.telsatia.map.common.error.Logg;

public class OverflowReuseQueue<T> {

  private final int maxSize;
  private final BlockingQueue<T> reuseQueue;
  private final BlockingQueue<T> queue;

  public OverflowReuseQueue(int maxSize) {
    this.maxSize = maxSize;
    queue = new ArrayBlockingQueue<>(maxSize);
    reuseQueue = new ArrayBlockingQueue<>(maxSize);
  }

  public T dequeueReuseOrCreate(Supplier<T> createFunction) {
    T object = reuseQueue.poll();
    if (object != null) {
      return object;
    }
    return createFunction.get();
  }

  public boolean add(T object) {
    if (queue.size() >= maxSize) {
      Logg.warn("Frame queue overflow");
      // Moves the oldest half into the pool to make room. With maxSize 8, four items move; with
      // maxSize 1, none move and offer returns false.
      dropOld(maxSize / 2);
    }
    return queue.offer(object);
  }

  private void dropOld(int n) {
    for (int i = 0; i < n; i++) {
      T oldData = queue.poll();
      if (oldData != null)
        reuseQueue.offer(oldData);
    }
  }

  public T pollActive() {
    return queue.poll();
  }

  public void returnToReuse(T object) {
    reuseQueue.offer(object);
  }

  public int getActiveCount() {
    return queue.size();
  }

  public void clear() {
    queue.clear();
    reuseQueue.clear();
  }

}
