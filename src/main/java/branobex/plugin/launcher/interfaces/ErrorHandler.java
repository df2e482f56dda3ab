/*
 * Contract for turning the JSON body of an error response into a message string.
 */
package branobex.plugin.launcher.interfaces;

import org.json.simple.JSONObject;

public interface ErrorHandler {
	public String getErrorInformation(JSONObject errorJsonObj);
}
