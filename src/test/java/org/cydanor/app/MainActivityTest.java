/*
 * Tests MainActivity under Robolectric, launched as the launcher would start it. The activity must
 * load the club site and let the page reach RideRecorder through the bridge. It must flush cookies
 * on pause and on stop. It must hand same-site HTTPS downloads to DownloadManager with the cookie
 * and user agent, and refuse every other link with a toast. CountedFlushes replaces
 * CookieManager.getInstance, so each flush the activity makes raises one static count.
 */
package org.cydanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.RoboCookieManager;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppHost.NoServiceWorkers.class, MainActivityTest.CountedFlushes.class })
public class MainActivityTest {
    // The origin the launched activity must load, and the only one whose downloads are accepted;
    // plain http, another host and a non-default port on this host are all refused below.
    private static final String SITE = "https://greentowncyclists.example";

    // Robolectric's cookie store, counting flushes, which it does not record itself.
    @Implements(CookieManager.class)
    public static class CountedFlushes {
        /**
         * Static, so it carries over between tests; the pause test resets it after launch so only
         * the flushes from pause and stop are counted.
         */
        static int flushes;
        /**
         * One shared instance, so a cookie the test sets through CookieManager.getInstance is the
         * same one the activity reads when it builds a download request.
         */
        private static final CookieManager COOKIES = new RoboCookieManager() {
            @Override
            public void flush() {
                flushes += 1;
            }
        };

        @Implementation
        protected static CookieManager getInstance() {
            return COOKIES;
        }
    }

    @Test
    public void launcherLoadsTheWebsiteAndThePageReachesRideRecorder() throws Exception {
        MainActivity activity = AppHost.launch().get();

        String loaded = shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + loaded);
        assertEquals(SITE, loaded);
        JSONObject answer = AppHost.call(activity, "status", "{}");
        assertFalse(answer.getJSONObject("data").getBoolean("recording"));
    }

    @Test
    public void pauseAndStopFlushTheCookies() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        // Counting starts here, after launch has finished.
        CountedFlushes.flushes = 0;

        controller.pause();
        // Each lifecycle step must flush exactly once: one after pause, a second after stop.
        assertEquals(1, CountedFlushes.flushes);
        controller.stop();
        assertEquals(2, CountedFlushes.flushes);
    }

    @Test
    public void sameSiteHttpsDownloadGoesToTheDownloadManager() throws Exception {
        MainActivity activity = AppHost.launch().get();
        // Set before the download so the request must carry it as a Cookie header.
        CookieManager.getInstance().setCookie(SITE, "session=abc");

        // The arguments are url, user agent, content disposition, MIME type and length; both the
        // URL's last segment and the disposition's filename are route.gpx, so the title check does
        // not tell which one is used.
        downloads(activity).onDownloadStart(SITE + "/files/route.gpx", "Agent/1",
                "attachment; filename=\"route.gpx\"", "application/gpx+xml", 100);

        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
        assertEquals("route.gpx", request.getTitle());
        assertEquals("application/gpx+xml", request.getMimeType());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
        // Compared as File objects, so the saved name must be route.gpx in the public Downloads
        // directory.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "route.gpx"),
                new File(request.getDestination().getPath()));
        // List equality also fixes the order: Cookie first, then User-Agent taken from the
        // listener's argument.
        assertEquals(List.of(new Pair<>("Cookie", "session=abc"), new Pair<>("User-Agent", "Agent/1")),
                request.getRequestHeaders());
        assertEquals("Downloading route.gpx", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksAreRefused() throws Exception {
        MainActivity activity = AppHost.launch().get();

        // One case per refusal: http scheme, another host, and the same host on port 8443.
        for (String url : new String[] { "http://greentowncyclists.example/route.gpx",
                "https://elsewhere.example/route.gpx", "https://greentowncyclists.example:8443/route.gpx" }) {
            // Cleared each round so a toast left from the previous URL can't pass the check.
            ShadowToast.reset();
            downloads(activity).onDownloadStart(url, "Agent/1", "", "application/gpx+xml", 100);
            // The URL is the failure message, naming the case that failed.
            assertEquals(url, "This file can only be downloaded from the Club website.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    private static DownloadListener downloads(MainActivity activity) {
        // The listener the activity set on the bridge's WebView, called directly since
        // Robolectric's WebView starts no downloads.
        return shadowOf(activity.getBridge().getWebView()).getDownloadListener();
    }
}
