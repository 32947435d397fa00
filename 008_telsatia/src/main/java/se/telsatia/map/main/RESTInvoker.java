/*
 * Sends JSON requests to a license web service and turns each reply into a string or an exception.
 * Every public request method builds an optional JSONObject body and an HttpPost or HttpGet on
 * baseUrl plus a path, then calls getDataFromServer. getDataFromServer sets the headers and
 * credentials and runs the request on a client it creates for that call. It maps 401, 500, JSON
 * error bodies, prefixed text replies and any status of 400 or above to ErrorHandler exceptions.
 * postServer wraps any such call in a progress manager and turns failures into dialogs and a null
 * result, while getInstance shares one lazily created invoker.
 */
package se.telsatia.map.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.UniqueIdManager;

public class RESTInvoker {

  /**
   * Callback that postServer runs inside its progress manager; whatever it returns becomes
   * postServer's result.
   */
  public interface PostInterface {
    String post();
  }

  public final boolean useTrustAllCerts;
  private static RESTInvoker instance = null;

  /**
   * Creates the shared instance on the first call, using the user page under "api/" as the base
   * URL with the flag off, and returns that same object afterwards.
   */
  public static RESTInvoker getInstance() {
    if (instance == null) {
      instance = new RESTInvoker(IniManager.getUserPage("api/"), false);
    }
    return instance;
  }

  /**
   * Prefix that every request path is appended to directly, with no separator added between the
   * two.
   */
  private final String baseUrl;

  private RESTInvoker(String baseUrl, boolean useTrustAllCerts) {
    this.baseUrl = baseUrl;
    this.useTrustAllCerts = useTrustAllCerts;
  }

  /**
   * Sends the code as "uac" to the license path with HTTP Basic credentials, so a 401 reply
   * surfaces as an incorrect-login message.
   */
  public String getLicenseText(String userName, String pwd, String uac) {

    JSONObject json = new JSONObject();
    json.put("uac", uac);
    HttpPost request = new HttpPost(this.baseUrl + "license");
    return getDataFromServer(userName, pwd, json, request);
  }


  public String getLicenseText(String authheader, String uac) {

    // Only the first whitespace-separated word is kept, so "  abc123 extra" is sent as "Bearer
    // abc123"; a 401 on this path is reported as an incorrect activation code.
    authheader = authheader.trim().split("\\s+")[0];
    JSONObject json = new JSONObject();
    json.put("uac", uac);
    HttpPost request = new HttpPost(this.baseUrl + "license");
    return getDataFromServer(null, null, authheader, json, request);
  }

  /**
   * Posts a trial registration to license/trial without credentials; the mail address is sent both
   * as userName and emailAddress, and product must be non-null because toString is called on it.
   */
  public String createLicense(String firstname, String lastName, String mail, String organisation,
      String password, String uac, String vendorName, String[] interests, String[] cameras, UpdateHelper.Product product) {

    JSONObject json = new JSONObject();
    json.put("userName", mail);
    json.put("firstName", firstname);
    json.put("lastName", lastName);
    json.put("emailAddress", mail);
    json.put("organisation", organisation);
    json.put("uac", uac);
    json.put("features", vendorName);
    json.put("product", product.toString());
    json.put("interests", interests);
    json.put("cameras", cameras);
    // The body is traced before the password is added, so the logged JSON never contains the
    // password.
    Logg.trace("Create trial data (-password): " + json.toString());
    json.put("password", password);
    HttpPost request = new HttpPost(this.baseUrl + "license/trial");
    return getDataFromServer(null, null, json, request);
  }

  public String logUser(RegInfo regInfo, UpdateHelper.Platform platform, UpdateHelper.Product product,
      UpdateHelper.UpdateVersion startUpVersion) {

    // A fresh id is generated on every call; it is sent as uac only when the registration does not
    // take the active-serial branch below.
    JSONObject json = new JSONObject();
    String uac = UniqueIdManager.generateOneUniqueId();
    int userId;
    // When ID is 0 and the feature tested here is active, that feature's code is sent as userId in
    // place of the zero.
    if (regInfo.ID == 0 && regInfo.isFeatureActive(RegInfo.LicenseFeature.HySpexRecorder)) {
      userId = RegInfo.LicenseFeature.HySpexRecorder.getCode();
    } else {
      userId = regInfo.ID;
    }
    json.put("userId", userId);
    json.put("licenseId", regInfo.LID);
    // A nonzero LID that is neither archived nor unbound sends the active serial as uac; otherwise
    // the fresh id is sent together with a passive-claim token derived from regInfo and that id.
    if (regInfo.LID != 0 && !regInfo.isArchived && !regInfo.isUnbound()) {
      uac = regInfo.getActiveSerial();
    } else {
      json.put("passiveClaim", RegInfo.getPassiveClaimToken(regInfo, uac));
    }
    json.put("platform", platform.getTypeInt());
    json.put("type", product.getTypeInt());
    json.put("uac", uac);
    json.put("version", startUpVersion.format(false));
    json.put("timestamp", regInfo.TimeStamp);
    HttpPost request = new HttpPost(this.baseUrl + "log");

    return getDataFromServer(null, null, json, request);
  }

  public String getIPrequest() {
    // Plain GET with no body and no credentials; the reply text is returned unchanged unless it
    // matches one of the error forms.
    HttpGet request = new HttpGet(this.baseUrl + "log/iprequest");
    return getDataFromServer(null, null, null, request);
  }

  private String getDataFromServer(String userName, String pwd, JSONObject data,
      HttpRequestBase request) {
    // Overload with no bearer token, so only Basic credentials or no authorisation at all can be
    // sent.
    return getDataFromServer(userName, pwd, null, data, request);
  }

  private String getDataFromServer(String userName, String pwd, String postAuth, JSONObject data,
      HttpRequestBase request) {
    // Connecting, leasing a connection and waiting for data are each limited to 5000 ms; a connect
    // timeout is logged and makes the method return null.
    RequestConfig requestConfig =
        RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000)
            .setSocketTimeout(5000).build();
    // A new client is built for every call and closed in the finally block, so no connection is
    // kept between requests.
    CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig)
        .build();

    try {
      if (useTrustAllCerts) {
        TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
          public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
          }

          public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {}

          public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {}
        }};
        try {
          SSLContext sslContext = SSLContext.getInstance("SSL");
          sslContext.init(null, trustAllCerts, new SecureRandom());
          httpClient = HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                  .build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
          Logg.error("Failed to install ssl exception", e);
        }
      }

      request.addHeader("Content-Type", "application/json");
      request.addHeader("X-CSRF-Token", "Fetch");
      // Basic credentials take precedence over a bearer token. For example, user "a" with password
      // "b" is encoded from "a:b" to "Basic YTpi".
      if (userName != null && userName != null) {
        // add header auth with username and password "base64=header": "Basic " +
        // base64("username:password");
        String auth = userName + ":" + pwd;
        byte[] encodedAuth = java.util.Base64.getEncoder().encode(auth.getBytes());
        String authHeader = "Basic " + new String(encodedAuth);
        request.addHeader("Authorization", authHeader);
      } else if (postAuth != null) {
        request.addHeader("Authorization", "Bearer " + postAuth);
      }
      // The cast means a body may only accompany an entity-enclosing request such as HttpPost;
      // passing data with an HttpGet throws ClassCastException.
      if (data != null) {
        ((HttpEntityEnclosingRequestBase) request)
            .setEntity(new StringEntity(data.toString(), ContentType.APPLICATION_JSON));
      }
      HttpResponse response = httpClient.execute(request);
      // A 401 is mapped by which credential was sent; with neither, execution falls through to the
      // body checks and the final status check.
      if (response.getStatusLine().getStatusCode() == 401) {
        // unauthorized
        if (userName != null) {
          throw new ErrorHandler.InformationMessageException("Username and password is incorrect",
              "Incorrect login");
        } else if (postAuth != null) {
          throw new ErrorHandler.InformationMessageException("Activation code is incorrect",
              "Incorrect activation code");
        }
      }

      // A 500 is reported with a fixed message, before the body is read.
      if (response.getStatusLine().getStatusCode() == 500) {
        throw new ErrorHandler.InformationMessageException("Status:500 Unknown error");
      }
      // The body is read line by line and each line is given a trailing newline, so a reply "ok"
      // is returned as "ok\n".
      try (BufferedReader buffer = new BufferedReader(
          new InputStreamReader(response.getEntity().getContent()))) {

        String line;
        StringBuilder responseContent = new StringBuilder();
        while ((line = buffer.readLine()) != null) {
          responseContent.append(line);
          responseContent.append("\n");
        }
        String ret = responseContent.toString();
        // A body that starts with a JSON object is treated as an error description: a "message"
        // key wins over an "errors" map.
        if (ret.startsWith("{")) {
          JSONObject error = new JSONObject(ret);
          if (error.has("message")) {
            throw new ErrorHandler.InformationMessageException(error.getString("message"));
          }
          // Each key of "errors" holds an array of texts, and each text becomes one "- " line. For
          // example {"errors":{"Name":["Required"]}} gives "- Required" under the default title;
          // conversion and JSON-path texts are replaced by one generic line each.
          if (error.has("errors")) {
            StringBuilder errorMessage = new StringBuilder();
            String title = error.has("title") ? error.getString("title") : "Request is invalid";
            JSONObject errors = error.getJSONObject("errors");
            for (String erKey : errors.keySet()) {
              JSONArray msgs = errors.getJSONArray(erKey);
              for (int i = 0; i < msgs.length(); i++) {
                String str = msgs.getString(i);
                if (str.contains("could not be converted") || str.contains("Path: $")) {
                  // convertion error. shoud not show on client
                  errorMessage
                      .append("- There was a technical problem formatting your request.\n");
                } else {
                  errorMessage.append("- ").append(str).append("\n");
                }
              }
            }
            throw new ErrorHandler.ErrorMessageException(errorMessage.toString().trim(), title);
          }
          // A JSON object with neither key is only logged and still passes through the checks
          // below, so it can be returned as the result if the status is under 400.
          Logg.debug("Unknown error message from server: " + ret);
        }
        // The prefix plus one following character is cut and the rest trimmed, so "Error: Bad
        // code\n" becomes the message "Bad code"; the warning and information prefixes work the
        // same way.
        if (ret.startsWith("Error:")) {
          throw new ErrorHandler.ErrorMessageException(ret.substring("Error: ".length()).trim());
        }
        if (ret.startsWith("Warning:")) {
          throw new ErrorHandler.WarningMessageException(ret.substring("Warning: ".length()).trim());
        }
        if (ret.startsWith("Information:")) {
          throw new ErrorHandler.InformationMessageException(ret.substring("Information: ".length()).trim());
        }
        // The status is checked only after the body, so a server-supplied message takes precedence
        // over this generic status text.
        int status = response.getStatusLine().getStatusCode();
        if (status >= 400) {
          throw new ErrorHandler.ErrorMessageException("Server returned an error (" + status + "): "
              + response.getStatusLine().getReasonPhrase(), "Connection Error");
        }
        return ret;
      }
    } catch (ConnectTimeoutException e) {
      Logg.error("Connection timeout:" + e.getMessage());
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      IOUtils.closeQuietly(httpClient);
    }
    // Reached only after a connect timeout, because every other path returns or throws inside the
    // try.
    return null;
  }

  /**
   * Runs runnable under a progress manager labelled "Activating license". A MessageException is
   * shown with its own title and option type, and any other exception is logged and shown as a
   * connection failure. In both failure cases the progress is finished before the dialog appears,
   * and null is returned.
   */
  public static String postServer(final JComponent component, final PostInterface runnable) {
    ProgressManagerImpl pm = new ProgressManagerImpl(component) {
      @Override
      public Object doWork() {
        setInfoText("Activating license");
        try {

          return runnable.post();
        } catch (ErrorHandler.MessageException e) {
          Finish();
          JOptionPane.showConfirmDialog(component,
              e.getMessage() + "\nPlease contact license@exemplar.example for support", e.getTitle(),
              JOptionPane.DEFAULT_OPTION, e.getOptionType(), null);
        } catch (Exception e) {
          Finish();
          Logg.warn("POST error", e);
          JOptionPane.showConfirmDialog(component,
              "Cannot connect to Exemplar License server\nPlease check your internet connection and try again\n\nCause: "
                  + e.getMessage(),
              "Cannot connect", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null);
        }
        return null;
      }
    };
    pm.invokeNow();
    // The cast assumes the callback's result is a String or null, which holds because doWork only
    // returns runnable.post() or null.
    return (String) pm.getResult();
  }

  /**
   * Manual run: initialises the application without a window, sends a log request and then a trial
   * creation to a local endpoint, prints both replies and exits. A random six-character suffix in
   * the mail address gives each run a new user name.
   */
  public static void main(String[] args) throws Exception {
    try {
      Evince.initNoShow();
      RegInfo regInfo = new RegInfo();
      regInfo.ID = 2108;
      regInfo.LID = 2382;
      regInfo.TimeStamp = 1692694713;
      regInfo.serialUAC = "a";
      RESTInvoker factory = new RESTInvoker("https://localhost:5001", true);
      String ret = factory.logUser(regInfo, UpdateHelper.getPlatform(), UpdateHelper.Product.Breeze,
          new UpdateHelper.UpdateVersion("2021.2.0"));
      System.out.println("License from log: " + ret);


      ret = factory.createLicense("Alex", "Sample",
          "alex+" + UUID.randomUUID().toString().substring(0, 6) + "@exemplar.example",
          "Exemplar AB", "password", UniqueIdManager.generateOneUniqueId(), "",
          new String[] {"UAV"}, new String[] {"HySpex"}, UpdateHelper.Product.Breeze);
      System.out.println("License from create: " + ret);
    } catch (Exception e1) {
      Logg.error("Init", e1);
    }

    System.exit(0);
  }

}
