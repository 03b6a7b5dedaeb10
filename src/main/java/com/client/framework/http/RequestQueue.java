package com.client.framework.http;

import com.client.framework.http.method.HttpMethod;
import com.core.framework.network.NetworkCallback;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.http.model.ResponseStatus;
import com.core.lib.net.WebResponse;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.core.lib.util.NetworkStateChecker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;

/**
 * Runs requests over HTTP/1.1 on sockets from the registered {@link ConnectionFactory} (or a
 * default one). {@link #add} runs a request on the queue's worker threads and reports to the
 * request's listener; {@link #submit} runs it on the calling thread and returns the result.
 * Without a network connection no I/O happens and the result is FAIL with NO_NETWORK.
 */
public class RequestQueue {

    private static final String TAG = "RequestQueue";
    private static final int WORKERS = 4;
    private static final ConnectionFactory DEFAULT_FACTORY = new ConnectionFactory();
    private static final AtomicInteger workerCount = new AtomicInteger();

    private final ThreadPoolExecutor executor;

    public RequestQueue() {
        executor = new ThreadPoolExecutor(WORKERS, WORKERS, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "RequestQueue-" + workerCount.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues the request; a worker thread runs it and reports to its listener.
     *
     * @param tag caller's label for the request, used in the log only
     * @throws InterruptedException when the calling thread is interrupted; nothing is queued then
     */
    public void add(final Request<?> request, final Object tag) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (tag != null) {
                    Logger.debug(TAG, "running " + tag);
                }
                perform(request);
            }
        });
    }

    /**
     * Runs the request on the calling thread and returns its result; the request's listener, if
     * any, is told as well.
     *
     * @throws InterruptedException when the calling thread is interrupted before or during the
     *         request
     */
    public <T> WebResponse<T> submit(Request<T> request) throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        WebResponse<T> response = perform(request);
        if (Thread.interrupted()) {
            throw new InterruptedException("Interrupted during " + request.getUrl());
        }
        return response;
    }

    private <T> WebResponse<T> perform(Request<T> request) {
        ResponseListener<T> listener = request.getListener();
        if (listener != null) {
            listener.onRequestStart();
        }
        WebResponse<T> response = new WebResponse<T>();
        Exception failure = null;
        if (!NetworkStateChecker.isConnected()) {
            Logger.debug(TAG, "no network for " + request.getUrl());
            response.status = ResponseStatus.FAIL;
            response.error = NetworkCallback.ApiError.NO_NETWORK;
        } else {
            try {
                exchange(request, response);
            } catch (IOException | RuntimeException e) {
                Logger.debug(TAG, request.getMethod() + " " + request.getUrl() + " failed: " + e);
                Logger.logException(e);
                failure = e;
                response.status = ResponseStatus.ERROR;
                response.error = null;
                response.body = null;
            }
        }
        if (listener != null) {
            listener.onRequestComplete(response, failure);
        }
        return response;
    }

    /** Sends the request and fills in status code, parsed body and status. */
    private <T> void exchange(Request<T> request, WebResponse<T> response) throws IOException {
        URI uri = URI.create(request.getUrl());
        ConnectionFactory factory = ServiceLocator.get(ConnectionFactory.class);
        if (factory == null) {
            factory = DEFAULT_FACTORY;
        }

        final List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
        request.addHeaders(new ConnectionFactory.HeaderBuilder() {
            @Override
            public void addHeader(BasicNameValuePair header) {
                headers.add(header);
            }
        });

        String target = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String query = uri.getRawQuery();
        String contentType = null;
        byte[] body = null;
        if (request.getMethod() == HttpMethod.GET) {
            String params = HttpTransport.encodeParams(request.getParams());
            if (!params.isEmpty()) {
                query = query == null || query.isEmpty() ? params : query + "&" + params;
            }
        } else if (request.getBody() != null) {
            contentType = request.getContentType().mimeType;
            body = request.getBody().getBytes("UTF-8");
        } else {
            contentType = Request.ContentType.FORM.mimeType;
            body = HttpTransport.encodeParams(request.getParams()).getBytes("UTF-8");
        }
        if (query != null) {
            target = target + "?" + query;
        }

        int port = factory.getPort(uri);
        Socket socket = factory.createSocket(uri, request);
        HttpTransport.Reply reply;
        try {
            socket = ConnectionFactory.secure(socket, uri, port);
            reply = HttpTransport.perform(socket, request.getMethod().name(), uri, port, target,
                    headers, contentType, body);
        } finally {
            IoUtils.closeQuietly(socket);
        }
        Logger.debug(TAG, request.getMethod() + " " + request.getUrl() + " -> " + reply.statusCode);

        response.statusCode = reply.statusCode;
        if (reply.statusCode >= 200 && reply.statusCode <= 299) {
            byte[] content = reply.body == null ? new byte[0] : reply.body;
            response.body = request.getParser().parse(new ByteArrayInputStream(content), reply.statusCode);
            response.status = ResponseStatus.SUCCESS;
        } else {
            response.status = ResponseStatus.FAIL;
            response.error = NetworkCallback.ApiError.HTTP_ERROR;
            // The error body when it parses, else an empty one, so callers can always read the code.
            response.body = new ApiResponse<T>(null, reply.statusCode);
            if (reply.body != null) {
                try {
                    response.body = request.getParser().parse(new ByteArrayInputStream(reply.body), reply.statusCode);
                } catch (RuntimeException e) {
                    Logger.debug(TAG, "error body of " + reply.statusCode + " not parsable: " + e);
                }
            }
        }
    }
}
