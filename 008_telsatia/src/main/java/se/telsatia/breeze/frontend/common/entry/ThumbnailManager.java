/*
 * Loads, scales and caches images for each target size, with one shared instance per size kept in
 * a static map. Instance 0 reads images at full resolution and caches them. Sized instances scale
 * from that full-size copy to square icons and cache the results in their own LRU map of at most
 * 100 entries, keyed by absolute path. renderCustomImage returns a cached icon at once, or queues
 * the work for a per-instance virtual worker thread that fills the cache and then calls back on
 * the Swing event thread. The static remove methods evict an image from every instance's cache.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class ThumbnailManager {


    /**
     * Each instance owns its own queue and worker, so icons of different sizes render
     * independently.
     */
    private final RenderQueue renderQueue = new RenderQueue();


    public BufferedImage getCustomIconImage(File imageFile, Color bgcolor) {
        return getCustomIconImage(imageFile, bgcolor, Scalr.Method.BALANCED);
    }

    /**
     * Returns the cached icon if there is one. Otherwise it takes the full-size image from the
     * size-0 instance, scales it to imageSize by imageSize on bgcolor, and caches it. A null
     * result is not cached, so a later call tries again. A null or missing file gives null.
     * bgcolor and method matter only on a cache miss: a cached icon is returned whatever color or
     * method is asked for.
     */
    public BufferedImage getCustomIconImage(File imageFile, Color bgcolor, Scalr.Method method) {
        if (imageFile == null || !imageFile.exists()) return null;


        String key = imageFile.getAbsolutePath();
        BufferedImage image = imageIconHashMap.get(key);
        if (image == null) {
            // Full-size image from the unscaled instance
            BufferedImage original = ThumbnailManager.getInstance(0).getImage(imageFile);
            if (original != null) {
                image = ImageHelper.getScaledImage(original, imageSize, imageSize, bgcolor, method);
                if (image != null) {
                    imageIconHashMap.put(key, image);
                }
            }
        }
        return image;
    }

    /**
     * Because the map is a Collections.synchronizedMap, computeIfAbsent holds the map's lock while
     * the file is decoded, so concurrent callers on the same instance wait. A null result adds no
     * entry.
     */
    public BufferedImage getImage(File imageFile) {
        if (imageFile == null || !imageFile.exists()) return null;
        String key = imageFile.getAbsolutePath();
        return imageIconHashMap.computeIfAbsent(key, k -> readSafelyWithSubsampling(imageFile));
    }

    /**
     * Decodes the first image of a file, a file: URL or another URL stream, using the first
     * matching ImageIO reader. When imageSize is positive, the reader skips pixels by a
     * power-of-two factor, keeping the longer side of the decoded image at least imageSize. Any
     * exception is printed and yields null.
     */
    private BufferedImage readSafelyWithSubsampling(File fileOrUrl) {
        InputStream stream = null;
        File file = null;
        try {
            // Handle both File and URL cases
            if (fileOrUrl instanceof Analyse.FileUrl) {
                URL url = ((Analyse.FileUrl) fileOrUrl).getUrl();
                // file: URLs are read as files. Other protocols are opened as a stream, which the
                // outer finally closes.
                if ("file".equalsIgnoreCase(url.getProtocol())) {
                    file = new File(url.toURI());
                } else {
                    stream = url.openStream();
                }
            } else {
                file = fileOrUrl;
            }

            // Create ImageInputStream
            ImageInputStream iis = (file != null) ? 
                ImageIO.createImageInputStream(file) : 
                ImageIO.createImageInputStream(stream);

            // createImageInputStream gives null when no stream provider fits the input.
            if (iis == null) return null;

            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (!readers.hasNext()) return null;
                
                ImageReader reader = readers.next();
                try {
                    reader.setInput(iis);
                    ImageReadParam param = reader.getDefaultReadParam();

                    // Size 0, the full-size instance, skips subsampling entirely.
                    if (imageSize > 0) {
                        int w = reader.getWidth(0);
                        int h = reader.getHeight(0);
                        int max = Math.max(w, h);

                        // Calculate power-of-2 subsampling to stay close to imageSize
                        int subsampling = 1;
                        // Example: a 1000-pixel-wide image at imageSize 100 doubles the factor to
                        // 2, then 4, then 8, because 1000/8 = 125 is still at least 100. At
                        // 1000/16 = 62 the loop stops, so about 125 pixels are decoded across. The
                        // factor never goes past 128.
                        while ((max / (subsampling * 2)) >= imageSize && subsampling < 128) {
                            subsampling *= 2;
                        }
                        if (subsampling > 1) {
                            // Offsets 0,0 start sampling at the top-left pixel.
                            param.setSourceSubsampling(subsampling, subsampling, 0, 0);
                        }
                    }
                    return reader.read(0, param);
                } finally {
                    // The reader is disposed and the stream closed in nested finally blocks, even
                    // when read throws.
                    reader.dispose();
                }
            } finally {
                iis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns a separate copy of the cached image, so the caller can draw on it without changing
     * the cached one. TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such
     * images are copied into INT_ARGB.
     */
    public Image getClonedImage(File imageFile) {
        BufferedImage image = getImage(imageFile);
        if (image == null) return null;
        BufferedImage cloned = new BufferedImage(image.getWidth(), image.getHeight(),
                image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
        Graphics2D g = cloned.createGraphics();
        try {
            g.drawImage(image, 0, 0, null);
        } finally {
            g.dispose();
        }
        return cloned;
    }


    /**
     * One instance per size. computeIfAbsent on the ConcurrentHashMap makes concurrent first calls
     * for the same size share one instance.
     */
    private static final Map<Integer, ThumbnailManager> instances = new ConcurrentHashMap<>();

    public static ThumbnailManager getInstance(int size) {
        return instances.computeIfAbsent(size, ThumbnailManager::new);
    }


    /**
     * Empties each cache and drops all instances. Later getInstance calls build new instances with
     * empty caches and queues.
     */
    public static void clearInstance() {
        instances.forEach((k, v) -> v.imageIconHashMap.clear());
        instances.clear();
    }

    private final Map<String, BufferedImage> imageIconHashMap;
    /**
     * 0 means full resolution. Any other value is both the width and the height of the icons.
     */
    private final int imageSize;

    private ThumbnailManager(int size) {
        this(size, 100);
    }

    /**
     * The access-ordered LinkedHashMap makes this an LRU cache: each get moves its entry to the
     * tail, and removeEldestEntry drops the head once more than cacheSize entries are held. An
     * initial capacity of cacheSize + 1 with load factor 1.1 keeps the table from resizing before
     * eviction starts.
     */
    private ThumbnailManager(int size, final int cacheSize) {

        imageSize = size;
        int cacheSizeTemp = cacheSize;
        
        imageIconHashMap =  Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(cacheSizeTemp + 1, 1.1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
                return size() > cacheSize;
            }
        });

    }

    /**
     * Receives the finished icon, on the Swing event thread.
     */
    public interface RenderAction {
        void onRender(BufferedImage image);
    }

    /**
     * Non-blocking variant. It returns the cached icon, or returns null after queuing a render
     * task. When the task finishes, action receives the icon, and the next call finds it cached.
     * Callers treat null as "not ready yet".
     */
    public BufferedImage renderCustomImage(File imageFile, Color bgcolor, Scalr.Method method, RenderAction action) {

        if (imageFile == null || !imageFile.exists()) return null;

        String key = imageFile.getAbsolutePath();
        BufferedImage image = imageIconHashMap.get(key);
        if (image != null) {
            return image;
        }


        // Image not ready. Push to queue.
        renderQueue.push(new RenderTask(imageFile, imageSize, bgcolor, method, action));
        return null;
    }


    /**
     * Checks only this instance's cache. The file must be non-null.
     */
    public boolean hasFile(File file) {
        return imageIconHashMap.containsKey(file.getAbsolutePath());
    }

    /**
     * Equality and hash use only the file. A new task for the same file therefore replaces a
     * queued one, whatever its color, method or callback.
     */
    private record RenderTask(File file, int size, Color bgColor, Scalr.Method method, RenderAction action) {
            @Override
            public boolean equals(Object obj) {
                return obj instanceof RenderTask t && file.equals(t.file);
            }

            @Override
            public int hashCode() {
                return file.hashCode();
            }
        }

    private class RenderQueue {
        private final LinkedBlockingDeque<RenderTask> queue = new LinkedBlockingDeque<>();
        private final AtomicBoolean running = new AtomicBoolean(false);

        /**
         * The newest request goes to the head, so the most recently requested icons render first.
         * Removing an equal task first keeps one entry per file. Once more than 50 tasks wait, the
         * tail (the longest-waiting task) is dropped, and its callback never fires.
         */
        public void push(RenderTask task) {
            // Basic deduplication: remove if already in queue
            queue.remove(task);
            // Limit queue size
            if (queue.size() > 50) {
                queue.pollLast();
            }
            queue.offerFirst(task);
            startWorkerIfNeeded();
        }

        /**
         * compareAndSet lets only one caller start a worker while running is true.
         */
        private void startWorkerIfNeeded() {
            if (running.compareAndSet(false, true)) {
                String threadName = "ThumbnailWorker-" + imageSize;
                Thread.ofVirtual().name(threadName).start(this::processQueue);
            }
        }

        /**
         * Takes tasks from the head, waiting up to 5 seconds for each; a timeout ends the thread.
         * A push can land after the last poll but before the flag clears; in that case push sees
         * running still true and starts nothing. The finally block covers this by clearing the
         * flag and starting a new worker if tasks remain.
         */
        private void processQueue() {
            try {
                while (true) {
                    RenderTask task = queue.pollFirst(5, TimeUnit.SECONDS);
                    if (task == null) {
                        // Stay alive for a bit then exit
                        break;
                    }

           
                    // Runs on the worker thread, and the result lands in this instance's cache.
                    BufferedImage result = getCustomIconImage(task.file, task.bgColor, task.method);
                    
                    if (result != null && task.action != null) {
                         // Dispatch callback to EDT
                         BufferedImage finalImage = result;
                         SwingUtilities.invokeLater(() -> task.action.onRender(finalImage));
                    }
                }
            } catch (InterruptedException e) {
                // Restores the thread's interrupt flag.
                Thread.currentThread().interrupt();
            } finally {
                running.set(false);
                if (!queue.isEmpty()) startWorkerIfNeeded();
            }
        }
    }

    public static void deleteAndRemoveMeasurementImagesFromCache(List<Measurement> measurementList) {
        measurementList.forEach(ThumbnailManager::deleteAndRemoveMeasurementImageFromCache);
    }

    /**
     * Evicts the measurement's image from all caches, then calls its deleteThumbnail.
     */
    public static void deleteAndRemoveMeasurementImageFromCache(Measurement measurement) {
        removeMeasurementImageFromCache(measurement);
        measurement.deleteThumbnail();
    }


    /**
     * Evicts from every cache, then calls increaseChanged on the measurement.
     */
    public static void removeMeasurementImageFromCache(Measurement measurement) {
        removeCustomIconImageFromCache(measurement);
        measurement.increaseChanged();
    }
 
    /**
     * Applies the eviction to every size instance, including the full-size cache of instance 0.
     */
    public static void removeCustomIconImageFromCache(Object object) {
        instances.forEach((k, v) -> v.removeCustomIconImageFromCacheLocal(object));
    }

    /**
     * Derives the cache key. An Entry gives the absolute path of its custom image file, a File
     * gives its absolute path, and null does nothing. Any other object's toString is used directly
     * as the key, so a path String works.
     */
    private void removeCustomIconImageFromCacheLocal(Object object) {
        switch (object) {
            case null -> {
                return;
            }
            case se.telsatia.breeze.entry.Entry entry -> {
                imageIconHashMap.remove(entry.getCustomImageFile().getAbsolutePath());
                return;
            }
            case File file -> {
                imageIconHashMap.remove(file.getAbsolutePath());
                return;
            }
            default -> {
            }
        }

        imageIconHashMap.remove(object.toString());
    }
}
