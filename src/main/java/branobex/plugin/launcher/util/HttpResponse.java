/*
 * Holds one request's status code and its body text, where the body is null when none was read.
 */
package branobex.plugin.launcher.util;

public class HttpResponse {
    
    private int responseCode;
    private String response;

    public int getResponseCode() {
        return this.responseCode;
    }

    public String getResponse() {
        return this.response;
    }

    public HttpResponse(final int responseCode, final String response) {
        this.responseCode = responseCode;
        this.response = response;
    }
}
