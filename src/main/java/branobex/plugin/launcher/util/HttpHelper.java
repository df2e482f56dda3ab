/*
 * Sends GET or POST requests over an HTTPS connection and returns the status code together with
 * the body text. Every public request method funnels into executeRequest. That method opens the
 * connection through open, which calls createConnection and then sets the method and headers. It
 * writes a POST body if one is given, reads the status, and then reads the error stream for 4xx
 * codes or the input stream otherwise. Failures are wrapped in GeneralException, and the finally
 * block hands the connection to safeHttpDisconnect.
 */
package branobex.plugin.launcher.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.GeneralException;

public class HttpHelper {

    private static final Log log = LogFactory.getLog(HttpHelper.class);

    private static final String UTF8 = "UTF-8";

    /**
     * Wrapper for a simple GET request
     * @param url Url to GET
     * @return HTTP response
     * @throws GeneralException
     */
    public static HttpResponse executeGetRequest(final String url)
        throws GeneralException {
        // Null headers mean setHeaders adds no request properties.
        return executeGetRequest(url, null);
    }

    /**
     * Wrapper for a GET request with headers
     */
    public static HttpResponse executeGetRequest(final String url, final Map<String, String> headers)
        throws GeneralException {
        return executeRequest(url, headers, "GET", null);
    }

    /**
     * Wrapper for a simple POST request
     * @param url Url to POST
     * @param postData body to send
     * @return HTTP response
     * @throws GeneralException
     */
    public static HttpResponse executePostRequest(final String url, final String postData)
        throws GeneralException {
        // Null headers here, so only the body and the method distinguish this request.
        return executePostRequest(url, null, postData);
    }

    /**
     * Wrapper for a POST request with headers
     */
    public static HttpResponse executePostRequest(final String url,
                                                  final Map<String, String> headers,
                                                  final String postData)
        throws GeneralException {
        return executeRequest(url, headers, "POST", postData);
    }


    /**
     * Errors from disconnecting are logged rather than thrown, so the finally block in
     * executeRequest cannot replace the result or the exception already in flight.
     */
    public static void safeHttpDisconnect(final HttpsURLConnection connection) {
        try {
            if (connection != null) {
                 connection.disconnect();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }


    /**
     * Executes request to given url
     */

    public static HttpResponse executeRequest(final String url,
                                              final Map<String, String> headers,
                                              final String httpMethod,
                                              final String postData)
            throws GeneralException {

        HttpsURLConnection connection = null;
        String response = null;
        int responseCode;

        try {
            connection = open(new URL(url), headers, httpMethod);

            // A body is written only for POST, so postData passed along with another method is
            // never sent.
            if (postData != null && httpMethod.equalsIgnoreCase("POST")) {
                connection.setRequestProperty( "Content-Length", Integer.toString(postData.length()));
                try (OutputStreamWriter outputWriter = new OutputStreamWriter(connection.getOutputStream(), UTF8 )) {
                    outputWriter.write(postData);
                    outputWriter.flush();
                }
            }
            // Sends the request if it has not been sent yet, and blocks until the status line
            // arrives.
            responseCode = connection.getResponseCode();
            log.debug("getJsonResponse responseCode: " + responseCode);

            // familyOf puts codes 400 to 499 in CLIENT_ERROR, so 404 reads the error stream, while
            // 200 or 500 reads the input stream.
            boolean isClientError = Response.Status.Family.familyOf(responseCode)
                    .equals(Response.Status.Family.CLIENT_ERROR);

            // 204 No Content carries no body, so response stays null.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                InputStreamReader inputReader = null;

                try {
                    if (isClientError) {
                        inputReader = new InputStreamReader(connection.getErrorStream(), UTF8);
                    } else {
                        inputReader = new InputStreamReader(connection.getInputStream(), UTF8);
                    }
                    response = IOUtils.toString(inputReader);
                } catch (Exception e) {
                    // Read failures are logged and swallowed, so the caller still receives the
                    // status code, with a null body.
                    log.debug(e);
                } finally {
                    if (inputReader != null) {
                        inputReader.close();
                    }
                }
            }

        } catch (Exception ex) {
            // The cast in createConnection throws ClassCastException for a non-HTTPS URL, and it
            // is wrapped here like any other failure.
            throw new GeneralException(ex);
        } finally {
            safeHttpDisconnect(connection);
        }

        // responseCode is always assigned by this point, because every path that skips
        // getResponseCode throws.
        return new HttpResponse(responseCode, response); 
    }

    private static HttpsURLConnection createConnection(final URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setDoInput(true);
        // Output is enabled for every connection, GET included, so that POST can call
        // getOutputStream.
        connection.setDoOutput(true);
        return connection;
    }

    private static HttpsURLConnection open(final URL url,
                                           final Map<String, String> headers,
                                           final String httpMethod)
            throws IOException {
        HttpsURLConnection  connection = createConnection(url);
        connection.setRequestMethod(httpMethod);
        setHeaders(connection, headers);
        return connection;
    }
    
    /**
     * Applies entries in the map's iteration order, and setRequestProperty replaces any earlier
     * value for the same key.
     */
    private static void setHeaders(final HttpsURLConnection connection, final Map<String, String> headers) {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }
    }
}
