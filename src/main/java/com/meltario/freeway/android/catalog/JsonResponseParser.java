/*
 * Turns any HTTP response body into a JSONObject. The stream is first read as text by the
 * framework's StringResponseParser, then shaped by its first character. The status code passed in
 * is carried unchanged into the returned ApiResponse.
 */
package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.client.framework.errors.ErrorType;
import com.client.framework.errors.RequestException;
import com.core.lib.util.Logger;
import com.core.framework.network.model.ApiResponse;
import com.client.framework.http.response.ResponseParser;
import com.client.framework.http.response.StringResponseParser;
import com.meltario.freeway.android.Utils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JsonResponseParser implements ResponseParser<JSONObject> {

    @Override
    public ApiResponse<JSONObject> parse(InputStream inputStream, int i) throws RequestException {
        ApiResponse<String> response = new StringResponseParser().parse(inputStream, i);
        try {
            Utils.logLongMessage("JSON Reposonse :", response.data);
            JSONObject obj = null;
            if (response != null && !TextUtils.isEmpty(response.data)) {
                // A top-level array is wrapped under "root"
                if (response.data.startsWith("[")) {
                    obj = new JSONObject();
                    obj.put("root", new JSONArray(response.data));
                } else if (response.data.startsWith("{")) {
                    obj = new JSONObject(response.data);
                } else {
                    obj = new JSONObject();
                }
            } else {
                // An empty body also yields an empty object, so callers get a non-null JSONObject
                // for any body that parses.
                obj = new JSONObject();
            }
            return new ApiResponse<>(obj, i);
        } catch (JSONException e) {
            Logger.logException(e);
            throw new RequestException(ErrorType.PARSE_FAILED, "Error parsing json response.", e);
        }
    }
}
