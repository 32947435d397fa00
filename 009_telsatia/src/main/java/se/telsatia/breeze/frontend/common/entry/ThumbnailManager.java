/*
 * Caches images keyed by absolute file path, with one manager per target size, and scales them to
 * square thumbnails either on the calling thread or on a background worker. The size-0 manager,
 * through getImage, holds the full decoded images that the sized managers scale down in
 * getCustomIconImage, so one thumbnail request fills two caches. renderCustomImage returns a
 * cached thumbnail at once or queues a RenderTask. The RenderQueue worker then builds it with
 * getCustomIconImage and hands it to the RenderAction on the Swing event thread. The static
 * removal methods evict a key from every manager's cache.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class ThumbnailManager {


    /**
     * Holds one manager per requested image size, created lazily by getInstance and shared by all
     * callers asking for that size.
     */
    private static final Map<Integer, ThumbnailManager> instances = new ConcurrentHashMap<>();
    /**
     * Holds thumbnails, or full images for the size-0 manager, keyed by absolute path. It is a
     * synchronized map because the render worker thread and the caller's thread both read and
     * write it.
     */
    private final Map<String, BufferedImage> imageIconHashMap;
    private final RenderQueue renderQueue = new RenderQueue();
    private final int imageSize;

    public static ThumbnailManager getInstance(int imageSize) {
        return instances.computeIfAbsent(imageSize, ThumbnailManager::new);
    }

    private ThumbnailManager(int imageSize) {
        this(imageSize, 100);
    }

    @SuppressWarnings("serial")
    private ThumbnailManager(int imageSize, final int maxSize) {
        this.imageSize = imageSize;
        // An access-ordered LinkedHashMap gives least-recently-used eviction. Every get or put
        // moves the key to the end, and removeEldestEntry drops the front entry once the size
        // passes maxSize. With the default of 100, the 101st distinct path evicts the least
        // recently touched one.
        this.imageIconHashMap = Collections.synchronizedMap(new LinkedHashMap<String, BufferedImage>(maxSize + 1, 1.1f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, BufferedImage> eldest) {
                return size() > maxSize;
            }
        });
    }

    public static void clearInstance(){
        // Caches are emptied before the registry is cleared, so managers still referenced
        // elsewhere stop serving old images. The next getInstance builds fresh managers.
        instances.values().forEach(t -> t.imageIconHashMap.clear());
        instances.clear();
    }


    /**
     * Non-blocking lookup: returns the cached thumbnail or null. On a miss it queues a render
     * whose result later reaches callback on the event thread, so callers must cope with null. A
     * null or missing file yields null without queuing anything.
     */
    public BufferedImage renderCustomImage(File file, Color bgColor, Scalr.Method method, ThumbnailManager.RenderAction callback) {
        if (file == null || !file.exists()) {
            return null;
        }

        String key = file.getAbsolutePath();

        BufferedImage cached = imageIconHashMap.get(key);
        if (cached != null) {
            return cached;
        }

        renderQueue.push(new RenderTask(file,imageSize,bgColor,method, callback));
        return null;
    }
    
    public BufferedImage getCustomIconImage(File customfile, Color bgColor) {
        return getCustomIconImage(customfile, bgColor, Scalr.Method.BALANCED);
    }
    
    /**
     * Synchronous path, also used by the worker. On a miss it loads the full image through the
     * size-0 manager, scales it into an imageSize square filled with bgColor, and caches the
     * result. A file that cannot be read returns null and is not cached, so it is retried on every
     * call.
     */
    public BufferedImage getCustomIconImage(File customFile, Color bgColor, Scalr.Method mode){
        if (customFile != null && customFile.exists()) {
            String key = customFile.getAbsolutePath();
            BufferedImage result =imageIconHashMap.get(key);
            if(result == null){
                BufferedImage bufferedImage = ThumbnailManager.getInstance(0).getImage(customFile);
                if(bufferedImage != null){
                    result = ImageHelper.getScaledImage(
                            bufferedImage,
                            imageSize, imageSize,
                            bgColor, mode);
                    if(result != null)
                        imageIconHashMap.put(key, result);
                }
            }
            return result;
            
        }
        return null;
    }

    public BufferedImage getImage(File customimagefile) {
        if (customimagefile != null && customimagefile.exists()) {
            String key = customimagefile.getAbsolutePath();
            // computeIfAbsent records nothing when the loader returns null, so an unreadable file
            // is read again on the next request rather than cached as absent.
            return imageIconHashMap.computeIfAbsent(key,s -> {
                try {
                    // A FileUrl is read from its URL, while still being keyed by its absolute path
                    // like any other file.
                    return customimagefile instanceof Analyse.FileUrl
                            ? ImageIO.read(((Analyse.FileUrl) customimagefile).getUrl())
                            : ImageIO.read(customimagefile);
                } catch (IOException ex) {
                    return null;
                }
            });
        }
        return null;
    }

    /**
     * Returns a separate copy, so callers can draw on it or change it without altering the cached
     * image that other callers receive.
     */
    public Image getClonedImage(File customimagefile) {
        BufferedImage img = getImage(customimagefile);
        if (img == null) {
            return null;
        }

        // TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are copied
        // into ARGB. Drawing the original onto the copy converts the pixels.
        BufferedImage copy = new BufferedImage(
                img.getWidth(),
                img.getHeight(),
                img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType()
        );

        Graphics2D g = copy.createGraphics();
        try {
            g.drawImage(img, 0, 0, null);
        } finally {
            g.dispose();
        }

        return copy;
    }
    
    public static void deleteAndRemoveMeasurementImagesFromCache(List<Measurement> measurements){
        measurements.forEach(t -> deleteAndRemoveMeasurementImageFromCache(t));
    }
    
    /**
     * Evicts the measurement from every manager's cache before deleting its thumbnail.
     */
    public static void deleteAndRemoveMeasurementImageFromCache(Measurement measurement) {
        removeMeasurementImageFromCache(measurement);
        measurement.deleteThumbnail();
    }

    public static void removeMeasurementImageFromCache(Measurement measurement) {
        removeCustomIconImageFromCache(measurement);
        measurement.increaseChanged();
    }

    public static void removeCustomIconImageFromCache(Object obj) {
        instances.values().forEach(t->t.removeCustomIconImageFromCacheLocal(obj));
    }
    
    /**
     * Checks only this manager's cache. The file must not be null.
     */
    public boolean hasFile(File file){
        return imageIconHashMap.containsKey(file.getAbsolutePath());
    }
    
    /**
     * Chooses the cache key by type: an Entry uses its custom image file's path, a File its own
     * path, and anything else its toString, so a path string can be passed directly. Null is
     * ignored.
     */
    private void removeCustomIconImageFromCacheLocal(Object obj) {
        switch (obj) {
            case null -> {
            }
            case se.telsatia.breeze.entry.Entry ent -> imageIconHashMap.remove(ent.getCustomImageFile().getAbsolutePath());
            case File file -> imageIconHashMap.remove(file.getAbsolutePath());
            default -> imageIconHashMap.remove(obj.toString());
        }
    }

    /**
     * Equality and hash use only the file. A newer request for the same file therefore replaces a
     * queued older one even when colour, method or callback differ.
     */
    private record RenderTask(
            File file,
            int size,
            Color bgColor,
            Scalr.Method method,
            RenderAction action
    ) {


        @Override
        public boolean equals(Object obj) {
            return obj instanceof RenderTask && this.file.equals(((RenderTask) obj).file);
        }

        @Override
        public int hashCode() {
            return file.hashCode();
        }
    }

    /**
     * Single-worker LIFO queue: the newest requests are served first.
     */
    private class RenderQueue {

        private final LinkedBlockingDeque<RenderTask> queue = new LinkedBlockingDeque<>();
        private final AtomicBoolean running = new AtomicBoolean(false);

        /**
         * Removing an equal task first moves a repeated request to the front instead of
         * duplicating it. Trimming the tail before adding caps the queue at 51 tasks: at 51 the
         * oldest is dropped, leaving 50, and the new task makes 51 again.
         */
        public void push(RenderTask task) {
            queue.remove(task);

            if (queue.size() > 50) {
                queue.pollLast();
            }

            queue.offerFirst(task);
            startWorkerIfNeeded();
        }

        private void startWorkerIfNeeded() {
            // compareAndSet lets only one caller start a worker while running is true.
            if (running.compareAndSet(false, true)) {
                Thread workerT = Thread.ofVirtual()
                        .name("ThumbnailWorker-"+imageSize)
                        .unstarted(this::processQueue);
                workerT.start();
            }
        }

        private void processQueue() {
            try {
                RenderTask task;
                // The worker exits after five seconds without work instead of blocking forever,
                // which frees the running flag.
                while ((task = queue.pollFirst(5, TimeUnit.SECONDS)) != null) {
                    BufferedImage image = getCustomIconImage(task.file, task.bgColor, task.method);
                    RenderAction action = task.action;
                    if (image != null && action != null) {
                        // The callback is posted to the event thread so it can touch Swing
                        // components.
                        SwingUtilities.invokeLater(() -> action.onRender(image));
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // A task pushed after the last poll timed out, but before running was reset, would
                // find the flag still set and start no worker. Rechecking the queue here starts a
                // new worker for it.
                running.set(false);
                if (!queue.isEmpty()) {
                    startWorkerIfNeeded();
                }
            }
        }
    }

    /**
     * Receives the finished thumbnail on the event thread.
     */
    public interface RenderAction {
        void onRender(BufferedImage image);
    }
}
