/*
 * Creates, tracks and removes toasts over a frame, with at most one toast per message text at a
 * time. A show request is filtered on the caller's thread, marked pending, and finished on the
 * event dispatch thread, where the message gets the lowest free stack slot and its Toast goes into
 * an expiring map with its own lifetime. When an entry expires, by timeout or because a click or
 * clearToast set its expiration to zero, the listener frees the slot, shifts higher slots down by
 * one, disposes the toast and asks the rest to slide up. The slot map is shared with every Toast,
 * and compound changes to it hold the map's own lock.
 */
package se.telsatia.breeze.frontend;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.jodah.expiringmap.ExpirationPolicy;
import net.jodah.expiringmap.ExpiringMap;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

/**
 * Singleton to handle Toasts
 */
public class ToastHandler {
    private static ToastHandler instance;
    /**
     * Entries expire a fixed time after being put, not after last access, and each entry can have
     * its own lifetime.
     */
    private ExpiringMap<String, Toast> toasts = null;

    /**
     * Stack position of each shown toast message
     */
    private final Map<String, Integer> toastStackLocations  = Collections.synchronizedMap(new HashMap<>());
    /**
     * Messages accepted by showToast whose toast is not yet built on the event dispatch thread.
     */
    private final Set<String> pendingMessages = ConcurrentHashMap.newKeySet();

    private void allocateStackIndexAndPut(String msg) {

        // The scan and the put share one lock so two messages cannot claim the same slot.
        synchronized (toastStackLocations) {
            // Find first unoccupied starting location. Values of a Map need not be unique (keys do)!

            Set<Integer> set = new HashSet<Integer>(toastStackLocations.values());
            int position;
            // Finds the smallest unused slot: occupied {0, 2} gives 1, and an empty map gives 0.
            for (position = 0; set.contains(position); position++);
            toastStackLocations.put(msg, position);
        }
    }

    private ToastHandler() {
        // Callback when toast expires
        toasts = ExpiringMap.builder()
                .expirationListener((String msg, Toast toast) -> {
                    // Example: with slots a=0, b=1 and c=2, expiring b leaves a=0 and c=1, so the
                    // stack has no hole.
                    synchronized (toastStackLocations) {
                        // Update all toast stack locations to avoid vertical gaps left from previous toasts
                        Integer oldLocation = toastStackLocations.remove(msg);

                        for (Map.Entry<String, Integer> entry : toastStackLocations.entrySet()) {
                            // If the message had no slot, nothing is shifted.
                            if (oldLocation == null || entry.getValue() <= oldLocation) continue;  // don't touch toasts with number beneath or equal
                            entry.setValue(entry.getValue() - 1);
                        }

                    }
                    try {
                        toast.dispose();
                    } catch (Throwable t) {
                        Logg.error("Error disposing toast", t);
                    }

                    if (toasts.isEmpty()) {
                        return;
                    }

                    Set<Map.Entry<String, Toast>> entrySet = toasts.entrySet();

                    // Move the remaining toasts to their new stack locations
                    for (Map.Entry<String, Toast> entry : entrySet) {
                        try {
                            // Each remaining toast reads its new slot from the shared map and only
                            // moves if that slot dropped.
                            entry.getValue().updateStackLocation();
                        } catch (Throwable t) {
                            Logg.error("Error updating toast stack location", t);
                        }
                    }
                })
                .maxSize(10)
                .expirationPolicy(ExpirationPolicy.CREATED)
                .variableExpiration().build();
    }

    /**
     * Creates the single instance lazily. The method is synchronized so concurrent first calls get
     * the same instance.
     */
    public synchronized static ToastHandler getInstance() {
        if(null == instance) {
            instance = new ToastHandler();
        }
        return instance;
    }

    public void showToast(String msg) {
        showToast(BreezeFrame.getInstance(), msg, Toast.IconType.Info, Toast.DURATION);
    }
    public void showToast(String msg, Toast.IconType type) {
        showToast(BreezeFrame.getInstance(), msg, type, Toast.DURATION);
    }
    public void showToast(String msg, Time duration) {
        showToast(BreezeFrame.getInstance(), msg, Toast.IconType.Info, duration);
    }

    public void showToast(String msg, Toast.IconType type, Time duration) {
        showToast(BreezeFrame.getInstance(), msg, type, duration);
    }

    public void showToast(JFrame owner, String msg) {
        showToast(owner, msg, Toast.IconType.Info, Toast.DURATION);
    }

    public void showToast(final JFrame owner, final String msg, final Toast.IconType type, final Time duration){
        showToast(owner, msg, type, duration, null);
    }

    public void showToast(final JFrame owner, final String msg, final Toast.IconType type, final Time duration, final EntryMainHelper.ClickCallBack clickCallBack) {
        // A null owner or message, a headless environment, or an owner that is not showing turns
        // the call into a no-op.
        if(owner == null || msg == null) {
            return;
        }

        if (GraphicsEnvironment.isHeadless()) {
            return;
        }

        // Only show toasts on a frame that is displayed
        if (!owner.isDisplayable() || !owner.isShowing()) {
            return;
        }

        // A message already on screen is dropped, so the same text is never stacked twice.
        if (toasts.containsKey(msg)) {
            return;
        }

        // Already scheduled but not added to the map yet – still block a duplicate
        if (!pendingMessages.add(msg)) {
            return;
        }

        // The Swing window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> showToastOnEdt(owner, msg, type, duration, clickCallBack));
    }

    private void showToastOnEdt(final JFrame owner, final String msg, final Toast.IconType type, final Time duration, final EntryMainHelper.ClickCallBack clickCallBack) {
        try {
            if (GraphicsEnvironment.isHeadless()) {
                return;
            }
            // Checked again because the frame or the map may have changed while the task waited in
            // the queue.
            if (owner == null || !owner.isDisplayable() || !owner.isShowing()) {
                return;
            }
            if (toasts.containsKey(msg)) {
                return;
            }

            // The slot is put into the shared map before the Toast is built, because its
            // constructor reads its slot from there.
            allocateStackIndexAndPut(msg);
            Toast toast = new Toast(owner, msg, type, toastStackLocations, clickCallBack != null);
            toast.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Expire toast
                    toast.setClicked();
                    // A zero expiration makes the map expire the entry at once, so the listener
                    // frees the slot and disposes the toast with the short fade set by setClicked.
                    toasts.setExpiration(msg, 0, TimeUnit.MILLISECONDS);
                    if (clickCallBack != null) {
                        clickCallBack.doClick();
                    }
                }
            });

            // Set extra time for show and hide animations
            toasts.put(msg, toast, duration.ms + 100, TimeUnit.MILLISECONDS);

            // Make visible first, then position once the size is known
            toast.setVisible(true);
            toast.positionAfterShow();
        } catch (Throwable t) {
            Logg.error("Error showing toast", t);
        } finally {
            // Cleared on every exit, including early returns and exceptions, so the message can be
            // shown again later.
            pendingMessages.remove(msg);
        }
    }

    /**
     * Maps 1, 2 and 3 to Warning, Error and Success, and any other value to Info. Used by the demo
     * in main.
     */
    private static Toast.IconType getType(int i) {
        return switch (i) {
            case 1 -> Toast.IconType.Warning;
            case 2 -> Toast.IconType.Error;
            case 3 -> Toast.IconType.Success;
            default -> Toast.IconType.Info;
        };
    }

    public void clearToast(String msg) {
        if (msg == null) {
            return;
        }
        pendingMessages.remove(msg);
        if (toasts.containsKey(msg)) {
            // Removal goes through expiration, so the listener still frees the slot and moves the
            // other toasts. setClicked keeps the fade short.
            toasts.get(msg).setClicked();
            toasts.setExpiration(msg, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Manual demo: opens a 600 by 600 frame and, every half second, shows a numbered message with
     * fewer than 100 letters, a random type and a lifetime of 2 to 5 seconds, clearing it again
     * about half the time.
     */
    public static void main(String[] args) {
        Random rand = new Random();
        BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Breeze);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(600, 600);
        frame.setLocationRelativeTo(null);

        frame.setVisible(true);

        Thread m = new Thread(() -> {
            int v = 0;
            while (true) {
                StringBuilder sb = new StringBuilder();
                sb.append(v);
                sb.append(".");
                for (int i = 0; i < rand.nextDouble() * 100; i++) {
                    sb.append("A");
                }
                ToastHandler.getInstance().showToast(frame, sb.toString(), getType(rand.nextInt(4)), new Time.Seconds(2 + rand.nextInt(4)));
                ThreadUtil.sleep(500);
                if (rand.nextBoolean()) {
                    SwingUtilities.invokeLater(()-> ToastHandler.getInstance().clearToast(sb.toString()));
                    System.out.println("Clear Toast - " + v);
                }
                v++;
            }
        });
        m.start();
    }

    /**
     * Exception that carries a message and an icon type, and can show itself as a toast with the
     * default duration over a given frame.
     */
    public static class ToasterMessageException extends ErrorHandler.InformationMessageException {
        private final Toast.IconType type;

        public ToasterMessageException(String message) {
            this(message, Toast.IconType.Info);
        }

        public ToasterMessageException(String message, Toast.IconType type) {
            super(message, "");
            this.type = type;
        }

        public void showToast(BreezeFrame frame) {
            ToastHandler.getInstance().showToast(frame, getMessage(), type, Toast.DURATION);
        }
    }

}
