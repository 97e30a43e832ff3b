/*
 * Exposes start, finish, discard and status calls from the web page and turns them into intents
 * for the ride recorder service. Start first obtains location permission (plus notifications on
 * Android 13 and later), then validates the session and forwards it with the site origin and
 * interval. Every call answers with a snapshot read straight from the service's static volatile
 * fields. Because the service handles intents later, the snapshot returned by a call can still
 * show the state from before that call.
 */
package org.cydanor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

// Bridge from the web page to the native GPS recorder service.
@CapacitorPlugin(
        name = "RideRecorder",
        permissions = {
                @Permission(
                        strings = { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" },
                        alias = "location"
                ),
                @Permission(
                        strings = { "android.permission.POST_NOTIFICATIONS" },
                        alias = "notifications"
                )
        }
)
public class RideRecorderPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        // Only location permission decides whether to ask. A missing notification permission alone
        // never triggers a request.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // Notification permission only exists as a runtime permission from Android 13.
            String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? new String[] { "location", "notifications" }
                    : new String[] { "location" };
            // The string must match the name of the @PermissionCallback method below, so renaming
            // one means renaming the other.
            requestPermissionForAliases(permissions, call, "afterPermission");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        // Only location is checked again, so a denied notification permission still lets the ride
        // start.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject("Location permission was not given.", "LOCATION_DENIED");
            return;
        }
        begin(call);
    }

    private void begin(PluginCall call) {
        String sessionId = call.getString("sessionId");
        // Accepts exactly 36 characters of hex digits and dashes, the length of a UUID. Dash
        // positions are not checked, and the service applies the same test again.
        if (sessionId == null || !sessionId.matches("[0-9a-fA-F-]{36}")) {
            call.reject("A ride session is needed.", "BAD_SESSION");
            return;
        }

        // A ride still being recorded or uploaded must not be overwritten.
        String current = RideRecorderService.sessionId;
        // Restarting the ride that is already active is allowed; only a different session id is
        // refused.
        if ((RideRecorderService.recording || RideRecorderService.finishing)
                && current != null && !current.equals(sessionId)) {
            call.reject("Another ride is still being recorded or sent. Finish it first.", "BUSY");
            return;
        }

        String server = getBridge().getServerUrl();
        if (server == null) {
            call.reject("The app has no website address configured.", "NO_SERVER");
            return;
        }
        Uri uri = Uri.parse(server);
        // Keeps only scheme and host (with port) of the server URL and drops any path, so the
        // service can append its API paths to it.
        String origin = uri.getScheme() + "://" + uri.getAuthority();

        // Defaults to one second. The service later clamps the value to between one and ten
        // seconds.
        int interval = call.getInt("intervalMs", 1000);

        Intent intent = new Intent(getContext(), RideRecorderService.class);
        intent.setAction(RideRecorderService.ACTION_START);
        intent.putExtra(RideRecorderService.EXTRA_SESSION, sessionId);
        intent.putExtra(RideRecorderService.EXTRA_ORIGIN, origin);
        // Cast to long because the service reads it with getLongExtra, which would ignore an int
        // extra and use its default.
        intent.putExtra(RideRecorderService.EXTRA_INTERVAL, (long) interval);
        ContextCompat.startForegroundService(getContext(), intent);

        // The service has not processed the intent yet, so this status may still show the previous
        // state.
        call.resolve(status());
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // Asks the service to stop taking fixes and send what remains; the ride ends only after
        // the upload finishes.
        send(RideRecorderService.ACTION_FINISH);
        call.resolve(status());
    }

    @PluginMethod
    public void discard(PluginCall call) {
        // Asks the service to stop at once and delete the unsent points.
        send(RideRecorderService.ACTION_DISCARD);
        call.resolve(status());
    }

    // If the service is not running there is nothing to stop.
    private void send(String action) {
        // A session id left behind counts as running too, so a finish or discard still reaches the
        // service in that case.
        boolean running = RideRecorderService.recording
                || RideRecorderService.finishing
                || RideRecorderService.sessionId != null;
        if (!running) {
            return;
        }
        Intent intent = new Intent(getContext(), RideRecorderService.class);
        intent.setAction(action);
        // A plain start is enough here, because the service is already in the foreground when any
        // of these flags is set.
        getContext().startService(intent);
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status());
    }

    // Builds the reply shared by all four plugin methods from the service's static fields.
    private JSObject status() {
        JSObject out = new JSObject();
        out.put("recording", RideRecorderService.recording);
        out.put("finishing", RideRecorderService.finishing);
        out.put("sessionId", RideRecorderService.sessionId);
        // Number of points written to the file and not yet uploaded.
        out.put("pending", RideRecorderService.pending);
        // Phone clock time in milliseconds of the last stored fix, or 0 if none has been stored in
        // this process.
        out.put("lastFixAt", RideRecorderService.lastFixAt);
        // NaN is not valid JSON, so the position is left out until there is a fix.
        double lng = RideRecorderService.lastLng;
        double lat = RideRecorderService.lastLat;
        if (!Double.isNaN(lng) && !Double.isNaN(lat)) {
            out.put("lastLng", lng);
            out.put("lastLat", lat);
        }
        out.put("stoppedReason", RideRecorderService.stoppedReason);
        return out;
    }

}
