/*
 * Part of the backend stand-in (see BackendServer): the server of the sponsored-data eligibility
 * SDK (com.meltario.freewaysdk), which can't be had here. It knows the SDK's users by the user id
 * the app hands the SDK and keeps, for each, the developer key, the access token it issued, the
 * network the device last reported, the session state and the usage received; it answers from
 * that. A device on a supported mobile network (stubs/data/backend.json "sdk") with a known
 * developer key is eligible; an unknown key is refused.
 *
 * The SDK speaks https to its server, so this part listens on its own loopback port with a
 * certificate made for this process, and the process trusts that certificate (as a tester's
 * device would trust a debug CA); the SDK's TLS checks stay as they are. The app reaches it
 * through its SDK_END_POINT setting = getEndpoint() ("127.0.0.1:<port>/": the SDK puts the call
 * name right after the host). The ATT manifest calls go to the custom endpoint the app points at
 * its freeway API, so they are served there.
 */
package com.meltario.standin;

import com.meltario.standin.BackendServer.Call;
import com.meltario.standin.BackendServer.Reply;
import com.meltario.standin.BackendServer.User;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SdkApi {

    /** The SDK's logic type for the server check (its carrier code GENERIC). */
    private static final int SERVER_CHECK = 2;

    /** One user of the SDK, as its server knows them. */
    public static class Device {
        public final String userId;
        public String devKey;
        public String token;
        public boolean mobile;
        public boolean roaming;
        public int mcc = -1;
        public int mnc = -1;
        /** START or STOP, as the SDK last reported it. */
        public volatile String sessionState;
        /** The usage records received, each with its feed's name under "feed". */
        public final List<JSONObject> usage = new CopyOnWriteArrayList<JSONObject>();

        Device(String userId) {
            this.userId = userId;
        }
    }

    private static KeyStore keys;
    private static char[] keyPassword;

    private final BackendServer server;
    private final JSONObject data;
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<String, Device> byToken = new HashMap<String, Device>();
    private final Map<User, String> manifests = new HashMap<User, String>();
    private final HttpsServer https;

    private SdkApi(BackendServer server) throws IOException {
        this.server = server;
        this.data = server.data.optJSONObject("sdk");
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.createContext("/", server::serve);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    static SdkApi register(BackendServer server) {
        SdkApi api;
        try {
            api = new SdkApi(server);
        } catch (IOException e) {
            throw new IllegalStateException("The SDK server could not start", e);
        }
        server.path("/setNetworkInfo", api::networkInfo);
        server.path("/checkEligibility", api::checkEligibility);
        server.path("/setSessionState", api::sessionState);
        server.path("/setUsageStats", api::usageStats);
        server.api("setManifest", api::setManifest);
        server.api("verifyManifest", api::verifyManifest);
        return api;
    }

    /** The value for the app's SDK_END_POINT setting. */
    public String getEndpoint() {
        return "127.0.0.1:" + https.getAddress().getPort() + "/";
    }

    /** The SDK user with this user id, or null when the SDK never reported it. */
    public Device device(String userId) {
        synchronized (server) {
            return devices.get(userId);
        }
    }

    void stop() {
        https.stop(0);
    }

    /** The supported network the device is on, or null (not mobile, roaming or unsupported). */
    private JSONObject network(Device device) throws JSONException {
        JSONArray networks = data.getJSONArray("networks");
        for (int i = 0; device.mobile && !device.roaming && i < networks.length(); i++) {
            JSONObject network = networks.getJSONObject(i);
            if (network.getInt("mcc") == device.mcc && network.getInt("mnc") == device.mnc) {
                return network;
            }
        }
        return null;
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The device's authentication: its key, user and network; a new access token each time. */
    private Reply networkInfo(Call call) throws JSONException {
        String devKey = call.params.get("devKey");
        JSONArray devKeys = data.getJSONArray("devKeys");
        boolean known = false;
        for (int i = 0; i < devKeys.length(); i++) {
            known |= devKeys.getString(i).equals(devKey);
        }
        if (!known) {
            return BackendServer.error(401, "Unknown developer key", 0);
        }
        String userId = call.params.get("userId");
        if (userId == null || userId.isEmpty()) {
            return BackendServer.error(400, "userId is required", 0);
        }
        Device device = devices.computeIfAbsent(userId, Device::new);
        byToken.remove(device.token);
        device.devKey = devKey;
        device.token = UUID.randomUUID().toString();
        byToken.put(device.token, device);
        device.mobile = "WWAN".equals(call.params.get("connectionType"));
        device.roaming = Boolean.parseBoolean(call.params.get("roamingState"));
        device.mcc = number(call.params.get("networkMCC"));
        device.mnc = number(call.params.get("networkMNC"));

        JSONObject network = network(device);
        String host = call.headers.get("host").replaceFirst(":[0-9]+$", "");
        JSONObject reply = new JSONObject()
                .put("accessToken", device.token)
                .put("trackNonSponsoredStats", data.getBoolean("trackNonSponsoredStats"))
                .put("proxyEndpoints", new JSONObject().put("sandbox", host).put("production", host))
                .put("updateFrequency", data.getInt("updateFrequency"))
                .put("isEligible", network != null)
                // Only an eligible device gets a logic type to verify with; 0 names none.
                .put("eligibilityLogicType", network != null ? SERVER_CHECK : 0)
                .put("mode", "production");
        if (network != null) {
            reply.put("operatorId", network.getInt("operatorId"));
        }
        return BackendServer.ok(reply);
    }

    /** The device's access token, which the SDK sends under an empty name. */
    private Device authorised(Call call) {
        String token = call.params.get("");
        return token == null ? null : byToken.get(token);
    }

    private Reply checkEligibility(Call call) throws JSONException {
        Device device = authorised(call);
        if (device == null) {
            return BackendServer.error(401, "Unknown access token", 0);
        }
        return BackendServer.ok(new JSONObject().put("isEligible", network(device) != null).put("mode", "production"));
    }

    private Reply sessionState(Call call) throws JSONException {
        Device device = authorised(call);
        if (device == null) {
            return BackendServer.error(401, "Unknown access token", 0);
        }
        String state = call.params.get("state");
        if (!"START".equals(state) && !"STOP".equals(state)) {
            return BackendServer.error(400, "state must be START or STOP", 0);
        }
        device.sessionState = state;
        return BackendServer.ok(new JSONObject().put("state", state));
    }

    /** {"dataUsage":{"usage":{"<token>":[{"<feed>":[{inBytes, outBytes, timestamp, statsInfo}]}]}}} */
    private Reply usageStats(Call call) throws JSONException {
        JSONObject usage = call.json.optJSONObject("dataUsage");
        usage = usage == null ? null : usage.optJSONObject("usage");
        if (usage == null) {
            return BackendServer.error(400, "dataUsage.usage is required", 0);
        }
        for (Iterator<String> tokens = usage.keys(); tokens.hasNext(); ) {
            if (!byToken.containsKey(tokens.next())) {
                return BackendServer.error(401, "Unknown access token", 0);
            }
        }
        int received = 0;
        for (Iterator<String> tokens = usage.keys(); tokens.hasNext(); ) {
            String token = tokens.next();
            JSONArray feeds = usage.getJSONArray(token);
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feed = feeds.getJSONObject(i);
                for (Iterator<String> names = feed.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray records = feed.getJSONArray(name);
                    for (int j = 0; j < records.length(); j++) {
                        byToken.get(token).usage.add(new JSONObject(records.getJSONObject(j).toString()).put("feed", name));
                        received++;
                    }
                }
            }
        }
        return BackendServer.ok(new JSONObject().put("received", received));
    }

    /** ATT: the user's manifest is set, then verified; the answer's key is the one the SDK reads. */
    private Reply setManifest(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        String manifest = UUID.randomUUID().toString();
        manifests.put(user, manifest);
        return BackendServer.ok(new JSONObject().put("", manifest));
    }

    private Reply verifyManifest(Call call) throws JSONException {
        User user = server.authorised(call);
        if (user == null) {
            return BackendServer.error(401, "Your session has expired", 0);
        }
        return BackendServer.ok(manifests.containsKey(user) ? new JSONObject().put("", true) : new JSONObject());
    }

    /**
     * The server's TLS context, with a key and certificate for 127.0.0.1 made once for this
     * process by the JDK's keytool, and the process's trust of that certificate.
     */
    private static synchronized SSLContext serverContext() throws IOException {
        try {
            if (keys == null) {
                keyPassword = new BigInteger(128, new SecureRandom()).toString(36).toCharArray();
                keys = makeKeys(keyPassword);
                trust((X509Certificate) keys.getCertificate("sdk"));
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, keyPassword);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore makeKeys(char[] password) throws IOException, GeneralSecurityException {
        File file = File.createTempFile("sdk-stand-in", ".p12");
        file.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "sdk", "-keyalg", "EC",
                    "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make the SDK server's key");
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, password);
            }
            return store;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } finally {
            file.delete();
        }
    }

    /** The process's default TLS trust: its usual trust plus the stand-in's certificate. */
    private static void trust(X509Certificate certificate) throws GeneralSecurityException, IOException {
        KeyStore own = KeyStore.getInstance(KeyStore.getDefaultType());
        own.load(null, null);
        own.setCertificateEntry("sdk-stand-in", certificate);
        final X509TrustManager standIn = trustManager(own);
        final X509TrustManager usual = trustManager(null);
        X509TrustManager both = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                usual.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    standIn.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    usual.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return usual.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] {both}, null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static X509TrustManager trustManager(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }
}
