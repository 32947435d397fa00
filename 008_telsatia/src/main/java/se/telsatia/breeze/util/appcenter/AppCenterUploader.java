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
import java.util.Map;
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
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.ErrorUploader;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

/**
 * Class for uploading error reports to the App Center. This class performs partial serialization of the error report.
 */
public class AppCenterUploader implements ErrorUploader {
    /** Custom Json Serializer */
    public final static Gson customGson = new GsonBuilder().registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .disableHtmlEscaping()
            .create();

    /** License ID of product */
    private final int licenseId;

    /** Email of user */
    private final String emailAddress;

    /** UAC for identifying software */
    private final String licenseUac;

    /** Http client */
    private final CloseableHttpClient client;

    /** Whether error reports should be uploaded */
    private final boolean shouldUploadErrors;

    /** Version from updates, used for selecting the App Center secret and reporting the app version */
    private final UpdateHelper.UpdateVersion version;


    /**
     * Class for serializing and deserializing arbitrary byte arrays
     */
    private static class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {

        /**
         * Byte arrays travel as Base64 strings, which keeps the binary attachment data valid
         * inside the JSON body.
         */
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
     * Default constructor for uploading to the App AppCenter
     *
     * @param licenseId License id of product
     * @param emailAddress Email of user
     * @param licenseUac UAC of product
     */
    public AppCenterUploader(int licenseId, String emailAddress, String licenseUac) {
        // Uploads are enabled only for release versions, and a pooled HTTP client is created for
        // each uploader.
        this(licenseId, emailAddress, licenseUac, createHttpClient(), InitClass.isReleaseVersion(),
                se.telsatia.breeze.InitClass.getBreezeVersion());
    }

    /**
     * Detailed constructor for uploading to the App AppCenter that provides more customization on the resources
     * used for uploading errors
     *
     * @param licenseId          License id of product
     * @param emailAddress       Email of user
     * @param licenseUac         UAC of product
     * @param client             Custom HTTP Client
     * @param shouldUploadErrors Whether error reports should be uploaded
     * @param version            Version from updates, used for selecting the App Center secret
     */
    public AppCenterUploader(int licenseId, String emailAddress, String licenseUac, CloseableHttpClient client,
                             boolean shouldUploadErrors, UpdateHelper.UpdateVersion version) {
        this.licenseId = licenseId;
        this.emailAddress = emailAddress;
        this.client = client;
        this.licenseUac = licenseUac;
        this.shouldUploadErrors = shouldUploadErrors;
        this.version = version;
    }


    /**
     * @return preconfigured http client with pooled connection management
     */
    private static CloseableHttpClient createHttpClient() {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        return HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /**
     * Upload the provided exception asynchronously with the log files and an optional screenshot
     *
     * @param productType Product that was running at the time of the error
     * @param message userText with details about the error
     * @param screenShot optional screenshot of the error
     * @param exception with the error
     */
    @Override
    public void uploadThrowable(ErrorHandler.ProductType productType, String message, File screenShot, Throwable exception) {
        // When uploads are disabled, the method returns before any metadata is built or any thread
        // is started.
        if (!shouldUploadErrors) {
            Logg.info("Skipping error upload for development version");
            return;
        }

        Logg.info("Uploading error to AppCenter");

        // Add system information to error report
        String metadata = createMetadataString(message);

        BreezeThread uploadThread = new BreezeThread("UploadAppCenterThread", () -> {
            try {
                uploadErrorReport(exception, metadata, screenShot, productType);
            } catch (Throwable e) {
                Logg.error("Exception occurred while uploading error", e);
                Logg.error("Exception that was reported when error happened was", exception);
            }
        });
        uploadThread.start();

    }

    /**
     * Upload exception with the given metadata to AppCenter
     *
     * @param exception with the error
     * @param metadata of system information
     * @param screenShot of the error
     * @param productType Product was running at the time of the error
     */
    private void uploadErrorReport(Throwable exception, String metadata, File screenShot, ErrorHandler.ProductType productType) {
        HttpPost request = new HttpPost("https://in.appcenter.ms/logs?Api-Version=1.0.0");
        request.addHeader("Content-Type", "Application/json");

        // If a development version of Breeze we use the development AppCenter app secret
        if (productType == ErrorHandler.ProductType.BREEZE){
            // Build number 0 selects the development secret.
            if (version.build == 0) {
                request.addHeader("App-Secret", "<APP_SECRET_BREEZE_DEV>");
            } else {
                request.addHeader("App-Secret", "<APP_SECRET_BREEZE>");
            }
        } else {
            request.addHeader("App-Secret", "<APP_SECRET_EVINCE>");
        }

        // Helpers for identifying the user and software version
        request.addHeader("Install-ID", StringUtils.left("00000000-0000-0000-0000-000000000000", 36-String.valueOf(licenseId).length() ) + licenseId);
        // The zone offset is given in minutes. For example, +02:00 gives 120.
        int regionalBias = ZonedDateTime.now(ZoneId.systemDefault()).getOffset().getTotalSeconds() / 60;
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
                .timeZoneOffset(regionalBias)
                .model(StringUtils.capitalize(productType.toString()));

        /* Create the log data */
        LogContainer logContainer = new LogContainer();

        UUID uuid = UUID.randomUUID();
        // All logs in one report share this timestamp, and every attachment is linked to the error
        // through uuid.
        Date reportTime = new Date(Instant.now().toEpochMilli());

        // Fill with data for the given exception
        Log errorLog = new ManagedErrorLog()
                .exception(new Exception(exception))
                .architecture(System.getProperty("os.arch"))
                .appLaunchTimestamp(BreezeFrame.getInstance() == null ? null :
                        new Date(BreezeFrame.getInstance().getLaunchDate().toInstant().toEpochMilli()))
                .fatal(false)
                .id(uuid)
                .processName(productType == ErrorHandler.ProductType.BREEZE ? "Breeze.exe" : "Evince.exe")
                .device(device)
                .userId(emailAddress)
                .timestamp(reportTime)
                .type("handledError");

        // Attempt to attach the product error and debug logs
        String rootFolder = (productType == ErrorHandler.ProductType.BREEZE ? "Breeze" : "Evince");
        Path errorLogFile = Paths.get(IniManager.getTelsatiaPath(), rootFolder).resolve("error.log");
        Path debugLogFile = Paths.get(IniManager.getTelsatiaPath(), rootFolder).resolve("debug.log");
        try {
            // Both log files are read in one try block, so if error.log is missing, debug.log is
            // not attached either.
            logContainer.addLogsItem(new ErrorAttachmentLog()
                    .contentType("application/octet-stream")
                    .data(Files.readAllBytes(errorLogFile))
                    .fileName("Error.log")
                    .errorId(uuid)
                    .id(UUID.randomUUID())
                    .timestamp(reportTime)
                    .type("errorAttachment")
                    .device(device));

            logContainer.addLogsItem(new ErrorAttachmentLog()
                    .contentType("application/octet-stream")
                    .data(Files.readAllBytes(debugLogFile))
                    .fileName("Debug.log")
                    .errorId(uuid)
                    .id(UUID.randomUUID())
                    .timestamp(reportTime)
                    .type("errorAttachment")
                    .device(device));
        } catch (IOException e) {
            Logg.warn("Failed to read evince error log", e);
        }

        // If we are uploading a Breeze error we also want to add the Breeze Runtime log as well
        if (productType == ErrorHandler.ProductType.BREEZE) {
            try {
                // The runtime log is read in a separate try block, so its failure does not affect
                // the attachments already added.
                File breezeLogFile = WorkspaceManager.getBreezeRuntimeLogFile();
                Path breezeLogPath = breezeLogFile.toPath();
                logContainer.addLogsItem(new ErrorAttachmentLog()
                    .contentType("application/octet-stream")
                    .data(Files.readAllBytes(breezeLogPath))
                    .fileName("BreezeRuntime.log")
                    .errorId(uuid)
                    .id(UUID.randomUUID())
                    .timestamp(reportTime)
                    .type("errorAttachment")
                    .device(device));
            } catch (IOException e) {
                Logg.warn("Failed to read Breeze Runtime log", e);
            }
        }


        // Attach the user message with some system information
        Log errorMessageLog = new ErrorAttachmentLog()
                .data(metadata.getBytes())
                .contentType("text/plain")
                .errorId(uuid)
                .id(UUID.randomUUID())
                .timestamp(reportTime)
                .type("errorAttachment")
                .device(device);


        // The error log is added after the log file attachments, so the container order is: files,
        // error, message, screenshot.
        logContainer.addLogsItem(errorLog).addLogsItem(errorMessageLog);

        // Attach the error screenshot if present
        if (screenShot != null) {
            try {
                Log screenShotLog = new ErrorAttachmentLog()
                        .data(Files.readAllBytes(Paths.get(screenShot.getAbsolutePath())))
                        .fileName("screenshot.png")
                        .contentType("image/png")
                        .errorId(uuid)
                        .id(UUID.randomUUID())
                        .timestamp(reportTime)
                        .device(device)
                        .type("errorAttachment");
                logContainer.addLogsItem(screenShotLog);

            } catch (IOException e) {
                Logg.warn("Failed to attach screenshot to error report");
            }
        }

        // Finally serialize the log container to a valid JSON string
        try {
            // StringEntity without a charset encodes the text as ISO-8859-1, so non-Latin
            // characters in the JSON may be altered.
            request.setEntity(new StringEntity(customGson.toJson(logContainer)));
        } catch (UnsupportedEncodingException e) {
            Logg.error("Error will serializing json data", e);
        }


        // Upload to App Center
        try (CloseableHttpResponse response = client.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Any non-2xx status is logged together with the response body, and it is not retried.
            if (statusCode < 200 || statusCode >= 300) {
                Logg.warn("Could not submit error report to AppCenter. StatusCode: {}, Response: \n{}",
                        statusCode, EntityUtils.toString(response.getEntity()));
            }
        } catch (IOException e) {
            // This exception is thrown on the upload thread, and the catch in uploadThrowable logs
            // it.
            throw new RuntimeException(e);
        }

    }

    /**
     * @param message user message to attach as metadata
     *
     * @return Metadata string
     */
    private String createMetadataString(String message) {
        StringBuilder metadata = new StringBuilder();
        metadata.append("Message: " ).append(message);
        metadata.append("\nJava version: " ).append(System.getProperty("java.version"));

        Runtime runtime = Runtime.getRuntime();
        metadata.append("\nTotal Memory: " ).append(FileUtils.byteCountToDisplaySize(runtime.totalMemory()));
        metadata.append("\nFree Memory: " ).append(FileUtils.byteCountToDisplaySize(runtime.freeMemory()));
        metadata.append("\nUAC: " ).append(licenseUac);
        return metadata.toString();
    }

    /**
     * @param productType for which we request the package name
     *
     * @return package name of the given product e.g. se.telsatia.breeze
     */
    private static String getPackageName(ErrorHandler.ProductType productType) {
        // An unlisted product type yields null as the app namespace.
        Map<ErrorHandler.ProductType, String> packageNames = new HashMap<>();
        packageNames.put(ErrorHandler.ProductType.BREEZE, "se.telsatia.breeze");
        packageNames.put(ErrorHandler.ProductType.EVINCE, "se.telsatia.evince");
        return packageNames.get(productType);
    }

}
