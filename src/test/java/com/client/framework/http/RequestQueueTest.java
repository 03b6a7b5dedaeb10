package com.client.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.client.framework.errors.ErrorType;
import com.client.framework.errors.RequestException;
import com.client.framework.http.method.HttpMethod;
import com.client.framework.http.response.ResponseParser;
import com.client.framework.http.response.StringResponseParser;
import com.core.framework.network.NetworkCallback;
import com.core.framework.network.model.ApiResponse;
import com.core.lib.app.ContextProvider;
import com.core.lib.http.model.ResponseStatus;
import com.core.lib.net.WebResponse;
import com.core.lib.service.ServiceLocator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs requests through RequestQueue against a small HTTP server on the loopback interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestQueueTest {

    private HttpServer server;
    private String baseUrl;
    private final AtomicInteger serverHits = new AtomicInteger();
    private CountingFactory factory;
    private RequestQueue queue;

    @Before
    public void setUp() throws IOException {
        ContextProvider.init(RuntimeEnvironment.getApplication());

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serverHits.incrementAndGet();
                JSONObject echo = new JSONObject();
                try {
                    echo.put("method", exchange.getRequestMethod());
                    echo.put("query", String.valueOf(exchange.getRequestURI().getRawQuery()));
                    echo.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
                    echo.put("body", readAll(exchange.getRequestBody()));
                    echo.put("header", String.valueOf(exchange.getRequestHeaders().getFirst("X-Test")));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // Length 0: the server sends the body chunked.
                byte[] bytes = echo.toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.createContext("/missing", fixed(404, "{\"error\":{\"message\":\"not here\"}}"));
        server.createContext("/garbage", fixed(200, "<html>not json</html>"));
        server.createContext("/unchanged", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serverHits.incrementAndGet();
                exchange.sendResponseHeaders(304, -1);
                exchange.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();

        factory = new CountingFactory();
        ServiceLocator.register(new ServiceLocator.Registrar<ServiceLocator.ServiceModule>() {
            @Override
            protected void registerServices() {
                register(ConnectionFactory.class, factory, null);
            }
        });
        queue = new RequestQueue();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getReachesOnSuccessWithParsedBody() throws Exception {
        RecordingCallback callback = new RecordingCallback(null);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("a", "1"));
        params.add(new BasicNameValuePair("b", "x y"));

        queue.add(new JsonRequest(HttpMethod.GET, baseUrl + "/echo?x=0", callback, params), null);

        callback.await();
        assertEquals(Arrays.asList("start", "code 200", "success", "complete"), callback.events);
        assertEquals(200, callback.response.statusCode);
        JSONObject echo = callback.response.data;
        assertEquals("GET", echo.getString("method"));
        assertEquals("x=0&a=1&b=x+y", echo.getString("query"));
        assertEquals("", echo.getString("body"));
        assertEquals("yes", echo.getString("header"));
        // Without a handler the callbacks run on the queue's worker thread.
        assertNotSame(Thread.currentThread(), callback.thread);
        assertEquals(1, factory.sockets.get());
    }

    @Test
    public void httpErrorStatusReachesOnFailWithParsedBody() throws Exception {
        RecordingCallback callback = new RecordingCallback(null);

        queue.add(new JsonRequest(HttpMethod.POST, baseUrl + "/missing", callback, null), null);

        callback.await();
        assertEquals(Arrays.asList("start", "code 404", "fail HTTP_ERROR", "complete"), callback.events);
        assertEquals(404, callback.response.statusCode);
        assertEquals("not here", callback.response.data.getJSONObject("error").getString("message"));
    }

    @Test
    public void notModifiedReachesOnFailWithoutBody() throws Exception {
        RecordingCallback callback = new RecordingCallback(null);

        queue.add(new JsonRequest(HttpMethod.GET, baseUrl + "/unchanged", callback, null), null);

        callback.await();
        assertEquals(Arrays.asList("start", "code 304", "fail HTTP_ERROR", "complete"), callback.events);
        assertEquals(304, callback.response.statusCode);
        assertNull(callback.response.data);
    }

    @Test
    public void unparsableBodyReachesOnError() throws Exception {
        RecordingCallback callback = new RecordingCallback(null);

        queue.add(new JsonRequest(HttpMethod.GET, baseUrl + "/garbage", callback, null), null);

        callback.await();
        assertEquals(Arrays.asList("start", "code 200", "error", "complete"), callback.events);
        assertTrue(callback.exception instanceof RequestException);
        assertEquals(ErrorType.PARSE_FAILED, ((RequestException) callback.exception).getErrorType());
    }

    @Test
    public void callbacksArePostedToTheHandler() throws Exception {
        RecordingCallback callback = new RecordingCallback(new Handler(Looper.getMainLooper()));

        queue.add(new JsonRequest(HttpMethod.GET, baseUrl + "/echo", callback, null), null);

        long deadline = System.currentTimeMillis() + 10000;
        while (!callback.done.await(10, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) {
                fail("no callback on the main looper");
            }
        }
        assertEquals(Arrays.asList("start", "code 200", "success", "complete"), callback.events);
        assertSame(Looper.getMainLooper().getThread(), callback.thread);
    }

    @Test
    public void inactiveCallbackGetsNothing() throws Exception {
        RecordingCallback callback = new RecordingCallback(null);
        callback.active = false;

        WebResponse<JSONObject> result = queue.submit(new JsonRequest(HttpMethod.GET, baseUrl + "/echo", callback, null));

        assertEquals(ResponseStatus.SUCCESS, result.status);
        assertTrue(callback.events.isEmpty());
    }

    @Test
    public void submitSendsFormOrJsonBody() throws Exception {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("a", "1"));
        params.add(new BasicNameValuePair("b", "x y"));
        WebResponse<JSONObject> form = queue.submit(new JsonRequest(HttpMethod.POST, baseUrl + "/echo", null, params));
        assertEquals(ResponseStatus.SUCCESS, form.status);
        assertEquals(200, form.statusCode);
        assertNull(form.error);
        assertEquals("POST", form.body.data.getString("method"));
        assertEquals("a=1&b=x+y", form.body.data.getString("body"));
        assertEquals("application/x-www-form-urlencoded", form.body.data.getString("contentType"));

        JsonRequest jsonRequest = new JsonRequest(HttpMethod.POST, baseUrl + "/echo", null, params);
        jsonRequest.setBody("{\"k\":\"v\"}");
        jsonRequest.setContentType(Request.ContentType.JSON);
        WebResponse<JSONObject> json = queue.submit(jsonRequest);
        assertEquals(ResponseStatus.SUCCESS, json.status);
        assertEquals("{\"k\":\"v\"}", json.body.data.getString("body"));
        assertEquals("application/json", json.body.data.getString("contentType"));
    }

    @Test
    public void withoutNetworkNothingIsSent() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        RecordingCallback callback = new RecordingCallback(null);

        WebResponse<JSONObject> result = queue.submit(new JsonRequest(HttpMethod.GET, baseUrl + "/echo", callback, null));

        assertEquals(ResponseStatus.FAIL, result.status);
        assertEquals(NetworkCallback.ApiError.NO_NETWORK, result.error);
        assertEquals(0, result.statusCode);
        assertEquals(Arrays.asList("start", "code 0", "fail NO_NETWORK", "complete"), callback.events);
        assertNull(callback.response);
        assertEquals(0, serverHits.get());
        assertEquals(0, factory.sockets.get());
    }

    private HttpHandler fixed(final int status, final String body) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serverHits.incrementAndGet();
                readAll(exchange.getRequestBody());
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        };
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The registered factory: plain sockets, counted. */
    static class CountingFactory extends ConnectionFactory {
        final AtomicInteger sockets = new AtomicInteger();

        @Override
        protected Socket createSocket(URI uri, Request<?> request) throws IOException {
            sockets.incrementAndGet();
            return super.createSocket(uri, request);
        }
    }

    /** Parses the body as a JSON object. */
    static class JsonParser implements ResponseParser<JSONObject> {
        @Override
        public ApiResponse<JSONObject> parse(InputStream body, int statusCode) {
            String text = new StringResponseParser().parse(body, statusCode).data;
            try {
                return new ApiResponse<JSONObject>(new JSONObject(text), statusCode);
            } catch (JSONException e) {
                throw new RequestException(ErrorType.PARSE_FAILED, "not JSON", e);
            }
        }
    }

    /** Sends an X-Test header through the addHeaders hook. */
    static class JsonRequest extends Request<JSONObject> {
        JsonRequest(HttpMethod method, String url, ResponseListener<JSONObject> listener,
                    List<BasicNameValuePair> params) {
            super(method, url, listener, params, new JsonParser());
        }

        @Override
        protected void addHeaders(Object headerBuilder) {
            ((ConnectionFactory.HeaderBuilder) headerBuilder).addHeader(new BasicNameValuePair("X-Test", "yes"));
        }
    }

    static class RecordingCallback extends NetworkCallback<JSONObject> {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean active = true;
        volatile ApiResponse<JSONObject> response;
        volatile Exception exception;
        volatile Thread thread;

        RecordingCallback(Handler handler) {
            super(handler);
        }

        void await() throws InterruptedException {
            assertTrue("request did not complete", done.await(10, TimeUnit.SECONDS));
        }

        @Override
        protected boolean isActive() {
            return active;
        }

        @Override
        protected void onStart() {
            events.add("start");
        }

        @Override
        protected void onResponseCode(int responseCode) {
            events.add("code " + responseCode);
        }

        @Override
        protected void onSuccess(int responseCode, ApiResponse<JSONObject> response) {
            events.add("success");
            this.response = response;
        }

        @Override
        protected boolean onFail(int responseCode, ApiError error, ApiResponse<JSONObject> response) {
            events.add("fail " + error);
            this.response = response;
            return true;
        }

        @Override
        protected boolean onError(int responseCode, Exception e) {
            events.add("error");
            exception = e;
            return true;
        }

        @Override
        protected void onComplete() {
            events.add("complete");
            thread = Thread.currentThread();
            done.countDown();
        }
    }
}
