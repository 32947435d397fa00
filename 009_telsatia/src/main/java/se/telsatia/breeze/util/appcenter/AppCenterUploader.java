/*
 * Sends handled-error reports to the App Center log ingestion endpoint as one JSON log container
 * per error. uploadThrowable is the entry point: it returns at once unless the uploader was built
 * for a release version, builds the metadata text on the calling thread, then starts a background
 * thread that runs uploadErrorReport. That method builds one Device description and one error id
 * shared by every log, attaches the product's log files, the metadata text and an optional
 * screenshot as attachment logs tied to that id, serialises the container with customGson and
 * posts it through the client held in the instance. A failure reading a file drops only the
 * attachments in that read's try block, while any failure escaping the request ends in the upload
 * thread's catch.
 */
package se.telsatia.breeze.util.appcenter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.util.thread.BreezeThread;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.map.InitClass;
import se.telsatia.map.common.error.ErrorHandler.ProductType;
import se.telsatia.map.common.error.ErrorUploader;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public class AppCenterUploader implements ErrorUploader {
    /**
     * Byte arrays go through the Base64 adapter, so attachment contents travel as JSON strings;
     * dates are written with milliseconds and a numeric zone offset; HTML escaping is off, so
     * characters such as < and = in log text stay literal.
     */
    public static final Gson customGson = new GsonBuilder()
            .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .create();

    private final int licenseId;
    private final String emailAddress;
    private final String licenseUac;
    private final CloseableHttpClient client;
    /**
     * Copied from the isReleaseVersion argument; when false, uploadThrowable logs a skip message
     * and sends nothing.
     */
    private final boolean shouldUploadErrors;
    /**
     * The build number picks the App-Secret header and fills appBuild, and format(true) fills
     * appVersion.
     */
    private final UpdateHelper.UpdateVersion version;

    /**
     * Gson adapter used for every byte[] field, so decoding a string that is not valid Base64
     * throws from the JDK decoder.
     */
    private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
        @Override
        public byte[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return Base64.getDecoder().decode(json.getAsString());
        }
        @Override
        public JsonElement serialize(byte[] src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
        }
    }

    /**
     * Creates a pooled HTTP client and reads the release flag and version from the application's
     * init classes.
     */
    public AppCenterUploader(int licenseId, String emailAddress, String licenseUac) {
        this(licenseId, emailAddress, licenseUac, createHttpClient(), InitClass.isReleaseVersion(), se.telsatia.breeze.InitClass.getBreezeVersion());
    }

    public AppCenterUploader(int licenseId, String emailAddress, String licenseUac, CloseableHttpClient client, boolean isReleaseVersion, UpdateHelper.UpdateVersion version) {
        this.licenseId = licenseId;
        this.emailAddress = emailAddress;
        this.client = client;
        this.licenseUac = licenseUac;
        this.shouldUploadErrors = isReleaseVersion;
        this.version = version;
    }

    /**
     * A pooling connection manager lets one client serve several upload threads that may run at
     * the same time.
     */
    private static CloseableHttpClient createHttpClient() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        return HttpClients.custom().setConnectionManager(cm).build();
    }

    @Override
    public void uploadThrowable(ProductType productType, String message, File screenshotFile, Throwable throwable) {
        if (!shouldUploadErrors) {
            Logg.info("Skipping error upload for development version");
            return;
        }
        Logg.info("Uploading error to AppCenter");
        // Built here, before the thread starts, so the memory figures describe the moment the
        // error was reported.
        String metadata = createMetadataString(message);
        BreezeThread thread = new BreezeThread("UploadAppCenterThread", () -> {
            // The whole upload runs inside this try. Any failure, including an IOException
            // rethrown from uploadErrorReport, is only logged along with the original throwable.
            try {
                uploadErrorReport(throwable, metadata, screenshotFile, productType);
            } catch (Throwable ex) {
                Logg.error("Exception occurred while uploading error", ex);
                Logg.error("Exception that was reported when error happened was", throwable);
            }
        });
        // The caller returns straight after the start and never waits on network I/O or sees
        // upload failures.
        thread.start();
    }

    private void uploadErrorReport(Throwable error, String metadata, File screenshotFile, ProductType productType) {
        HttpPost post = new HttpPost("https://in.appcenter.ms/logs?Api-Version=1.0.0");
        post.addHeader("Content-Type", "Application/json");
        // Picks the target app: BREEZE with build 0 uses one secret, any other BREEZE build a
        // second, and every other product type a third.
        if (productType == ProductType.BREEZE) {
            if (version.build == 0) {
                post.addHeader("App-Secret", "<BREEZE_APP_SECRET_BUILD_0>");
            } else {
                post.addHeader("App-Secret", "<BREEZE_APP_SECRET>");
            }
        } else {
            post.addHeader("App-Secret", "<EVINCE_APP_SECRET>");
        }
        // The template is cut by the number of digits in licenseId so the header stays 36
        // characters; for 1234, four digits, 32 template characters are kept and 1234 is appended.
        post.addHeader("Install-ID", "00000000-0000-0000-0000-000000000000".substring(0, 36 - String.valueOf(licenseId).length()) + licenseId);
        // Offset in minutes from UTC, e.g. a zone at +02:00 gives 7200 / 60 = 120.
        int timezoneInfo = ZonedDateTime.now(ZoneId.systemDefault()).getOffset().getTotalSeconds() / 60;
        Device device = new Device()
                .sdkName("appcenter.custom")
                .sdkVersion("1.0.0")
                .wrapperSdkName("custom.java")
                .appNamespace(getPackageName(productType))
                .appVersion(version.format(true))
                .appBuild("release-" + version.build)
                .osName(SystemUtils.OS_NAME)
                .osVersion(SystemUtils.OS_VERSION)
                .locale("en-US")
                .timeZoneOffset(timezoneInfo)
                .model(StringUtils.capitalize(productType.toString()));
        LogContainer dataToSend = new LogContainer();
        // errorId links each attachment to errorLog, and timeStamp is shared by all logs in this
        // container.
        UUID errorId = UUID.randomUUID();
        Date timeStamp = new Date(Instant.now().toEpochMilli());
        // The reported throwable becomes the cause of a new Exception; appLaunchTimestamp is null
        // when no frame instance exists.
        Log errorLog = new ManagedErrorLog()
                .exception(new Exception(error))
                .architecture(System.getProperty("os.arch"))
                .appLaunchTimestamp(BreezeFrame.getInstance() == null ? null : new Date(BreezeFrame.getInstance().getLaunchDate().toInstant().toEpochMilli()))
                .fatal(false)
                .id(errorId)
                .processName(productType == ProductType.BREEZE ? "Breeze.exe" : "Evince.exe")
                .device(device)
                .userId(emailAddress)
                .timestamp(timeStamp)
                .type("handledError");
        // Both log files are looked up under a product-named folder inside the path from
        // IniManager.
        String productDir = productType == ProductType.BREEZE ? "Breeze" : "Evince";
        Path errorLogFile = Paths.get(IniManager.getTelsatiaPath(), productDir).resolve("error.log");
        Path debugLogFile = Paths.get(IniManager.getTelsatiaPath(), productDir).resolve("debug.log");
        // Both reads share one try, so if error.log cannot be read, debug.log is not tried and
        // neither file is attached.
        try {
            dataToSend.addLogsItem(new ErrorAttachmentLog()
                    .contentType("application/octet-stream")
                    .data(Files.readAllBytes(errorLogFile))
                    .fileName("Error.log")
                    .errorId(errorId)
                    .id(UUID.randomUUID())
                    .timestamp(timeStamp)
                    .type("errorAttachment")
                    .device(device));
            dataToSend.addLogsItem(new ErrorAttachmentLog()
                    .contentType("application/octet-stream")
                    .data(Files.readAllBytes(debugLogFile))
                    .fileName("Debug.log")
                    .errorId(errorId)
                    .id(UUID.randomUUID())
                    .timestamp(timeStamp)
                    .type("errorAttachment")
                    .device(device));
        } catch (IOException e) {
            Logg.warn("Failed to read evince error log", e);
        }

        // Only BREEZE reports carry the runtime log; if it can't be read, just that attachment is
        // left out.
        if (productType == ProductType.BREEZE) {
            try {
                Path runtimeLogPath = WorkspaceManager.getBreezeRuntimeLogFile().toPath();
                dataToSend.addLogsItem(new ErrorAttachmentLog()
                        .contentType("application/octet-stream")
                        .data(Files.readAllBytes(runtimeLogPath))
                        .fileName("BreezeRuntime.log")
                        .errorId(errorId)
                        .id(UUID.randomUUID())
                        .timestamp(timeStamp)
                        .type("errorAttachment")
                        .device(device));
            } catch (IOException e) {
                Logg.warn("Failed to read Breeze Runtime log", e);
            }
        }
        // The metadata attachment has no file name, and getBytes uses the platform default
        // charset.
        Log descriptionFile = new ErrorAttachmentLog()
                .data(metadata.getBytes())
                .contentType("text/plain")
                .errorId(errorId)
                .id(UUID.randomUUID())
                .timestamp(timeStamp)
                .type("errorAttachment")
                .device(device);
        // Logs end up in this order: file attachments, the error log, the metadata text, then the
        // screenshot if any.
        dataToSend.addLogsItem(errorLog).addLogsItem(descriptionFile);
        // A null screenshotFile skips the screenshot; an unreadable file only logs a warning.
        if (screenshotFile != null) {
            try {
                Log screenShot = new ErrorAttachmentLog()
                        .data(Files.readAllBytes(Paths.get(screenshotFile.getAbsolutePath())))
                        .fileName("screenshot.png")
                        .contentType("image/png")
                        .errorId(errorId)
                        .id(UUID.randomUUID())
                        .timestamp(timeStamp)
                        .device(device)
                        .type("errorAttachment");
                dataToSend.addLogsItem(screenShot);
            } catch (IOException e) {
                Logg.warn("Failed to attach screenshot to error report");
            }
        }
        // An encoding failure here is logged and the request below still runs.
        try {
            post.setEntity(new StringEntity(customGson.toJson(dataToSend)));
        } catch (UnsupportedEncodingException e) {
            Logg.error("Error will serializing json data", e);
        }
        // Try-with-resources closes the response so its pooled connection is released; an
        // IOException is rethrown unchecked and reaches the upload thread's catch.
        try (CloseableHttpResponse response = client.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 200 to 299 is logged together with the response body, and nothing
            // is retried.
            if (statusCode < 200 || statusCode >= 300) {
                Logg.warn("Could not submit error report to AppCenter. StatusCode: {}, Response: \n{}", statusCode, EntityUtils.toString(response.getEntity()));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Joins the message, Java version, total and free heap, and the license UAC on separate lines;
     * byteCountToDisplaySize rounds down to whole units, e.g. 536870912 bytes gives 512 MB.
     */
    private String createMetadataString(String message) {
        StringBuilder str = new StringBuilder();
        str.append("Message: ").append(message);
        str.append("\nJava version: ").append(System.getProperty("java.version"));
        Runtime runtime = Runtime.getRuntime();
        str.append("\nTotal Memory: ").append(FileUtils.byteCountToDisplaySize(runtime.totalMemory()));
        str.append("\nFree Memory: ").append(FileUtils.byteCountToDisplaySize(runtime.freeMemory()));
        str.append("\nUAC: ").append(licenseUac);

        return str.toString();
    }

    /**
     * The map is rebuilt on each call, and a product type other than the two keys yields a null
     * namespace.
     */
    private static String getPackageName(ProductType productType) {
        HashMap<ProductType, String> packageNameByProductType = new HashMap<>();
        packageNameByProductType.put(ProductType.BREEZE, "se.telsatia.breeze");
        packageNameByProductType.put(ProductType.EVINCE, "se.telsatia.evince");
        return packageNameByProductType.get(productType);
    }
}
