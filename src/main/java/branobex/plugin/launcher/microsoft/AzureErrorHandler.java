/*
 * Turns a Graph API error body of the form {"odata.error":{"code":…,"message":{"value":…}}} into
 * one readable line. It falls back to a fixed generic message when the body, the error object or
 * its message object is missing.
 */
package branobex.plugin.launcher.microsoft;

import org.json.simple.JSONObject;

import branobex.plugin.launcher.interfaces.ErrorHandler;

public class AzureErrorHandler implements ErrorHandler 
{

	@Override
	public String getErrorInformation(JSONObject errorJsonObj) 
	{
		String message = "Unknown error returned from the Azure AD Graph API";
		if(errorJsonObj != null)
		{
			JSONObject odataErrorObj = (JSONObject) errorJsonObj.get("odata.error");
			if(odataErrorObj != null)
			{
				String code = (String) odataErrorObj.get("code");
				JSONObject messageJsonObj = (JSONObject) odataErrorObj.get("message");
				if(messageJsonObj != null)
				{
					message = String.format("ResponseCode %s returned with message: %s", code, messageJsonObj.get("value"));
				}
				
			}
		}
		return message;
	}
}
