/*
 * Turns a response body into a JSONObject. StringResponseParser reads the stream as text, which is
 * logged and then parsed as JSON. A JSONException becomes a RequestException of type PARSE_FAILED.
 * The status code is passed through unchanged into the ApiResponse.
 */
package com.meltario.freewaysdk.android.api;

import java.io.InputStream;

import com.client.framework.errors.ErrorType;
import com.client.framework.errors.RequestException;
import com.core.framework.network.model.ApiResponse;
import com.client.framework.http.response.ResponseParser;
import com.client.framework.http.response.StringResponseParser;
import com.meltario.freewaysdk.android.utils.Logger;
import com.meltario.freewaysdk.android.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser
implements ResponseParser<JSONObject>
{
	@Override
	public ApiResponse<JSONObject> parse(InputStream inStream, int statusCode)
	{
		StringResponseParser parser = new StringResponseParser();
		ApiResponse response = parser.parse(inStream, statusCode);
		JSONObject jData;
		try
		{
			if (response != null && response.data != null)
				Logger.logDetail(ApiRequests.logTag, "", (String)response.data);
			// A top-level JSON array is wrapped under the "root" key
			if(((String)response.data).startsWith("["))
			{
				jData = new JSONObject();
				// For example, a body of [1,2] becomes {"root":[1,2]}.
				jData.put("root", new JSONArray((String)response.data));
			}
			else
			{
				// The check looks only at the first character, so a body with leading whitespace,
				// such as " [1]", comes here; the JSONObject constructor rejects it and the parse
				// fails.
				jData = new JSONObject((String)response.data);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			throw new RequestException(ErrorType.PARSE_FAILED, StringUtils.decode(""), e);
		}
		return new ApiResponse(jData, statusCode);
	}
}
