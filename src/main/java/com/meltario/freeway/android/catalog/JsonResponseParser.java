package com.meltario.freeway.android.catalog;

import android.text.TextUtils;

import com.core.framework.common.ApiException;
import com.core.framework.common.ErrorCode;
import com.core.framework.common.Logger;
import com.core.framework.net.parser.ParsedResponse;
import com.core.framework.net.parser.ResponseParser;
import com.core.framework.net.parser.StringResponseParser;
import com.meltario.freeway.android.TimeUtils;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Always yields a JSONObject, so every listener handles one type. Blank text or text that is not
 * JSON-shaped gives an empty object.
 */
final class JsonResponseParser implements ResponseParser<JSONObject> {

    @Override
    public ParsedResponse<JSONObject> parse(InputStream inputStream, int i) throws ApiException {
        ParsedResponse<String> response = new StringResponseParser().parse(inputStream, i);
        try {
            TimeUtils.debug("JSON Reposonse :", response.value);
            JSONObject obj = null;
            if (response != null && !TextUtils.isEmpty(response.value)) {
                // A top-level array is wrapped under "root"
                if (response.value.startsWith("[")) {
                    obj = new JSONObject();
                    obj.put("root", new JSONArray(response.value));
                } else if (response.value.startsWith("{")) {
                    obj = new JSONObject(response.value);
                } else {
                    // Text starting with neither bracket is dropped and an empty object is
                    // returned.
                    obj = new JSONObject();
                }
            } else {
                obj = new JSONObject();
            }
            return new ParsedResponse<>(obj, i);
        } catch (JSONException e) {
            Logger.logException(e);
            throw new ApiException(ErrorCode.PARSE_FAILED, "Error parsing json response.", e);
        }
    }
}
