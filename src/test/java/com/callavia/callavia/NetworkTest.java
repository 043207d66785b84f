package com.callavia.callavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The update check and the download go to the hosts that the code names; the test JVM's hosts
 * file points them at 127.0.0.1, where these tests serve them over TLS on port 443.
 */
public class NetworkTest extends AppTest {
    /**
     * The body served as the APK; the test compares the saved file against these bytes.
     */
    static final byte[] APK = "PK apk bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * A concurrent map, because handlers write to it on the server's threads while the test thread
     * reads it.
     */
    final Map<String, String> requestHeaders = new ConcurrentHashMap<>();
    HttpServer server;

    void serve(HttpServer server, String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Header names are lower-cased so lookups work whatever case the client sent; only the
            // first value of each header is kept.
            exchange.getRequestHeaders().forEach((k, v) -> requestHeaders.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is the body size, so the body must be written in full before the
            // exchange is closed.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    void serveUpdate(int versionCode) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/tls.p12")) {
            keys.load(in, "callavia".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "callavia".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are supplied; the trust managers and the random source are left at
        // their defaults.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // version_code is compared with the app's own version 1: 2 or 5 offer an update, and 1
        // does not.
        String json = "{\"version_code\":" + versionCode + ",\"translations\":{"
                + "\"en\":{\"update_app\":\"A new version is ready\",\"ok\":\"Update\",\"cancel\":\"Later\"},"
                + "\"ru\":{\"update_app\":\"Вышла новая версия\",\"ok\":\"Обновить\",\"cancel\":\"Позже\"}}}";
        serve(https, "/client/version.json", "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        serve(https, "/client.apk", "application/vnd.android.package-archive", APK);
        // Kept so that stopServer can free the port after the test or before a second serveUpdate.
        server = https;
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
        serveUpdate(2);
        Locale saved = Locale.getDefault();
        // The Russian locale picks the ru texts, and it is restored once the dialog exists.
        Locale.setDefault(new Locale("ru"));
        try {
            OFCActivity.ActivityCreated = false;
            start();
            // The update check runs after launch without blocking start(), so the test polls for
            // the dialog.
            await(() -> dialog() != null);
        } finally {
            Locale.setDefault(saved);
        }
        assertEquals("Вышла новая версия", message(dialog()));
        assertEquals("Обновить", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        shadowOf(activity).clearNextStartedActivities();
        // with shared storage writable, the package still goes to the app's private cache
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Accepting the update sends savepushnotification to the engine and shows the progress bar
        // during the download.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(called("savepushnotification()"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        String apk = activity.getCacheDir().getAbsolutePath() + "/callavia.apk";
        // The download ends in a dialog that names the saved file, callavia.apk in the app's cache
        // directory.
        await(() -> message(dialog()).startsWith("New version was downloaded. File:" + apk + " Error:"));
        assertArrayEquals(APK, Files.readAllBytes(Paths.get(apk)));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent points at a content URI from the app's file provider and grants read
        // permission on it.
        assertEquals("content://com.callavia.callavia.provider/cache/callavia.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sameVersionIsNotOfferedAndOtherLanguagesGetEnglish() throws Exception {
        serveUpdate(1);
        OFCActivity.ActivityCreated = false;
        start();
        // The host header shows the version request was served. The sleep and idle then give time
        // for any dialog it would post.
        await(() -> requestHeaders.containsKey("host"));
        Thread.sleep(300);
        idle();
        assertNull(dialog());

        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.JAPANESE);
        try {
            // Runs the check directly, outside launch, with a Japanese default locale.
            activity.new CheckUpdate().checkForUpdate();
            assertNull("version 1 is the app's own", dialog());
            stopServer();
            // Restarting on the same port with version 5 makes the next check offer an update.
            serveUpdate(5);
            activity.new CheckUpdate().checkForUpdate();
        } finally {
            Locale.setDefault(saved);
        }
        idle();
        // Japanese has no entry in the translations, so the English text is used.
        assertEquals("A new version is ready", message(dialog()));
    }

    @Test
    public void httpContentComesBackWithCookiesOrEmptyOnError() throws Exception {
        start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/news", "text/plain", "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        server.start();
        int port = server.getAddress().getPort();
        // The cookie stored for the host must come back in the request's cookie header.
        CookieManager.getInstance().setCookie("127.0.0.1", "sid=42");

        OFCView.GetHTTPContentFromURL("http://127.0.0.1:" + port + "/news", "OnNews", "");
        // The lines are joined with their newlines removed, so line one and line two arrive as
        // line oneline two.
        awaitCall("notificationstring(OnNews, line oneline two)");
        assertEquals("OFCPmobile android 1 1 LT", requestHeaders.get("user-agent"));
        assertEquals("sid=42", requestHeaders.get("cookie"));

        server.stop(0);
        server = null;
        OFCView.GetHTTPContentFromURL("http://127.0.0.1:" + port + "/news", "OnNews", "");
        // With the server stopped, the request fails and the same notification carries an empty
        // string.
        awaitCall("notificationstring(OnNews, )");
    }
}
