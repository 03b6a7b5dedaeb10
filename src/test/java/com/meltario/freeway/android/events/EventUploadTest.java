package com.meltario.freeway.android.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.clevertap.android.sdk.CleverTapAPI;
import com.core.lib.service.ServiceLocator;
import com.meltario.freeway.android.AppHost;
import com.meltario.freeway.android.AppSettings;
import com.meltario.standin.BackendServer;
import com.meltario.standin.EventsApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Events the app queues, uploaded to the server's event log in batches. */
@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = AppHost.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** A user signed in at the server, the token stored as the sign-in stores it. */
    private BackendServer.User signedIn(String number) throws Exception {
        host.settings.setString(AppSettings.ConfigKey.APP_AUTH_TOKEN, host.registerUser("1", number), true);
        return host.backend.findUser("1", number);
    }

    /** The Freeway events waiting in the app's stored queue. */
    private JSONArray queued() throws Exception {
        String queue = host.settings.getString(AppSettings.ConfigKey.IMMEDIATE_EVENTS, true);
        return queue == null ? new JSONArray() : new JSONObject(queue).optJSONArray("Freeway");
    }

    private List<JSONArray> received(BackendServer.User user) {
        return EventsApi.batches(host.backend, user);
    }

    @Test
    public void eventsTrackedDuringSignInReachTheServerInOneBatch() throws Exception {
        host.registerUser("1", "5550130");
        AppHost.submitNumber("5550130");
        AppHost.runStartedServices(3000);

        BackendServer.User user = host.backend.findUser("1", "5550130");
        List<JSONArray> batches = received(user);
        assertEquals(batches.toString(), 1, batches.size());
        JSONObject register = batches.get(0).getJSONObject(0);
        assertEquals("FREEWAY_REGISTER", register.getString("eventName"));
        assertEquals(user.userId, register.getString("userId"));
        assertEquals(0, queued().length());
        // The analytics copy goes to the analytics SDK.
        List<CleverTapAPI.PushedEvent> analytics = CleverTapAPI.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        assertEquals("FREEWAY_REGISTER", analytics.get(analytics.size() - 1).name);
    }

    @Test
    public void aFailedUploadKeepsTheEventsForTheNext() throws Exception {
        BackendServer.User user = signedIn("5550131");
        EventTracker tracker = ServiceLocator.get(EventTracker.class);
        int port = host.backend.getPort();
        host.backend.stop();  // the server can't be reached; it comes back with its state

        tracker.track(EventTracker.EventType.RATING_PROMPT);
        tracker.scheduleUpload(EventEnums.DispatchMode.ImmediateEvents);
        AppHost.settle(1500);
        assertEquals("RATING_PROMPT", queued().getJSONObject(0).getString("eventName"));

        host.backend.listen(port);
        tracker.scheduleUpload(EventEnums.DispatchMode.ImmediateEvents);
        AppHost.settle(1500);
        assertEquals(1, received(user).size());
        assertEquals("RATING_PROMPT", received(user).get(0).getJSONObject(0).getString("eventName"));
        assertEquals(0, queued().length());
    }

    @Test
    public void anOversizedQueueIsSplitAtTheLimit() throws Exception {
        BackendServer.User user = signedIn("5550132");
        EventTracker tracker = ServiceLocator.get(EventTracker.class);
        char[] usage = new char[100000];
        for (char c = 'a'; c < 'g'; c++) {  // six events of about 100 KB each
            Arrays.fill(usage, c);
            Map<String, Object> attributes = new HashMap<String, Object>();
            attributes.put(EventTracker.EventKey.packageName.toString(), new String(usage));
            tracker.trackEvent(EventTracker.EventType.APP_USAGE, attributes, EventEnums.Destination.Freeway);
        }

        tracker.scheduleUpload(EventEnums.DispatchMode.ImmediateEvents);
        AppHost.settle(1500);
        JSONArray first = received(user).get(0);
        assertEquals(5, first.length());
        assertTrue(first.toString().getBytes(StandardCharsets.UTF_8).length <= 512000);
        assertEquals(1, queued().length());

        tracker.scheduleUpload(EventEnums.DispatchMode.ImmediateEvents);
        AppHost.settle(1500);
        assertEquals(2, received(user).size());
        assertTrue(received(user).get(1).getJSONObject(0).getString("packageName").startsWith("f"));
        assertEquals(0, queued().length());
    }
}
