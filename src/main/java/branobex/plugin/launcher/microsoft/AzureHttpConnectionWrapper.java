/*
 * Sends one GET, POST or DELETE request with JSON headers and an optional Authorization header,
 * checks the status against an expected code, and parses the body as a JSON object. When a body
 * has an @odata.nextLink, the link and a more-data flag are stored on the instance. getResponse
 * can follow those links itself and merge each page's value array into the first response. Callers
 * can also fetch pages one at a time with getNextPageResponse after getResponse, because it reads
 * only that stored state. A status that does not match throws a GeneralException whose text comes
 * from the ErrorHandler when one is set and the body parsed.
 */
package branobex.plugin.launcher.microsoft;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import branobex.plugin.launcher.interfaces.ErrorHandler;
import branobex.plugin.launcher.microsoft.model.Constants;
import branobex.plugin.launcher.util.HttpHelper;
import branobex.plugin.launcher.util.HttpResponse;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class AzureHttpConnectionWrapper 
{

	private static final Log log = LogFactory.getLog(AzureHttpConnectionWrapper.class);
	private static final String UTF8 = "UTF-8";
	private static final String ODATA_NEXT_LINK = "@odata.nextLink";
	
	private String accessToken;
	private String tokenType;
	private String url;
	private String httpMethod;
	private String acceptType;
	private String contentType;
	private String postData;
	private ErrorHandler errorHandler;
	/**
	 * These paging fields are overwritten by every successful response that has a body, so one
	 * instance tracks a single request's pages.
	 */
	private boolean hasMoreData;
	private String nextPageLink;
	
	public boolean hasMoreData()
	{
		return hasMoreData;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	public void setPostData(String postData)
	{
		this.postData = postData;
	}
	
	/**
	 * Accept and Content-Type both default to JSON. No Authorization header is sent unless the
	 * token constructor supplies a non-empty token and token type.
	 */
	public AzureHttpConnectionWrapper(String url, String httpMethod, ErrorHandler errorHandler) throws IOException 
	{
        this.url = url;
        this.httpMethod = httpMethod;
        this.errorHandler = errorHandler;
        accessToken = null;
        tokenType = null;
        acceptType = "application/json";
        contentType = acceptType;
    }

	public AzureHttpConnectionWrapper(String url, String httpMethod, String accessToken, String tokenType, ErrorHandler errorHandler) throws IOException 
	{
        this(url, httpMethod, errorHandler);
        this.accessToken = accessToken;
        this.tokenType = tokenType;
    }
	
	public JSONObject getResponse() throws GeneralException
	{
		// Expects HTTP 200 and follows every page.
		return getResponse(HttpURLConnection.HTTP_OK);
	}
	
	public JSONObject getResponse(int successStatusCode) throws GeneralException
	{
		return getResponse(successStatusCode, true);
	}
	
	public JSONObject getResponse(int successStatusCode, boolean retrieveAll) throws GeneralException
	{
		return getResponseInternal(successStatusCode, retrieveAll);
	}
	
	protected JSONObject getResponseInternal(Integer successStatusCode, boolean retrieveAll) throws GeneralException
	{
		JSONArray allValues = new JSONArray();
		JSONObject originalJsonObj;
		
		try 
        {
			HttpResponse response;
			// POST and GET match in any case, but DELETE matches only in upper case; any other
			// value reaches the invalid-method exception.
			if(httpMethod.equalsIgnoreCase("POST"))
			{
				response = HttpHelper.executePostRequest(url, getHeaders(), postData);
			}
			else if(httpMethod.equalsIgnoreCase("GET"))
			{
				response =  HttpHelper.executeGetRequest(url, getHeaders());
			}
			else if(httpMethod.equals("DELETE"))
			{
				response = HttpHelper.executeRequest(url, getHeaders(), "DELETE", null);
			}
			else
			{
				// Because this is thrown inside the try, it is wrapped again by the catch below.
				throw new GeneralException("Invalid httpMethod specified");
			}
			
			originalJsonObj = processResponse(response, successStatusCode);
			if(retrieveAll)
			{
				// Pages are merged only when the first response has a value array. For example,
				// page one [a, b] with a next link, then page two [c] with none, leaves value as
				// [a, b, c].
				JSONArray pageValues = (JSONArray)originalJsonObj.get(Constants.VALUE);
				if(pageValues != null)
				{
					allValues.addAll(pageValues);
					while(hasMoreData())
					{
						// The loop ends once getNextPageResponse reads a page that has no next
						// link and clears hasMoreData.
						JSONObject jsonObj = getNextPageResponse(successStatusCode);
						if(jsonObj != null)
						{
							pageValues = (JSONArray)jsonObj.get(Constants.VALUE);
							if(pageValues != null)
							{
								allValues.addAll(pageValues);
							}
						}
					}
					originalJsonObj.put(Constants.VALUE, allValues);
				}
			}
			
        } 
		catch(Exception ex)
		{
			throw new GeneralException(ex);
		}
		
		return originalJsonObj;
	}
	
	
	private JSONObject processResponse(HttpResponse response, int successStatus) throws GeneralException
	{
		// An empty body with the expected status, such as an empty DELETE reply, gives an empty
		// object and leaves the paging state unchanged.
		if(response.getResponse() == null && successStatus == response.getResponseCode())
		{
			return new JSONObject();
		}
		// The body is parsed before the status check so that an error body can be given to the
		// handler; a body that cannot be parsed throws the parse error instead.
		JSONObject jsonObj = response.getResponse() == null ? null : toJsonObject(response.getResponse());
		
		if(successStatus != response.getResponseCode())
		{
			String errorMessage = "Invalid response code: " + response.getResponseCode();
			if(jsonObj != null && errorHandler != null)
			{
				errorMessage = errorHandler.getErrorInformation(jsonObj);
			}
			throw new GeneralException(errorMessage);
		}
		
		setHasMoreData(jsonObj);
		return jsonObj;
	}
	
	protected JSONObject toJsonObject(String response) throws GeneralException
	{
		JSONParser parser = new JSONParser();
		
		try
		{
			return (JSONObject) parser.parse(response);
		} 
		catch (ParseException pe) 
		{
		    throw new GeneralException(pe);
		}
	}
	
	protected Map<String, String> getHeaders() throws IOException
	{
		Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", acceptType);
        headers.put("Content-Type", contentType);
        // The header becomes the type and token joined by a space, for example "Bearer abc".
        if (Util.isNotNullOrEmpty(accessToken) && Util.isNotNullOrEmpty(tokenType)) 
        {
            headers.put("Authorization", tokenType + " " + accessToken);
        }
        
        return headers;
	}
	
	
	public JSONObject getNextPageResponse() throws GeneralException
	{
		return getNextPageResponse(HttpURLConnection.HTTP_OK);
	}

	public JSONObject getNextPageResponse(int successStatus) throws GeneralException
	{
		JSONObject jsonObj = null;
		// Without a stored next link, no request is sent and null is returned.
		if(hasMoreData && Util.isNotNullOrEmpty(nextPageLink))
		{
			try 
	        {
				HttpResponse response = HttpHelper.executeGetRequest(nextPageLink, getHeaders());
				jsonObj = processResponse(response, successStatus);
				if(jsonObj != null)
				{
					setHasMoreData(jsonObj);
				}
	        } 
			catch(Exception e)
			{
				throw new GeneralException(e);
			}
		}
		return jsonObj;
	}
	
	private void setHasMoreData(JSONObject jsonObj)
	{
		// A missing key gives null, which clears hasMoreData.
		nextPageLink = (String)jsonObj.get(ODATA_NEXT_LINK);
		hasMoreData = !Util.isNullOrEmpty(nextPageLink);
	}
	
}
