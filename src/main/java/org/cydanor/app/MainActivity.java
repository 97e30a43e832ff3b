/*
 * Hosts the web app in a Capacitor bridge activity, registers the native ride recorder plugin and
 * routes file downloads from the WebView to the system download manager. The plugin is registered
 * before the bridge is built, and the download listener is attached once the bridge exists. On
 * pause and stop, WebView cookies are written to storage, so a login the site set survives a
 * killed process.
 */
package org.cydanor.app;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, because the bridge is built there and picks up the
        // plugins registered so far.
        registerPlugin(RideRecorderPlugin.class);

        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, since getBridge() only has a WebView once the bridge has been
        // built.
        enableDownloads();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist the cookies the site has set so far.
        CookieManager.getInstance().flush();
    }

    @Override
    public void onStop() {
        super.onStop();
        CookieManager.getInstance().flush();
    }

    // File links from the site are handed to the system download manager, but only
    // when they come over https from the same host as the app's website.
    private void enableDownloads() {
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            Uri uri = Uri.parse(url);
            // With no configured server URL, every download is refused.
            Uri server = getBridge().getServerUrl() == null ? null
                    : Uri.parse(getBridge().getServerUrl());

            // Authority comparison includes the port, so the same host on a different port is
            // refused, and so is any http link.
            boolean mine = server != null
                    && "https".equals(uri.getScheme())
                    && "https".equals(server.getScheme())
                    && uri.getAuthority() != null
                    && uri.getAuthority().equals(server.getAuthority());

            if (!mine) {
                Toast.makeText(this, "This file can only be downloaded from the Club website.",
                        Toast.LENGTH_LONG).show();
                return;
            }

            String file = URLUtil.guessFileName(url, contentDisposition, mimeType);
            DownloadManager.Request request = new DownloadManager.Request(uri);

            // The download is not the WebView, so the login has to travel with it.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.addRequestHeader("Cookie", cookie);
            }
            // Passes the WebView's own user agent so the server sees the same client as for page
            // requests.
            request.addRequestHeader("User-Agent", userAgent);
            request.setMimeType(mimeType);
            request.setTitle(file);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // From Android 10 the file goes to the public Downloads folder; before that it goes to
            // the app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, file);
            }

            DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            // Without a download manager the request is dropped silently, with no toast.
            if (manager == null) {
                return;
            }
            manager.enqueue(request);
            Toast.makeText(this, "Downloading " + file, Toast.LENGTH_SHORT).show();
        });
    }
}
