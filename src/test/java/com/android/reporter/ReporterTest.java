/*
 * Tests the error receiver and ReportService end to end. A crash or ANR report is broadcast, the
 * service that the receiver starts is run, and its two HTTP requests are caught by an in-process
 * proxy. The POST body is Base64 text of CryptUtil-encrypted JSON describing the report and the
 * device. The GET to the statistics URL carries the package, label, channel and source as query
 * parameters. send fills the json and stats fields that each test then checks, so it has to run
 * before any assertion on them.
 */
package com.android.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.android.blowfish.CryptUtil;
import com.android.volley.NetworkDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Decrypted JSON body of the crash-report POST, set by send.
     */
    private JSONObject json;
    /**
     * Full URL of the statistics GET, set by send.
     */
    private Uri stats;

    /** Sends the broadcast through a proxy on 127.0.0.1, runs the service that the receiver started, and keeps both requests. */
    private void send(ApplicationErrorReport report) throws Exception {
        Map<String, String> requests = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // proxy settings.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            requests.put(exchange.getRequestMethod() + " " + exchange.getRequestURI(), new String(exchange.getRequestBody().readAllBytes()));
            // A length of -1 means the response has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        proxy.start();
        // With these properties, the app's plain-HTTP requests go to this local server instead of
        // the named hosts; they stay set for the rest of the JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        // These device properties feed the mid, channel and from values that the tests check.
        ShadowSystemProperties.override("ro.ldsbox.product_mid", "mid-7");
        ShadowSystemProperties.override("ro.ldsbox.product_pid", "pid");
        ShadowSystemProperties.override("ro.ldsbox.product_subpid", "sub");
        ShadowSystemProperties.override("ro.ldsbox.product_from", "tv box");
        report.time = 1234L;
        app.sendBroadcast(new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report));
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.android.reporter.action.REPORT", started.getAction());
        Robolectric.buildIntentService(ReportService.class, started).create().handleIntent();
        // both answers reach the app: a log line each
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("CRASH").size() < 4; i++) {
            Thread.sleep(100);
            shadowOf(app.getMainLooper()).idle();
        }
        // one queue for all reports: its 4 dispatchers only
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count());
        proxy.stop(0);
        // Removing the POST leaves only the statistics request in the map, which the next lines
        // rely on; decode is given the whole ciphertext length.
        byte[] cipher = Base64.decode(requests.remove("POST http://crash-report.example/intf.php?a=common&ptype=mgame_app_crash"), 0);
        json = new JSONObject(CryptUtil.decode(app, cipher, cipher.length));
        // substring(4) drops the "GET " prefix of the key, leaving the bare URL.
        stats = Uri.parse(requests.keySet().iterator().next().substring(4));
        // Clearing the query compares only the scheme, host and path.
        assertEquals("http://stats.example/mgame", stats.buildUpon().clearQuery().build().toString());
    }

    @Test
    public void broadcastWithoutReportStartsNothing() {
        // Without EXTRA_BUG_REPORT, the receiver must start no service.
        app.sendBroadcast(new Intent(Intent.ACTION_APP_ERROR));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void crashReportIsPostedEncryptedAndCounted() throws Exception {
        ApplicationErrorReport report = new ApplicationErrorReport();
        report.type = ApplicationErrorReport.TYPE_CRASH;
        report.packageName = app.getPackageName();
        report.crashInfo = new ApplicationErrorReport.CrashInfo(new IllegalStateException("boom"));
        send(report);
        assertEquals("mid-7", json.getString("mid"));
        assertEquals(ApplicationErrorReport.TYPE_CRASH, json.getInt("type"));
        // The report names this test app's own package, so its label and version can be looked up
        // from the installed app.
        assertEquals("com.android.reporter", json.getString("pkg"));
        assertEquals("Reporter", json.getString("label"));
        assertEquals("1.0", json.getString("version"));
        JSONObject crash = json.getJSONObject("crash");
        assertEquals("java.lang.IllegalStateException", crash.getString("exceptionClassName"));
        assertEquals("boom", crash.getString("exceptionMessage"));
        assertFalse(crash.getString("stackTrace").isEmpty());
        assertEquals("com.android.reporter", stats.getQueryParameter("ex1"));
        assertEquals("Reporter", stats.getQueryParameter("ex2"));
        // The channel joins the pid and subpid properties with two underscores: "pid" + "__" +
        // "sub" gives "pid__sub".
        assertEquals("pid__sub", stats.getQueryParameter("channel"));
        // getQueryParameter decodes the value, so the space in "tv box" comes back as sent.
        assertEquals("tv box", stats.getQueryParameter("from"));
    }

    @Test
    public void anrOfPackageNotInstalledIsStillReported() throws Exception {
        ApplicationErrorReport report = new ApplicationErrorReport();
        report.type = ApplicationErrorReport.TYPE_ANR;
        report.packageName = "com.example.gone";
        report.anrInfo = new ApplicationErrorReport.AnrInfo();
        report.anrInfo.activity = "com.example.gone/.Main";
        report.anrInfo.cause = "Input dispatching timed out";
        report.anrInfo.info = "load: 1.0";
        send(report);
        JSONObject anr = json.getJSONObject("crash");
        assertEquals("com.example.gone/.Main", anr.getString("activity"));
        assertEquals("Input dispatching timed out", anr.getString("cause"));
        assertEquals("load: 1.0", anr.getString("info"));
        // The package is not installed, so there is no label or version to add, yet the report is
        // still sent; for the same reason, ex2 is missing from the statistics URL.
        assertFalse(json.has("label") || json.has("version"));
        assertEquals("com.example.gone", stats.getQueryParameter("ex1"));
        assertNull(stats.getQueryParameter("ex2"));
    }
}
