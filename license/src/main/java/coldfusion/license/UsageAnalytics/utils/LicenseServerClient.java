/*
 * Sends GET and POST calls to a license server, each with a JSON Accept header and an x-api-key
 * header. Proxy host, port and credentials are read once in the constructor and applied to every
 * request. Each call loops under a RetryHandler, building a fresh HttpClient per attempt, and
 * returns the response body on the first 200 status. On a 400 from POST, the error code in the
 * body decides whether to retry or stop. After the last failed attempt each method returns null.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.pojo.LicensingErrorResponsePojo;
import coldfusion.license.LicenseMessages;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.net.util.Charsets;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Holds its endpoint, key and proxy settings as instance fields, so each new client rereads the
 * system properties and proxy settings.
 */
public class LicenseServerClient {
    private String baseUrl = "https://license-server.example/api/";
    private String apiKey = "YOUR_API_KEY";
    Map proxySettings = null;
    String proxyHost = null;
    Integer proxyPort = null;
    String proxyUsername = null;
    String proxyPassword = null;
    private static final String HOSTNAME_KEY = "hostname";
    private static final String PORT_KEY = "port";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";


    public LicenseServerClient() {
        // The server URL and API key are replaced by system properties only when the
        // override-token property, trimmed, equals the expected constant; if either replacement
        // property is unset, the existing value is kept.
        if(System.getProperty("coldfusion.license.overrideToken") != null) {
            if (System.getProperty("coldfusion.license.overrideToken").trim().equals("OVERRIDE-TOKEN-PLACEHOLDER")) {
                baseUrl = System.getProperty("coldfusion.license.server", baseUrl);
                apiKey = System.getProperty("coldfusion.license.server.apikey", apiKey);
            }
        }
        // The casts require the settings map to hold a String host, username and password and an
        // Integer port; other types throw ClassCastException here.
        proxySettings = FelixUtil.getUpdatesSettings(CFService.getRoot());
        proxyHost = (String) proxySettings.get(HOSTNAME_KEY);
        proxyPort = (Integer) proxySettings.get(PORT_KEY);
        proxyUsername = (String) proxySettings.get(USERNAME_KEY);
        proxyPassword = (String) proxySettings.get(PASSWORD_KEY);
    }

    /**
     * Send HTTP GET request
     *
     * @param path - path to the resource on the server
     * @param queryParams - query parameters
     * @return the response body, or null if the request failed
     */
    public String sendGet(String path, Map<String, String> queryParams) {
        // Assigned only on a 200 response, so it stays null whenever every attempt fails.
        String responseStr = null;

        CredentialsProvider credentialsProvider = null;
        HttpClientContext context = null;

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        // One request object is reused across attempts; the header and URI setters overwrite
        // earlier values, so repeated attempts do not pile up duplicates.
        HttpGet request = new HttpGet();

        if (proxyHost != null) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);

            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
            requestConfigBuilder.setProxy(proxy);

            if (proxyUsername != null) {
                // The Basic credential is the username alone when no password is set, otherwise
                // "user:pass", encoded from the platform default charset bytes.
                String auth = proxyPassword == null ? proxyUsername : proxyUsername + ":" + proxyPassword;
                request.setHeader(new BasicHeader("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes())));
            }
        }
        // A credentials provider and context are built only when host, username and password are
        // all present; otherwise context stays null and execute runs without one.
        if (proxyHost != null && proxyUsername != null && proxyPassword != null) {
            credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUsername, proxyPassword));

            context = HttpClientContext.create();
            context.setCredentialsProvider(credentialsProvider);
        }
        // 10000 ms, so a connection attempt that has not connected within ten seconds fails into
        // the generic catch and counts as a failed attempt.
        requestConfigBuilder.setConnectTimeout(10000);
        RetryHandler retryHandler = new RetryHandler(2, 1000L);


        while(retryHandler.shouldRetry()) {

            // The client is closed by try-with-resources at the end of every attempt, including on
            // continue and return.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfigBuilder.build()).build()) {

                // The path is appended to baseUrl as given, with no separator added, so the
                // caller's path must fit the base's trailing slash.
                URIBuilder uriBuilder = new URIBuilder(baseUrl + path);
                if (queryParams != null && !queryParams.isEmpty()) {
                    for (Map.Entry<String, String> entry : queryParams.entrySet()) {
                        uriBuilder.addParameter(entry.getKey(), entry.getValue());
                    }
                }

                request.setURI(uriBuilder.build());

                // Add headers
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setHeader("x-api-key", apiKey);

                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.executeGETCallRequest", request.toString()));
                CloseableHttpResponse response = httpClient.execute(request, context);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Marks the attempt failed and continues, skipping the attemptFailed call after
                // the catch blocks, so each failure is counted once.
                if (statusCode != 200) {
                    CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorGetRequestFail", Integer.toString(statusCode), statusLine.getReasonPhrase()));
                    retryHandler.attemptFailed();
                    continue;
                }

                HttpEntity resEntity = response.getEntity();
                Header contentEncoding = resEntity.getContentEncoding();
                // The charset comes from the Content-Encoding header's value when present,
                // otherwise UTF-8.
                Charset charset = contentEncoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(contentEncoding.getValue());
                responseStr = EntityUtils.toString(resEntity, charset);
                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.executeGETCallResponse", responseStr));
                return responseStr;

            } catch (SSLHandshakeException e) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorSSLHandshake"));

            } catch (Exception e) {
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorContactServer"));
                // The debug line repeats the message with the exception attached, so details
                // appear only at debug level.
                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorContactServer", e));
            }
            retryHandler.attemptFailed();

        }
        // Reached only when the handler stops the loop, so this normally returns null.
        return responseStr;
    }


    /**
     * Send HTTP POST request
     *
     * @param path - path to the resource on the server
     * @param payload - a payload for the POST request
     * @return the response body, or null if the request failed
     */
    public String sendPost(String path, JSONObject payload) {
        String responseStr = null;

        CredentialsProvider credentialsProvider = null;
        HttpClientContext context = null;

        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
        // Unlike sendGet, the URI is fixed once here, and no query parameters are added.
        HttpPost request = new HttpPost(baseUrl + path);

        if (proxyHost != null) {
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);

            CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
            requestConfigBuilder.setProxy(proxy);

            if (proxyUsername != null) {
                String auth = proxyPassword == null ? proxyUsername : proxyUsername + ":" + proxyPassword;
                request.setHeader(new BasicHeader("Proxy-Authorization", "Basic " + Base64Encoder.encode(auth.getBytes())));
            }
        }
        if (proxyHost != null && proxyUsername != null && proxyPassword != null) {
            credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUsername, proxyPassword));

            context = HttpClientContext.create();
            context.setCredentialsProvider(credentialsProvider);
        }
        requestConfigBuilder.setConnectTimeout(10000);
        RetryHandler retryHandler = new RetryHandler(2, 1000L);
        
        while(retryHandler.shouldRetry()) {

            try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfigBuilder.build()).build()) {

                // The body is rebuilt from payload on each attempt. A null payload throws here,
                // falls into the generic catch and is counted as a failed attempt.
                request.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));

                // Add headers
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                request.setHeader("x-api-key", apiKey);

                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.executePOSTCallRequest", baseUrl + path, payload.toString()));
                CloseableHttpResponse response = httpClient.execute(request, context);
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                if (statusCode != 200) {
                    CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorPostRequestFail", Integer.toString(statusCode), statusLine.getReasonPhrase()));
                    // Only a 400 has its body read. It is parsed with Jackson into
                    // LicensingErrorResponsePojo; a parse failure or a null error code throws into
                    // the generic catch and is retried like any other failure.
                    if (statusCode == 400) {
                        ObjectMapper objectMapper = new ObjectMapper();
                        HttpEntity entity = response.getEntity();
                        Header contentEncoding = entity.getContentEncoding();
                        Charset charset = contentEncoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(contentEncoding.getValue());
                        String errorBody = EntityUtils.toString(entity, charset);
                        LicensingErrorResponsePojo responsePojo = objectMapper.readValue(errorBody, LicensingErrorResponsePojo.class);
                        String errorCode = responsePojo.getErrorCode();
                        // Only the two retryable error codes lead to another attempt; any other code ends the call
                        if (errorCode.equalsIgnoreCase(LicensingErrorCodes.FATAL_ERROR_CODE)) {
                            // The fatal, rejected and denied codes end the call at once with null,
                            // without using the remaining attempts.
                            return null;
                        } else if(errorCode.equalsIgnoreCase(LicensingErrorCodes.REJECTED_ERROR_CODE)) {
                            return null;
                        } else if(errorCode.equalsIgnoreCase(LicensingErrorCodes.DENIED_ERROR_CODE)) {
                            return null;
                        } else if(!errorCode.equalsIgnoreCase(LicensingErrorCodes.RETRYABLE_ERROR_CODE) && !errorCode.equalsIgnoreCase(LicensingErrorCodes.TRANSIENT_ERROR_CODE)) {
                            return null;
                        }
                    }
                    // Reached for a 400 with a retryable or transient code and for any other
                    // non-200 status; the attempt is counted and the loop goes on.
                    responseStr = null;
                    retryHandler.attemptFailed();
                    continue;
                }

                HttpEntity resEntity = response.getEntity();
                Header contentEncoding = resEntity.getContentEncoding();
                Charset charset = contentEncoding == null ? StandardCharsets.UTF_8 : Charsets.toCharset(contentEncoding.getValue());
                responseStr = EntityUtils.toString(resEntity, charset);
                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.executePOSTCallResponse", responseStr));

                return responseStr;

            } catch (SSLHandshakeException e) {
                // Cleared so a failed attempt never leaves an earlier value to be returned after
                // the loop.
                responseStr = null;
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorSSLHandshake"));

            } catch (Exception e) {
                responseStr = null;
                CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorContactServer"));
                CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseMessages.class, "LicenseDataLog.message.errorContactServer", e));
            }

            retryHandler.attemptFailed();
        }
        
        // After the handler stops the loop, this is null, because every success returns from
        // inside the loop.
        return responseStr;
    }

}
