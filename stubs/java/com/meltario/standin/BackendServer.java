/*
 * Stand-in for the app's backend servers, which can't be had here: the freeway API under
 * /scspsd/v2/. One small HTTP server on the loopback interface that keeps real state (users,
 * verification codes, tokens, events) and answers from it; its catalog comes from the data file
 * stubs/data/backend.json. The app reaches it through its own endpoint setting
 * (FREEWAY_API_ENDPOINT = "127.0.0.1:<port>" on a non-production build).
 *
 * Run alone: java ... com.meltario.standin.BackendServer [port]
 */
package com.meltario.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {

    public static final String API_PATH = "/scspsd/v2/";
    public static final String DATA_FILE = "stubs/data/backend.json";

    /** One registered phone number. */
    public static class User {
        public final String phone;
        public final String userId;
        public String code;
        public String token;
        public boolean verified;
        /** The user's balance as the catalog reports it; top-ups, rewards and credits change it. */
        public double balance;
        public final List<JSONObject> events = new ArrayList<JSONObject>();
        public JSONObject metadata;
        /** The profile (name, e-mail) the user last saved with the metadata; null until then. */
        public JSONObject profile;

        User(String phone, String userId) {
            this.phone = phone;
            this.userId = userId;
        }
    }

    /** What a handler answers: an HTTP status and a JSON body (null for none). */
    static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A request as the handlers see it: method, parameters (query or form) and JSON body. */
    static class Call {
        final String method;
        final Map<String, String> params = new HashMap<String, String>();
        final Map<String, String> headers = new HashMap<String, String>();
        JSONObject json = new JSONObject();

        Call(String method) {
            this.method = method;
        }

        String token() {
            String token = json.optString("token", null);
            return token != null ? token : params.get("token");
        }
    }

    interface Endpoint {
        Reply handle(Call call) throws JSONException;
    }

    /** Adds a group's per-user state to the catalog a user fetches. */
    interface CatalogPart {
        void addTo(User user, JSONObject catalog) throws JSONException;
    }

    final JSONObject data;
    private final Map<String, User> usersByPhone = new HashMap<String, User>();
    private final Map<String, User> usersByToken = new HashMap<String, User>();
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    final List<CatalogPart> catalogParts = new ArrayList<CatalogPart>();
    private final SdkApi sdk;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    /**
     * The oldest app version (versionName) the server still serves; a call that carries an older
     * appVersion is answered 308, as an upgrade is needed. From the data file; a run may raise it.
     */
    public volatile String minAppVersion;

    public BackendServer(JSONObject data) {
        this.data = data;
        minAppVersion = data.optString("minAppVersion", "0");
        api("authenticate", this::authenticate);
        api("verifyCode", this::verifyCode);
        CatalogApi.register(this);
        RewardsApi.register(this);
        TopupApi.register(this);
        ReferralApi.register(this);
        SettingsApi.register(this);
        EventsApi.register(this);
        sdk = SdkApi.register(this);
        VpnApi.register(this);
    }

    /** Serves name under the freeway API path. */
    void api(String name, Endpoint endpoint) {
        endpoints.put(API_PATH + name, endpoint);
    }

    /** Serves an exact request path (for the servers outside the freeway API). */
    void path(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Reads the data file (its path relative to the working directory, normally the project). */
    public static JSONObject loadData(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException, JSONException {
        BackendServer backend = new BackendServer(loadData(new File(DATA_FILE)));
        backend.listen(port);
        return backend;
    }

    public void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("listening on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's FREEWAY_API_ENDPOINT setting. */
    public String getEndpoint() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        sdk.stop();
    }

    /** The eligibility SDK's server, on its own https port (SDK_END_POINT = sdk().getEndpoint()). */
    public SdkApi sdk() {
        return sdk;
    }

    public synchronized User findUser(String countryCode, String phoneNumber) {
        return usersByPhone.get(countryCode + phoneNumber);
    }

    void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Call call = readCall(exchange);
            Endpoint endpoint = endpoints.get(name);
            if (endpoint == null) {
                reply = error(404, "Unknown endpoint " + name, 0);
            } else if (isOutdated(call.json.optString("appVersion", null))) {
                reply = error(308, "This version of the app is no longer supported: please upgrade", 0);
            } else {
                synchronized (this) {
                    reply = endpoint.handle(call);
                }
            }
        } catch (JSONException e) {
            reply = error(400, "Malformed request: " + e.getMessage(), 0);
        }
        log(exchange.getRequestMethod() + " " + name + " -> " + reply.status);
        byte[] bytes = reply.body == null ? null : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    /** Whether a dotted version such as "1.0" is below minAppVersion; a call without one is not. */
    private boolean isOutdated(String version) {
        if (version == null) {
            return false;
        }
        String[] have = version.split("\\.");
        String[] need = minAppVersion.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            int part = i < have.length ? Integer.parseInt(have[i]) : 0;
            int min = i < need.length ? Integer.parseInt(need[i]) : 0;
            if (part != min) {
                return part < min;
            }
        }
        return false;
    }

    private static Call readCall(HttpExchange exchange) throws IOException, JSONException {
        Call call = new Call(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            call.headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().get(0));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), call.params);
        String body = readAll(exchange.getRequestBody());
        String type = call.headers.get("content-type");
        if (type != null && type.startsWith("application/json") && !body.isEmpty()) {
            call.json = new JSONObject(body);
        } else {
            parseForm(body, call.params);
        }
        return call;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    static Reply ok(JSONObject body) {
        return new Reply(200, body);
    }

    /** The error body the app reads: {"error":{"message":..,"errorCode":..}}. */
    static Reply error(int status, String message, int errorCode) {
        try {
            JSONObject error = new JSONObject().put("message", message).put("errorCode", errorCode);
            return new Reply(status, new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    /** The user whose token the call carries, or null. */
    User authorised(Call call) {
        String token = call.token();
        return token == null ? null : usersByToken.get(token);
    }

    private String newCode() {
        return String.format(Locale.US, "%04d", random.nextInt(10000));
    }

    /** Sends the code the way an SMS would reach the user: to the server's log. */
    private void sendCode(User user) {
        user.code = newCode();
        log("SMS to +" + user.phone + ": your verification code is " + user.code);
    }

    private Reply authenticate(Call call) throws JSONException {
        String phoneNumber = call.json.optString("phoneNumber");
        String countryCode = call.json.optString("countryCode");
        if (phoneNumber.isEmpty() || countryCode.isEmpty()) {
            return error(400, "Phone number and country code are required", 0);
        }
        String phone = countryCode + phoneNumber;
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(phone, UUID.randomUUID().toString());
            user.balance = data.getJSONObject("catalog").optDouble("balance", 0);
            usersByPhone.put(phone, user);
        }
        if (user.verified) {
            return ok(registration(user, false));
        }
        sendCode(user);
        return ok(new JSONObject().put("message", "A verification code was sent to +" + phone));
    }

    private Reply verifyCode(Call call) throws JSONException {
        User user = usersByPhone.get(call.json.optString("countryCode") + call.json.optString("phoneNumber"));
        if (user == null || user.code == null) {
            return error(400, "No verification code was requested for this number", 0);
        }
        if (!user.code.equals(call.json.optString("code"))) {
            return error(400, "The verification code is not valid", 0);
        }
        user.code = null;
        boolean isNew = !user.verified;
        user.verified = true;
        return ok(registration(user, isNew));
    }

    /** "reset" (served by SettingsApi) with a phone number under "token": a new code, as on a resend. */
    Reply resendCode(Call call) throws JSONException {
        User user = usersByPhone.get(call.json.optString("token"));
        if (user == null) {
            return error(400, "Unknown phone number", 0);
        }
        sendCode(user);
        return ok(new JSONObject().put("message", "A new verification code was sent"));
    }

    private JSONObject registration(User user, boolean isNew) throws JSONException {
        if (user.token != null) {
            usersByToken.remove(user.token);
        }
        user.token = UUID.randomUUID().toString();
        usersByToken.put(user.token, user);
        JSONObject catalog = data.getJSONObject("catalog");
        return new JSONObject()
                .put("token", user.token)
                .put("userId", user.userId)
                .put("customerId", user.userId)
                .put("profile", user.profile == null ? null : user.profile.toString())
                .put("isNewUser", isNew)
                .put("clientConfig", catalog.optJSONObject("clientConfig"))
                .put("eligibilityLogicType", catalog.optJSONArray("eligibilityLogicType"))
                .put("isRewardEnabled", catalog.optBoolean("isRewardEnabled", true))
                .put("isCountrySupported", catalog.optBoolean("isCountrySupported", true));
    }

    /** The If-Modified-Since format the app sends: yyyy-MM-dd HH:mm:ss, GMT. */
    static SimpleDateFormat httpTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static SimpleDateFormat isoTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
