/*
 * The plugin's intents drive a foreground service through start, finish and discard actions.
 * Location fixes arrive on the main looper and are appended as JSON lines to a per-session file
 * under a shared lock. A separate handler thread repeatedly reads up to 500 lines, posts them to
 * the site with the WebView's cookies, and rewrites the file without the sent lines. Static
 * volatile fields expose the ride state to the plugin. Finish switches from recording to
 * finishing; once the file is empty, the service tells the server the ride stopped, deletes the
 * file and stops itself.
 */
package org.cydanor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

// Records the ride in a foreground service, and uploads it in batches.
//
// Each fix goes to a file on the phone at once, so the ride survives the process
// being killed. The file is uploaded to the website when it can be, and the
// uploaded part is dropped, so the file holds only what has not been sent.
//
// When the upload is failing the file simply keeps everything until it can be
// sent.
public class RideRecorderService extends Service {

    /**
     * Actions dispatched in onStartCommand; the plugin builds its intents with these constants.
     */
    static final String ACTION_START = "org.cydanor.app.RIDE_START";
    static final String ACTION_FINISH = "org.cydanor.app.RIDE_FINISH";
    static final String ACTION_DISCARD = "org.cydanor.app.RIDE_DISCARD";

    static final String EXTRA_SESSION = "sessionId";
    static final String EXTRA_ORIGIN = "origin";
    static final String EXTRA_INTERVAL = "intervalMs";

    private static final String CHANNEL = "ride";
    /**
     * Recording and sending both use this id, so the sending notification replaces the recording
     * one.
     */
    private static final int NOTIFICATION_ID = 1013;

    // Wait between uploads when nothing more can be sent right away.
    private static final long UPLOAD_EVERY_MS = 5_000L;
    /**
     * Most lines per POST. For example, 1200 pending points go as 500, 500 and 200, with 200 ms
     * between them.
     */
    private static final int BATCH = 500;

    // Outcomes of one upload attempt.
    private static final int UPLOADED_ALL = 0;
    private static final int SENT_SOME = 1;
    /**
     * Also returned when the file cannot be read; the loop just retries later.
     */
    private static final int OFFLINE = 2;
    /**
     * Returned only after stopRecording has already ended the ride.
     */
    private static final int REFUSED = 3;

    // State of the current ride, read by the plugin to decide whether a second
    // ride may start while the first is still being sent.
    static volatile String sessionId;
    /**
     * Recording is true from an accepted start until finish or stop; finishing is true while the
     * remaining points are sent after finish.
     */
    static volatile boolean recording = false;
    static volatile boolean finishing = false;
    /**
     * Mirrors the number of lines in the buffer file and is changed only under the lock.
     */
    static volatile int pending = 0;
    static volatile long lastFixAt = 0;
    /**
     * NaN until the first fix and again after stopRecording; the plugin leaves the position out
     * while it is NaN.
     */
    static volatile double lastLat = Double.NaN;
    static volatile double lastLng = Double.NaN;
    /**
     * Set to no_location_permission, cannot_start_in_background, no_location_provider, finished,
     * withdrawn or refused_ plus an HTTP code, and cleared by a successful start.
     */
    static volatile String stoppedReason = null;
    /**
     * Guards the buffer file, the buffer reference, pending and the start decision against the
     * main thread and the upload thread running at once.
     */
    private static final Object lock = new Object();

    /**
     * Scheme and host of the site; upload paths are appended to it.
     */
    private volatile String origin;
    private volatile File buffer;

    /**
     * One upload thread, created on demand and ended in onDestroy.
     */
    private HandlerThread worker;
    private Handler handler;
    private LocationManager locations;
    /**
     * Fixes are delivered on the main looper, so record runs on the main thread while uploads run
     * on the worker.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(@NonNull Location location) {
            record(location);
        }

        // Turning a provider off or on does not stop the ride; fixes simply stop arriving.
        @Override
        public void onProviderDisabled(@NonNull String provider) {
        }

        @Override
        public void onProviderEnabled(@NonNull String provider) {
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can deliver a null intent, which falls through to the unknown-action case
        // below.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_DISCARD.equals(action)) {
            discard();
            return START_NOT_STICKY;
        }
        if (ACTION_FINISH.equals(action)) {
            finish();
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action)) {
            // A null intent or an unknown action. There is nothing to record.
            stopSelf();
            return START_NOT_STICKY;
        }

        String started = intent.getStringExtra(EXTRA_SESSION);
        String url = intent.getStringExtra(EXTRA_ORIGIN);
        if (started == null || !started.matches("[0-9a-fA-F-]{36}")
                || url == null
                || !(url.startsWith("https://") || url.startsWith("http://localhost"))) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only fine location counts; coarse location alone stops the service.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stoppedReason = "no_location_permission";
            stopSelf();
            return START_NOT_STICKY;
        }

        synchronized (lock) {
            // A second start for the same ride carries on; a different ride would
            // overwrite one that has not been sent yet.
            if ((recording || finishing) && sessionId != null && !sessionId.equals(started)) {
                return START_NOT_STICKY;
            }
            // Android may refuse to start a foreground service from the background.
            if (!showNotification("Recording your ride",
                    "Green Town Cyclists is recording your GPS track for this ride.")) {
                stoppedReason = "cannot_start_in_background";
                stopSelf();
                return START_NOT_STICKY;
            }
            origin = url;
            sessionId = started;
            stoppedReason = null;
            finishing = false;
            // The name depends only on the session, so restarting the same ride reopens its file
            // and appends to the unsent points instead of starting over.
            buffer = new File(getFilesDir(), "ride-" + started + ".jsonl");
            // Counts the lines already in a reopened file, so pending is right after the process
            // has been killed.
            pending = countLines(buffer);
            recording = true;
        }

        // Runs after buffer is set, so the current ride's file is never deleted.
        deleteOldFiles();
        // A repeated start does not create a second upload loop, because the worker already
        // exists.
        ensureWorker();
        startLocation(intent.getLongExtra(EXTRA_INTERVAL, 1_000));
        return START_NOT_STICKY;
    }

    /**
     * Returns false when the platform refuses to promote the service; the caller then stops it.
     */
    private boolean showNotification(String title, String text) {
        NotificationManager manager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Ride recording", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while the app records or sends your ride");
            manager.createNotificationChannel(channel);
        }

        // Tapping the notification brings the app back to the front.
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android 12 and later require an immutability flag on PendingIntents; FLAG_IMMUTABLE
        // satisfies that.
        PendingIntent tap = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setContentIntent(tap)
                .build();

        // The service declares the "location" foreground service type where the
        // platform supports it. A refused start is reported instead of crashing.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            return true;
        } catch (RuntimeException cause) {
            return false;
        }
    }

    /**
     * The first upload runs five seconds after the worker is created.
     */
    private void ensureWorker() {
        if (worker != null) {
            return;
        }
        worker = new HandlerThread("ride-upload");
        worker.start();
        handler = new Handler(worker.getLooper());
        handler.postDelayed(this::uploadLoop, UPLOAD_EVERY_MS);
    }

    // Prefers the GPS provider and falls back to the network provider. The
    // interval is kept between one and ten seconds.
    @SuppressLint("MissingPermission")
    private void startLocation(long intervalMs) {
        try {
            locations = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Clears any earlier request for this listener, so a repeated start changes the
            // interval instead of adding a second stream of fixes.
            locations.removeUpdates(listener);
            // Clamped, for example 500 becomes 1000, 30000 becomes 10000, and 3000 stays 3000.
            long interval = Math.max(1_000, Math.min(intervalMs, 10_000));
            String provider = locations.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            // Minimum distance 0, so fixes come by time alone, even when standing still.
            locations.requestLocationUpdates(provider, interval, 0, listener, Looper.getMainLooper());
        } catch (RuntimeException cause) {
            // Without a location provider there is nothing to record.
            stopRecording("no_location_provider", false);
        }
    }

    /**
     * Formats epoch milliseconds as UTC ISO 8601 with milliseconds, for example 0 gives
     * 1970-01-01T00:00:00.000Z.
     */
    private static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private void record(Location location) {
        try {
            JSONObject point = new JSONObject();
            point.put("t", iso(location.getTime()));
            point.put("lng", location.getLongitude());
            point.put("lat", location.getLatitude());
            if (location.hasAccuracy()) {
                point.put("accuracy", location.getAccuracy());
            }
            if (location.hasSpeed()) {
                point.put("speed", location.getSpeed());
            }
            // Altitudes outside a plausible range are left out.
            if (location.hasAltitude()
                    && location.getAltitude() > -500
                    && location.getAltitude() < 10_000) {
                point.put("altitude", location.getAltitude());
            }
            if (location.hasBearing()) {
                point.put("heading", location.getBearing());
            }

            synchronized (lock) {
                File file = buffer;
                // Fixes that arrive after finish or stop are ignored, because recording is already
                // false.
                if (file == null || !recording) {
                    return;
                }
                // Append mode with a newline after each point, so each line is one point for
                // countLines, upload and dropFirst.
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write((point + "\n").getBytes(StandardCharsets.UTF_8));
                }
                pending += 1;
            }
            // Updated only after the point has been written, so the status never shows a position
            // that is missing from the file.
            lastFixAt = System.currentTimeMillis();
            lastLng = location.getLongitude();
            lastLat = location.getLatitude();
        } catch (Exception cause) {
            // One bad fix should not take down the ride.
        }
    }

    /**
     * Counts every line, including empty ones, and returns 0 for a missing file.
     */
    private static int countLines(File file) {
        int count = 0;
        if (file == null || !file.exists()) {
            return 0;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while (reader.readLine() != null) {
                count += 1;
            }
        } catch (IOException cause) {
            // Keep whatever was counted before the read failed.
        }
        return count;
    }

    private void deleteOldFiles() {
        File[] files = getFilesDir().listFiles((dir, name) -> name.startsWith("ride-") && name.endsWith(".jsonl"));
        if (files == null) {
            return;
        }
        // 30 days is 2,592,000,000 ms; ride files untouched for longer, other than the current
        // one, are deleted along with any unsent points.
        long cutoff = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
        for (File file : files) {
            if (file.lastModified() < cutoff && !file.equals(buffer)) {
                file.delete();
            }
        }
    }

    /**
     * Runs on the worker thread and reposts itself until the ride is neither recording nor
     * finishing.
     */
    private void uploadLoop() {
        final int outcome = upload();
        if (finishing) {
            // Once the file has been sent completely, the ride is finished.
            if (outcome == UPLOADED_ALL) {
                notifyServerFinished();
                removeFile();
                stopRecording("finished", false);
                return;
            }
            // stopRecording has already run, so the loop ends without rescheduling.
            if (outcome == REFUSED) {
                return;
            }
        }
        // handler is null after onDestroy, which also ends the loop.
        if (handler == null || (!recording && !finishing)) {
            return;
        }
        // Carry on almost at once while there is more to send; otherwise wait.
        long delay = switch (outcome) {
            case SENT_SOME -> 200L;
            default -> UPLOAD_EVERY_MS;
        };
        handler.postDelayed(this::uploadLoop, delay);
    }

    private int upload() {
        // Copies the volatile fields once, so one attempt uses a consistent file, session and
        // origin.
        File file = buffer;
        String id = sessionId;
        String url = origin;
        if (file == null || id == null || url == null) {
            return UPLOADED_ALL;
        }

        List<String> batch = new ArrayList<>();
        // Only the read holds the lock; the POST below runs without it, so fixes can still be
        // written during a slow request.
        synchronized (lock) {
            if (!file.exists()) {
                return UPLOADED_ALL;
            }
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null && batch.size() < BATCH) {
                    if (!line.isEmpty()) {
                        batch.add(line);
                    }
                }
            } catch (IOException cause) {
                return OFFLINE;
            }
        }
        if (batch.isEmpty()) {
            return UPLOADED_ALL;
        }

        // Each line is already a JSON object, so joining them with commas gives a valid array.
        String body = "{\"points\":[" + String.join(",", batch) + "]}";
        int code = post(url, "/api/tracking/sessions/" + id + "/points", body);

        // Network failures and temporary server errors keep the batch for a retry.
        if (code < 0 || code == 408 || code == 429 || code >= 500) {
            return OFFLINE;
        }
        if (code == 400 || code == 413 || code == 422) {
            // The server rejected the batch itself, so sending it again would
            // fail again. Drop it and go on with the rest.
            dropFirst(batch.size());
            return SENT_SOME;
        }
        // Any other client error, such as an authorization failure, ends the ride and deletes its
        // file.
        if (code >= 400) {
            stopRecording("refused_" + code, true);
            return REFUSED;
        }

        // Any code below 400 counts as accepted.
        dropFirst(batch.size());
        // pending is read after the rewrite, so fixes written during the POST count as more to
        // send.
        if (pending > 0) {
            return SENT_SOME;
        }
        return UPLOADED_ALL;
    }

    /**
     * Returns the HTTP status, or -1 on an I/O error. The WebView's cookies for the site carry the
     * login.
     */
    private int post(String server, String path, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setRequestMethod("POST");
            // Timeouts of 15 s to connect and 20 s to read bound how long one attempt can hold up
            // the loop.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Origin", server);
            String cookie = CookieManager.getInstance().getCookie(server);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } catch (IOException cause) {
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void notifyServerFinished() {
        String url = origin;
        String id = sessionId;
        if (url == null || id == null) {
            return;
        }
        // The response is ignored, so the file is removed even if this request fails.
        post(url, "/api/tracking/sessions/" + id + "/stop", "{}");
    }

    /**
     * Removes the first count lines. It runs under the lock, so no fix can be appended between the
     * read and the rename.
     */
    private void dropFirst(int count) {
        synchronized (lock) {
            File file = buffer;
            if (file == null) {
                return;
            }
            // Rewrite the file without the uploaded part, through a temporary file.
            List<String> remaining = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                int index = 0;
                while ((line = reader.readLine()) != null) {
                    index += 1;
                    // Lines after the sent batch are kept, including fixes appended while the POST
                    // was running.
                    if (index > count && !line.isEmpty()) {
                        remaining.add(line);
                    }
                }
            } catch (IOException cause) {
                return;
            }
            File next = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(next, false)) {
                for (String line : remaining) {
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException cause) {
                return;
            }
            // pending changes only if the rename succeeds; otherwise the file stays as it was and
            // the same batch is sent again.
            if (next.renameTo(file)) {
                pending = remaining.size();
            }
        }
    }

    private void removeFile() {
        synchronized (lock) {
            File file = buffer;
            if (file != null) {
                file.delete();
            }
            pending = 0;
        }
    }

    /**
     * Stops new fixes, keeps the service in the foreground with new text, and starts an immediate
     * upload pass.
     */
    private void finish() {
        if (locations != null) {
            locations.removeUpdates(listener);
        }
        synchronized (lock) {
            recording = false;
            // Without a session or file there is nothing to send, so the service simply stops.
            if (sessionId == null || buffer == null) {
                stopSelf();
                return;
            }
            finishing = true;
        }
        showNotification("Sending your ride", "Your ride will finish once every point has been sent.");
        ensureWorker();
        handler.post(this::uploadLoop);
    }

    private void discard() {
        stopRecording("withdrawn", true);
    }

    /**
     * Ends the ride in every case except a normal start; deleteFile is true for a discard and for
     * a refused upload.
     */
    private void stopRecording(String reason, boolean deleteFile) {
        if (locations != null) {
            locations.removeUpdates(listener);
        }
        synchronized (lock) {
            recording = false;
            finishing = false;
            stoppedReason = reason;
            if (deleteFile && buffer != null) {
                buffer.delete();
                pending = 0;
            }
            // lastFixAt is left as it was.
            sessionId = null;
            lastLat = Double.NaN;
            lastLng = Double.NaN;
        }
        // Removes the notification, whichever text it showed.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        recording = false;
        if (locations != null) {
            locations.removeUpdates(listener);
        }
        if (worker != null) {
            // quitSafely lets messages that are already due finish and drops delayed upload runs
            // that have not come up yet.
            worker.quitSafely();
            worker = null;
            handler = null;
        }
        super.onDestroy();
    }
}
