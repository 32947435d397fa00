package se.telsatia.map.common.update;

import java.awt.Image;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.RESTInvoker;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Knows the products and platforms, compares versions, asks the update server for the latest
 * release of a product and downloads it.
 */
public class UpdateHelper {

    private static final int BUFFER_SIZE = 64 * 1024;

    public enum Platform {
        Unknown(0), Windows(1), MacOSX(2), Linux(3), LinuxArm(4);

        private final int typeInt;

        Platform(int typeInt) {
            this.typeInt = typeInt;
        }

        public int getTypeInt() {
            return typeInt;
        }
    }

    public enum Product {
        Unknown(0, false), Evince(1, false), Breeze(2, true), BreezeClient(3, true), BreezeRuntime(4, false),
        BreezeRuntimeClient(5, true), BreezeRuntimeDemo(6, true), SpectralViewer(7, true);

        private static Product runningProduct = Unknown;
        private static Runnable exitCallback;

        private final int typeInt;
        private final boolean ping;

        Product(int typeInt, boolean ping) {
            this.typeInt = typeInt;
            this.ping = ping;
        }

        public int getTypeInt() {
            return typeInt;
        }

        /**
         * Whether the Breeze Runtime started by this product is watched by ping.
         */
        public boolean usePing() {
            return ping;
        }

        public String getReleaseNotesPage() {
            return IniManager.getWebSite("release-notes/" + name().toLowerCase(Locale.ENGLISH));
        }

        /**
         * Sets the product icons (icons/[product][size].png beside this class) on the window; a
         * window keeps its own icon when none is found.
         */
        public void setFrameIcons(Window window) {
            List<Image> images = new ArrayList<>();
            for (int size : new int[] { 16, 32, 48, 64, 128 }) {
                URL url = UpdateHelper.class.getResource("icons/" + name().toLowerCase(Locale.ENGLISH) + size + ".png");
                if (url != null) {
                    try {
                        images.add(ImageIO.read(url));
                    } catch (IOException e) {
                        Logg.warn("Cannot read icon " + url);
                    }
                }
            }
            if (!images.isEmpty()) {
                window.setIconImages(images);
            }
        }

        /**
         * Closes the running program through the callback its main frame set, else ends the
         * process.
         */
        public void exit() {
            if (exitCallback != null) {
                exitCallback.run();
            } else {
                System.exit(0);
            }
        }

        public static void setExitCallback(Runnable callback) {
            exitCallback = callback;
        }

        public static Product getRunningProduct() {
            return runningProduct;
        }

        public static void setRunningProduct(Product product) {
            runningProduct = product;
        }

        public static String getFullname() {
            return "Telsatia " + runningProduct;
        }

        public static boolean isRunningProductEvince() {
            return runningProduct == Evince;
        }

        public static boolean isRunningProductBreeze() {
            return runningProduct == Breeze;
        }

        public static boolean isRunningProductBreezeClient() {
            return runningProduct == BreezeClient;
        }

        /**
         * Any product of the Breeze family, that is every known product but Evince.
         */
        public static boolean isRunningProductBreezeSuite() {
            return runningProduct != Evince && runningProduct != Unknown;
        }
    }

    /**
     * A version such as "2023.3.10.5944 Release" or "2.0.1.Beta-2": dotted numbers, an optional
     * Beta with its number (a plain Beta is Beta-1) and an optional label after a space. Only the
     * numbers and the Beta decide the order, and the sign of compareTo is reversed: it is 1 when
     * the argument is the higher version.
     */
    public static class UpdateVersion implements Comparable<UpdateVersion> {
        private static final int RELEASE = Integer.MAX_VALUE;

        /** The fourth number, the build; 0 for a version without one (a development build). */
        public final int build;

        private final List<Integer> numbers = new ArrayList<>();
        private final int beta;
        private final String label;

        public UpdateVersion(String version) {
            String text = version == null ? "" : version.trim();
            int space = text.indexOf(' ');
            label = space < 0 ? null : text.substring(space + 1).trim();
            if (space >= 0) {
                text = text.substring(0, space);
            }
            int betaNumber = RELEASE;
            for (String part : text.split("\\.")) {
                if (part.regionMatches(true, 0, "Beta", 0, 4)) {
                    String number = part.substring(4).replace("-", "");
                    betaNumber = number.isEmpty() ? 1 : Integer.parseInt(number);
                } else if (!part.isEmpty()) {
                    numbers.add(Integer.parseInt(leadingDigits(part)));
                }
            }
            beta = betaNumber;
            build = number(3);
        }

        private static String leadingDigits(String part) {
            int end = 0;
            while (end < part.length() && Character.isDigit(part.charAt(end))) {
                end++;
            }
            return end == 0 ? "0" : part.substring(0, end);
        }

        private int number(int index) {
            return index < numbers.size() ? numbers.get(index) : 0;
        }

        public boolean isBeta() {
            return beta != RELEASE;
        }

        @Override
        public int compareTo(UpdateVersion other) {
            int result = compareNumbers(other, Math.max(numbers.size(), other.numbers.size()));
            if (result != 0) {
                return result;
            }
            return Integer.compare(other.beta, beta);
        }

        /**
         * Compares the first three numbers only (major, minor, micro), same sign as compareTo.
         */
        public int compareTo3M(UpdateVersion other) {
            return compareNumbers(other, 3);
        }

        private int compareNumbers(UpdateVersion other, int count) {
            for (int i = 0; i < count; i++) {
                int c = Integer.compare(other.number(i), number(i));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        }

        /**
         * @return true when the given version is newer than this one
         */
        public boolean newer(UpdateVersion other) {
            return other != null && compareTo(other) > 0;
        }

        /**
         * @param withLabel true to add the label after the numbers, e.g. "2023.3.10.5944 Release"
         */
        public String format(boolean withLabel) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < numbers.size(); i++) {
                if (i > 0) {
                    sb.append('.');
                }
                sb.append(numbers.get(i));
            }
            if (isBeta()) {
                sb.append(".Beta");
                if (beta != 1) {
                    sb.append('-').append(beta);
                }
            }
            if (withLabel && label != null && !label.isEmpty()) {
                sb.append(' ').append(label);
            }
            return sb.toString();
        }

        /**
         * The first two numbers, e.g. "2023.3".
         */
        public String formatMajorMinor() {
            return number(0) + "." + number(1);
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof UpdateVersion && compareTo((UpdateVersion) obj) == 0;
        }

        @Override
        public int hashCode() {
            return format(false).hashCode();
        }

        @Override
        public String toString() {
            return format(true);
        }
    }

    /**
     * The latest release of a product for a platform, as the update server describes it.
     */
    public static class DownloadFile {
        private final Product product;
        private final Platform platform;
        private final UpdateVersion version;
        private final String filename;
        private final long lastModified;
        private final long size;
        private final String url;

        public DownloadFile(Product product, Platform platform, UpdateVersion version, String filename, long lastModified,
                long size, String url) {
            this.product = product;
            this.platform = platform;
            this.version = version;
            this.filename = filename;
            this.lastModified = lastModified;
            this.size = size;
            this.url = url;
        }

        public Product getProduct() {
            return product;
        }

        public Platform getPlatform() {
            return platform;
        }

        public UpdateVersion getVersion() {
            return version;
        }

        public String getFilename() {
            return filename;
        }

        public long getLastModified() {
            return lastModified;
        }

        public long getSize() {
            return size;
        }

        public String getUrl() {
            return url;
        }
    }

    public interface UpdateCheckCallback {
        void update(DownloadFile downloadFile);

        default void updateFailed(Exception e) {
            Logg.warn("Update check failed: " + (e == null ? "" : e.getMessage()));
        }
    }

    private UpdateHelper() {
    }

    public static Platform getPlatform() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
        if (os.contains("win")) {
            return Platform.Windows;
        }
        if (os.contains("mac")) {
            return Platform.MacOSX;
        }
        if (os.contains("linux")) {
            String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
            return arch.startsWith("aarch") || arch.startsWith("arm") ? Platform.LinuxArm : Platform.Linux;
        }
        return Platform.Unknown;
    }

    /**
     * A byte count in the largest unit that keeps it at 1 or more, e.g. "512 bytes", "1.5 MB".
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " bytes";
        }
        String[] units = { "KB", "MB", "GB", "TB", "PB" };
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", value, units[unit]);
    }

    /**
     * The size of a file, or of all files in a folder.
     */
    public static String formatSize(File file) {
        if (file == null || !file.exists()) {
            return formatSize(0);
        }
        if (file.isDirectory()) {
            return formatSize(org.apache.commons.io.FileUtils.sizeOfDirectory(file));
        }
        return formatSize(file.length());
    }

    /**
     * Asks the update server for the latest release of the product.
     */
    public static DownloadFile getDownloadFile(Platform platform, Product product) throws IOException {
        Url url = new Url(IniManager.getUserPage("api/update?type=" + product.getTypeInt() + "&platform="
                + platform.getTypeInt()));
        String reply;
        try (InputStream in = url.getInputStream()) {
            reply = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONObject(reply);
        return new DownloadFile(product, platform, new UpdateVersion(json.getString("version")),
                json.getString("filename"), json.optLong("lastModified"), json.optLong("size"), json.getString("url"));
    }

    /**
     * Checks for the latest release in the background and hands it to the callback.
     */
    public static void getDownloadFile(Product product, UpdateCheckCallback callback) {
        Thread thread = new Thread(() -> {
            DownloadFile downloadFile;
            try {
                downloadFile = getDownloadFile(getPlatform(), product);
            } catch (Exception e) {
                callback.updateFailed(e);
                return;
            }
            callback.update(downloadFile);
        }, "Update check");
        thread.setDaemon(true);
        thread.start();
    }

    public static File getDownloadFolder() {
        File folder = new File(System.getProperty("user.home"), "Downloads");
        if (!folder.exists() && !folder.mkdirs()) {
            return new File(System.getProperty("java.io.tmpdir"));
        }
        return folder;
    }

    /**
     * Downloads the release into the folder.
     *
     * @return the downloaded file, or null when the download failed
     */
    public static File download(ProgressManager progressManager, DownloadFile downloadFile, File folder) {
        File file = new File(folder, downloadFile.getFilename());
        try {
            if (download(progressManager, new Url(downloadFile.getUrl()), file, downloadFile.getSize())) {
                return file;
            }
        } catch (IOException e) {
            ErrorHandler.logAndReportException(e);
        }
        return null;
    }

    /**
     * Copies the url into the file, showing progress against the expected size (0 when unknown).
     * An aborted or failed download leaves no file behind.
     *
     * @return true when the whole file was read
     */
    public static boolean download(ProgressManager progressManager, Url url, File file, long size) {
        boolean done = false;
        try (InputStream in = url.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            progressManager.setIndeterminate(size <= 0);
            progressManager.setMaximumAndReset(100);
            byte[] buffer = new byte[BUFFER_SIZE];
            long read = 0;
            int length;
            while ((length = in.read(buffer)) >= 0) {
                if (progressManager.isAborted()) {
                    break;
                }
                out.write(buffer, 0, length);
                read += length;
                if (size > 0) {
                    progressManager.setProgressValue((int) Math.min(100, read * 100 / size));
                }
            }
            done = !progressManager.isAborted();
        } catch (IOException e) {
            Logg.error("Download failed", e);
        }
        if (!done) {
            file.delete();
        }
        return done;
    }

    public static String getRestartText(Product product) {
        return "The download is complete.\n" + product + " will now close and the installer will start.";
    }

    public static String getMacOSXText(Product product) {
        return "Please close " + product + " and install the downloaded file located in the Download folder";
    }

    /**
     * Starts the downloaded installer.
     */
    public static void runExe(File file) {
        try {
            new ProcessBuilder(file.getAbsolutePath()).directory(file.getParentFile()).start();
        } catch (IOException e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    /**
     * Reports the start to the license server, which answers with the user's current license.
     * A new license is stored only when its signature verifies.
     *
     * @return true when a new license was stored
     */
    public static boolean logUserAndUpdateLicense(Platform platform, Product product, UpdateVersion version) {
        try {
            RegInfo current = RegisterKeyManager.getRegInfo();
            String licenseText = RESTInvoker.getInstance().logUser(current, platform, product, version);
            if (licenseText == null || licenseText.isBlank()) {
                return false;
            }
            RegInfo received = new RegInfo(licenseText.trim());
            if (!RegisterKeyManager.verifyRegInfo(received) || received.regtext.equals(current.regtext)) {
                return false;
            }
            received.save(IniManager.getEvinceSettingsFile("license.key", product));
            return true;
        } catch (Exception e) {
            Logg.warn("Cannot update license from server: " + e.getMessage());
            return false;
        }
    }
}
