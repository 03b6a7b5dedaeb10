package com.client.framework.http;

import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * One HTTP request for {@link RequestQueue}. GET sends the parameters as the query string; POST
 * sends them as a form body unless {@link #setBody(String)} gave a body of its own, which is then
 * sent with the content type of {@link #setContentType(ContentType)}.
 */
public abstract class Request<T> {

    /** Content type of a body given with {@link #setBody(String)}. */
    public enum ContentType {
        JSON("application/json"),
        FORM("application/x-www-form-urlencoded");

        final String mimeType;

        ContentType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    private final HttpMethod method;
    private final String url;
    private final ResponseListener<T> listener;
    private final List<BasicNameValuePair> params;
    private final ResponseParser<T> parser;
    // A per-request switch of the caller's own; the library only keeps it.
    private final boolean flag;
    private String body;
    private ContentType contentType = ContentType.FORM;
    private ProxyAddress proxy;

    protected Request(HttpMethod method, String url, ResponseListener<T> listener,
                      List<BasicNameValuePair> params, ResponseParser<T> parser) {
        this(method, url, listener, params, parser, false);
    }

    protected Request(HttpMethod method, String url, ResponseListener<T> listener,
                      List<BasicNameValuePair> params, ResponseParser<T> parser, boolean flag) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.params = params;
        this.parser = parser;
        this.flag = flag;
    }

    /**
     * Hook for extra request headers. {@code headerBuilder} is a
     * {@link ConnectionFactory.HeaderBuilder}; the headers added to it are sent. Adds none by
     * default.
     */
    protected void addHeaders(Object headerBuilder) {
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    /** Sends the request through an HTTP CONNECT tunnel of this proxy; null for a direct connection. */
    public void setProxy(ProxyAddress proxy) {
        this.proxy = proxy;
    }

    public ProxyAddress getProxy() {
        return proxy;
    }

    public boolean usesProxy() {
        return proxy != null;
    }

    /** True when the request goes through the proxy, whose access the server is told about. */
    protected boolean isTfAccessEnabled() {
        return usesProxy();
    }

    HttpMethod getMethod() {
        return method;
    }

    String getUrl() {
        return url;
    }

    ResponseListener<T> getListener() {
        return listener;
    }

    List<BasicNameValuePair> getParams() {
        return params;
    }

    ResponseParser<T> getParser() {
        return parser;
    }

    String getBody() {
        return body;
    }

    ContentType getContentType() {
        return contentType;
    }
}
