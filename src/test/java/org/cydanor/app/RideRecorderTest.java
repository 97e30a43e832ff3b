/*
 * Drives RideRecorder end to end: the page's calls go through the bridge via AppHost, and the
 * service is built by Robolectric from the intent the plugin started. GPS fixes are simulated on
 * LocationManager, and uploads go to a local TrackingServer or a bare HttpServer. Each fix becomes
 * one JSON line in ride-<session>.jsonl under the app's files directory, and pending in status
 * counts those lines. Upload rounds run on the "ride-upload" looper, so a test moves that looper
 * ahead by a Duration to make rounds fall due. stop() destroys every service and clears the
 * service's static ride state after each test.
 */
package org.cydanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import website.TrackingServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class RideRecorderTest {
    /**
     * Two well-formed session ids; a short id such as ride-1 is refused as BAD_SESSION below.
     */
    private static final String RIDE = "5f0c6a1e-2b7d-4c9e-8a31-0d4e6f7a8b9c";
    private static final String OTHER = "9a8b7c6d-5e4f-4a3b-9c2d-1e0f9a8b7c6d";
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every service start() builds, so stop() can destroy them all; deliver() and the busy test
     * hand later intents to the first one.
     */
    private final List<ServiceController<RideRecorderService>> services = new ArrayList<>();
    private MainActivity activity;
    private TrackingServer website;
    /**
     * Counts simulated fixes so each gets a later time: fix n is stamped 1_700_000_000_000 + n ×
     * 10_000 ms, and the first, 1_700_000_010_000 ms, is the 2023-11-14T22:13:30.000Z checked in
     * the file.
     */
    private long fixes = 0;

    @Before
    public void launch() throws Exception {
        activity = AppHost.launch().get();
        // Port 0 takes any free loopback port; origin() reports the one chosen.
        website = new TrackingServer(0);
    }

    @After
    public void stop() {
        services.forEach(ServiceController::destroy);
        website.stop();
        // The ride's state is static and would outlive the test.
        RideRecorderService.recording = false;
        RideRecorderService.finishing = false;
        RideRecorderService.sessionId = null;
        RideRecorderService.pending = 0;
        RideRecorderService.lastFixAt = 0;
        RideRecorderService.lastLat = Double.NaN;
        RideRecorderService.lastLng = Double.NaN;
        RideRecorderService.stoppedReason = null;
    }

    @Test
    public void startAsksForLocationAndWaitsForTheAnswer() throws Exception {
        // Posted rather than called, since no answer can come until the permission request is
        // answered below.
        String denied = AppHost.post(activity, "start", options(RIDE));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Location, fine and coarse, and notifications are asked for in a single request.
        assertEquals(Set.of(FINE, COARSE, Manifest.permission.POST_NOTIFICATIONS), Set.of(asked.requestedPermissions));
        // Everything denied gives LOCATION_DENIED and starts no service.
        answer(asked, false);
        assertEquals("LOCATION_DENIED", error(AppHost.answer(activity, denied)));
        assertNull(shadowOf(app).getNextStartedService());

        String granted = AppHost.post(activity, "start", options(RIDE));
        asked = shadowOf(activity).getLastRequestedPermission();
        // Location is granted on the application as well as in the dispatched result.
        shadowOf(app).grantPermissions(FINE, COARSE);
        answer(asked, true);
        assertTrue(AppHost.answer(activity, granted).getBoolean("success"));
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RideRecorderService.ACTION_START, intent.getAction());
        assertEquals(RIDE, intent.getStringExtra(RideRecorderService.EXTRA_SESSION));
        // The start intent names the club site; start() below swaps in the test server's origin.
        assertEquals("https://greentowncyclists.example", intent.getStringExtra(RideRecorderService.EXTRA_ORIGIN));
        // intervalMs 30000 from options() passes through unchanged as the interval extra.
        assertEquals(30_000L, intent.getLongExtra(RideRecorderService.EXTRA_INTERVAL, 0));
    }

    @Test
    public void startRefusesABadSessionAndASecondRide() throws Exception {
        shadowOf(app).grantPermissions(FINE, COARSE);
        assertEquals("BAD_SESSION", error(AppHost.call(activity, "start", options("ride-1"))));

        start(RIDE, website.origin());
        assertEquals("BUSY", error(AppHost.call(activity, "start", options(OTHER))));
        // start() already took the first ride's intent off the queue, so null here means BUSY
        // queued nothing.
        assertNull(shadowOf(app).getNextStartedService());

        // While the website can't be reached the finished ride waits to be sent, and the service
        // leaves it in place when another ride's start reaches it.
        fix(52.5, 13.4);
        // With the server gone, the finished ride's upload cannot succeed.
        website.stop();
        AppHost.call(activity, "finish", "{}");
        deliver();
        // Zero runs only the upload round due now, which fails and leaves the point on disk.
        uploads(Duration.ZERO);
        // Start id 3 follows 1 (start) and 2 (finish); the busy service must keep the first ride,
        // still finishing with one point pending.
        services.get(0).withIntent(startIntent().putExtra(RideRecorderService.EXTRA_SESSION, OTHER)).startCommand(0, 3);
        JSONObject status = status();
        assertEquals(RIDE, status.getString("sessionId"));
        assertTrue(status.getBoolean("finishing"));
        assertEquals(1, status.getInt("pending"));
    }

    @Test
    public void fixesAreRecordedAndShownInStatus() throws Exception {
        RideRecorderService service = start(RIDE, website.origin());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // GPS is asked for every 10 000 ms, while the start intent carried 30 000.
        assertEquals(10_000L, shadowOf(app.getSystemService(LocationManager.class))
                .getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // Before any fix, status has no position keys at all.
        assertFalse(status().has("lastLat"));

        fix(52.5, 13.4);

        // One line per fix: t is the fix time as UTC with milliseconds, accuracy 5 is written as
        // an integer, and the line ends with a newline.
        assertEquals("{\"t\":\"2023-11-14T22:13:30.000Z\",\"lng\":13.4,\"lat\":52.5,\"accuracy\":5}\n",
                Files.readString(ride(RIDE).toPath()));
        JSONObject status = status();
        assertTrue(status.getBoolean("recording"));
        assertEquals(RIDE, status.getString("sessionId"));
        assertEquals(1, status.getInt("pending"));
        // Only checked as positive, since it is not stamped from the fix's own time here.
        assertTrue(status.getLong("lastFixAt") > 0);
        assertEquals(52.5, status.getDouble("lastLat"), 0);
        assertEquals(13.4, status.getDouble("lastLng"), 0);
    }

    @Test
    public void recordedFixesAreUploaded() throws Exception {
        start(RIDE, website.origin());
        fix(52.5, 13.4);
        fix(52.6, 13.5);

        // Five seconds is enough for a round to send both points.
        uploads(Duration.ofSeconds(5));

        assertEquals(2, website.points.get(RIDE).size());
        assertEquals(52.6, website.points.get(RIDE).get(1).getDouble("lat"), 0);
        assertEquals(0, status().getInt("pending"));
        // After a full upload, the file is emptied and kept, not deleted.
        assertEquals("", Files.readString(ride(RIDE).toPath()));
    }

    @Test
    public void theSameRideCarriesOnAndOldRidesAreRemoved() throws Exception {
        // Two lines left from an earlier run of the same session.
        Files.writeString(ride(RIDE).toPath(), "{\"lat\":1}\n{\"lat\":2}\n");
        File old = ride(OTHER);
        Files.writeString(old.toPath(), "{\"lat\":3}\n");
        // The other session's file is dated 31 days back.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);

        start(RIDE, website.origin());

        // The same session carries on, so its two old lines count as pending; the old ride is
        // deleted on start.
        assertEquals(2, status().getInt("pending"));
        assertFalse(old.exists());
    }

    @Test
    public void serviceStopsWhereItCannotRecord() throws Exception {
        shadowOf(app).grantPermissions(FINE, COARSE);
        ServiceController<RideRecorderService> refused = Robolectric.buildService(RideRecorderService.class, startIntent());
        // startForeground now throws, as when Android refuses a foreground start from the
        // background; the service records cannot_start_in_background.
        shadowOf(refused.get()).setThrowInStartForeground(new IllegalStateException("background"));
        refused.create().startCommand(0, 1);
        assertEquals("cannot_start_in_background", RideRecorderService.stoppedReason);

        // Without location the service stops with no_location_permission instead.
        shadowOf(app).denyPermissions(FINE, COARSE);
        Robolectric.buildService(RideRecorderService.class, startIntent()).create().startCommand(0, 1);
        assertEquals("no_location_permission", RideRecorderService.stoppedReason);
    }

    @Test
    public void uploadAnswersDecideWhatIsKept() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 501 lines, so a 500-point batch leaves a 1-point batch after it.
        for (int i = 0; i < 501; i++) {
            lines.append("{\"lat\":").append(i).append("}\n");
        }
        Files.writeString(ride(RIDE).toPath(), lines);
        // Consumed in order, one per request: 503, 400, 200, then 401.
        List<Integer> answers = new ArrayList<>(List.of(503, 400, 200, 401));
        List<Integer> batches = Collections.synchronizedList(new ArrayList<>());
        List<String> senders = Collections.synchronizedList(new ArrayList<>());
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Counts "lat" keys in the body, that is, points in the batch; splitting n occurrences
            // gives n + 1 pieces.
            batches.add(body.split("\"lat\"").length - 1);
            // Records the Cookie and Origin headers each request arrived with.
            senders.add(exchange.getRequestHeaders().getFirst("Cookie") + " " + exchange.getRequestHeaders().getFirst("Origin"));
            exchange.sendResponseHeaders(answers.remove(0), -1);
            exchange.close();
        });
        site.start();
        String origin = "http://localhost:" + site.getAddress().getPort();
        // Set in the WebView's store for this origin only; the service's request must still carry
        // it.
        CookieManager.getInstance().setCookie(origin, "login=abc");
        try {
            start(RIDE, origin);

            uploads(Duration.ofSeconds(5));
            // Capacitor's cookie handler adds the WebView's cookies to the service's own.
            assertTrue(senders.get(0), senders.get(0).matches("login=abc.* " + origin));
            // A 503 keeps the batch: 500 were sent and all 501 stay pending.
            assertEquals(List.of(500), batches);
            assertEquals(501, status().getInt("pending"));

            // A refused batch is dropped and the next goes 200 ms later.
            uploads(Duration.ofMillis(5_200));
            // Traced: the 500-point batch is sent again and refused with 400 and dropped, then 1
            // point is accepted with 200, leaving none pending.
            assertEquals(List.of(500, 500, 1), batches);
            assertEquals(0, status().getInt("pending"));

            fix(52.5, 13.4);
            uploads(Duration.ofSeconds(5));
            JSONObject status = status();
            // A 401 ends the ride: recording stops and the file is deleted.
            assertEquals("refused_401", status.getString("stoppedReason"));
            assertFalse(status.getBoolean("recording"));
            assertFalse(ride(RIDE).exists());
        } finally {
            // Shut in finally so a failed assertion does not leave the server listening.
            site.stop(0);
        }
    }

    @Test
    public void finishSendsTheRestThenStops() throws Exception {
        // Finishing with no ride succeeds and starts no service.
        assertTrue(AppHost.call(activity, "finish", "{}").getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedService());

        start(RIDE, website.origin());
        fix(52.5, 13.4);
        AppHost.call(activity, "finish", "{}");
        deliver();
        // One round sends the last point, then the stop call, and then the ride ends as finished
        // with its file gone.
        uploads(Duration.ZERO);

        assertEquals(1, website.points.get(RIDE).size());
        assertTrue(website.stopped.contains(RIDE));
        assertFalse(ride(RIDE).exists());
        JSONObject status = status();
        assertEquals("finished", status.getString("stoppedReason"));
        assertFalse(status.getBoolean("recording") || status.getBoolean("finishing"));
    }

    @Test
    public void discardDeletesTheRide() throws Exception {
        start(RIDE, website.origin());
        fix(52.5, 13.4);

        AppHost.call(activity, "discard", "{}");
        // The discard is applied on delivery: the file is deleted at once and the reason is
        // withdrawn.
        deliver();

        assertFalse(ride(RIDE).exists());
        assertEquals("withdrawn", status().getString("stoppedReason"));
        // Even after five seconds of rounds, nothing from the discarded ride reaches the server.
        uploads(Duration.ofSeconds(5));
        assertNull(website.points.get(RIDE));
    }

    private static String options(String session) {
        // intervalMs 30000 becomes the 30 000 ms interval extra on the start intent.
        return "{\"sessionId\":\"" + session + "\",\"intervalMs\":30000}";
    }

    private static String error(JSONObject answer) throws Exception {
        // A rejected call's answer carries its code under error.code.
        return answer.getJSONObject("error").getString("code");
    }

    private JSONObject status() throws Exception {
        return AppHost.call(activity, "status", "{}").getJSONObject("data");
    }

    private File ride(String session) {
        return new File(app.getFilesDir(), "ride-" + session + ".jsonl");
    }

    private Intent startIntent() {
        // Builds the service directly with a start intent aimed at the test server, bypassing the
        // plugin.
        return new Intent(app, RideRecorderService.class).setAction(RideRecorderService.ACTION_START)
                .putExtra(RideRecorderService.EXTRA_SESSION, RIDE)
                .putExtra(RideRecorderService.EXTRA_ORIGIN, website.origin());
    }

    // The page starts a ride with location granted, and the service runs from the intent that the
    // plugin started, as Android would run it, sending to origin.
    private RideRecorderService start(String session, String origin) throws Exception {
        shadowOf(app).grantPermissions(FINE, COARSE);
        assertTrue(AppHost.call(activity, "start", options(session)).getBoolean("success"));
        // Taking the intent off the queue means later checks only see intents started after it.
        Intent intent = shadowOf(app).getNextStartedService();
        // Overrides the club origin so uploads go to the local server.
        intent.putExtra(RideRecorderService.EXTRA_ORIGIN, origin);
        ServiceController<RideRecorderService> service = Robolectric.buildService(RideRecorderService.class, intent);
        services.add(service.create().startCommand(0, 1));
        return service.get();
    }

    // The user's answer, delivered as Android delivers it; notifications are always refused.
    private void answer(ShadowActivity.PermissionsRequest asked, boolean location) throws Exception {
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // A permission is granted only when location is allowed and it is not
            // POST_NOTIFICATIONS.
            boolean given = location && !asked.requestedPermissions[i].equals(Manifest.permission.POST_NOTIFICATIONS);
            results[i] = given ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // A hidden Activity method, reached by reflection; the "@android:requestPermissions:"
        // target routes the result to the permission callback, as a real answer arrives.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult",
                String.class, int.class, int.class, Intent.class, String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(activity, "@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results), "test");
    }

    // The next intent that the plugin sent, handed to the running service.
    private void deliver() {
        // Start id 2 follows the 1 that start() used.
        services.get(0).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
    }

    // A fix from GPS, ten seconds after the one before.
    private void fix(double lat, double lng) {
        fixes += 1;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(1_700_000_000_000L + fixes * 10_000);
        // Elapsed time also moves on 10 s per fix, in nanoseconds.
        location.setElapsedRealtimeNanos(fixes * 10_000_000_000L);
        location.setAccuracy(5);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the main looper so the posted location callback is handled before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the upload rounds that fall due within the given time.
    private static void uploads(Duration time) {
        // Advances the upload thread's looper by the given time.
        AppHost.idle("ride-upload", time);
    }
}
