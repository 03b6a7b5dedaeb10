package com.client.framework.http.response;

import com.client.framework.errors.ErrorType;
import com.client.framework.errors.RequestException;
import com.core.framework.network.model.ApiResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads the whole body as UTF-8 text. */
public class StringResponseParser implements ResponseParser<String> {

    @Override
    public ApiResponse<String> parse(InputStream body, int statusCode) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = body.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            return new ApiResponse<String>(text.toString("UTF-8"), statusCode);
        } catch (IOException e) {
            throw new RequestException(ErrorType.PARSE_FAILED, "Unable to read response body", e);
        }
    }
}
