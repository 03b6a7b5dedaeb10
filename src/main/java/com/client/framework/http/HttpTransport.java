package com.client.framework.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * One HTTP/1.1 exchange over a connected socket: writes the request with
 * {@code Connection: close}, then reads the status, headers and whole body of the response.
 */
final class HttpTransport {

    private static final int MAX_LINE = 64 * 1024;

    /** Status code and body of a response; body is null when the status carries none. */
    static final class Reply {
        final int statusCode;
        final byte[] body;

        Reply(int statusCode, byte[] body) {
            this.statusCode = statusCode;
            this.body = body;
        }
    }

    private HttpTransport() {
    }

    /**
     * @param target the request target (path and query)
     * @param body the request body, or null to send none
     */
    static Reply perform(Socket socket, String method, URI uri, int port, String target,
                         List<BasicNameValuePair> headers, String contentType, byte[] body)
            throws IOException {
        StringBuilder head = new StringBuilder();
        head.append(method).append(' ').append(target).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(hostHeader(uri, port)).append("\r\n");
        for (BasicNameValuePair header : headers) {
            head.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        if (body != null) {
            head.append("Content-Type: ").append(contentType).append("\r\n");
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");

        OutputStream out = new BufferedOutputStream(socket.getOutputStream());
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (body != null) {
            out.write(body);
        }
        out.flush();

        InputStream in = new BufferedInputStream(socket.getInputStream());
        int status;
        Map<String, String> responseHeaders;
        do {
            status = parseStatus(readLine(in));
            responseHeaders = readHeaders(in);
        } while (status >= 100 && status < 200);

        if (status == 204 || status == 304) {
            return new Reply(status, null);
        }
        return new Reply(status, readBody(in, responseHeaders));
    }

    /** Form encoding of name/value pairs; a null value gives the bare name. */
    static String encodeParams(List<BasicNameValuePair> params) {
        StringBuilder out = new StringBuilder();
        if (params == null) {
            return "";
        }
        for (BasicNameValuePair param : params) {
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(encode(param.getName()));
            if (param.getValue() != null) {
                out.append('=').append(encode(param.getValue()));
            }
        }
        return out.toString();
    }

    /** Parses "HTTP/1.x NNN reason" and returns NNN. */
    static int parseStatus(String statusLine) throws IOException {
        if (statusLine == null) {
            throw new EOFException("Connection closed before the response");
        }
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Malformed status line: " + statusLine);
        }
        try {
            return Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Malformed status line: " + statusLine);
        }
    }

    /** Reads header lines up to the empty line; names are lower-cased, repeated values joined. */
    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            String earlier = headers.get(name);
            headers.put(name, earlier == null ? value : earlier + ", " + value);
        }
        if (line == null) {
            throw new EOFException("Connection closed inside the response headers");
        }
        return headers;
    }

    /** One line without its CRLF, read byte by byte; null at end of stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (line.size() >= MAX_LINE) {
                throw new IOException("Response line too long");
            }
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString("ISO-8859-1");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String transferEncoding = headers.get("transfer-encoding");
        String contentLength = headers.get("content-length");
        if (transferEncoding != null && transferEncoding.toLowerCase(Locale.US).contains("chunked")) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException("Connection closed inside a chunked body");
                }
                int extension = sizeLine.indexOf(';');
                String hex = (extension >= 0 ? sizeLine.substring(0, extension) : sizeLine).trim();
                long size;
                try {
                    size = Long.parseLong(hex, 16);
                } catch (NumberFormatException e) {
                    throw new IOException("Malformed chunk size: " + sizeLine);
                }
                if (size == 0) {
                    readHeaders(in);
                    break;
                }
                copy(in, body, size);
                readLine(in);
            }
        } else if (contentLength != null) {
            long length;
            try {
                length = Long.parseLong(contentLength.trim());
            } catch (NumberFormatException e) {
                throw new IOException("Malformed Content-Length: " + contentLength);
            }
            copy(in, body, length);
        } else {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, long count) throws IOException {
        byte[] buffer = new byte[4096];
        long left = count;
        while (left > 0) {
            int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
            if (n == -1) {
                throw new EOFException("Response body ended early");
            }
            out.write(buffer, 0, n);
            left -= n;
        }
    }

    private static String hostHeader(URI uri, int port) {
        String host = uri.getHost();
        boolean defaultPort = "https".equalsIgnoreCase(uri.getScheme()) ? port == 443 : port == 80;
        return defaultPort ? host : host + ":" + port;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
