/*
 * Runs one real report from the command line instead of asserting anything. It copies chosen JVM
 * system properties into the emulated Android properties and builds a crash or ANR report from the
 * report.* properties. It then broadcasts the report and runs every service that the receiver
 * started. Finally it waits up to 10 seconds for the network answers to appear under the CRASH log
 * tag, with all log output sent to standard output.
 */
package com.android.reporter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

/** The start: does the device's part and nothing more (see the README). Kept out of the plain test run. */
@RunWith(RobolectricTestRunner.class)
public class ReporterHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        for (String name : System.getProperties().stringPropertyNames()) {
            // Only properties with these prefixes are copied, so a device identity can be given
            // with -D flags.
            if (name.startsWith("ro.ldsbox.") || name.startsWith("android.host_OS_")) {
                ShadowSystemProperties.override(name, System.getProperty(name));
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ApplicationErrorReport report = new ApplicationErrorReport();
        // Without report.package, the report names this test application itself.
        report.packageName = System.getProperty("report.package", app.getPackageName());
        report.time = System.currentTimeMillis();
        String message = System.getProperty("report.message");
        if ("anr".equals(System.getProperty("report.type"))) {
            report.type = ApplicationErrorReport.TYPE_ANR;
            report.anrInfo = new ApplicationErrorReport.AnrInfo();
            report.anrInfo.activity = System.getProperty("report.activity");
            report.anrInfo.cause = message;
            report.anrInfo.info = System.getProperty("report.info");
        } else {
            report.type = ApplicationErrorReport.TYPE_CRASH;
            // The exception class needs a public constructor taking one String, or getConstructor
            // throws and the run stops before anything is broadcast; without report.message, the
            // message is null.
            Class<?> exception = Class.forName(System.getProperty("report.exception", "java.lang.RuntimeException"));
            report.crashInfo = new ApplicationErrorReport.CrashInfo(
                    (Throwable) exception.getConstructor(String.class).newInstance(message));
        }
        app.sendBroadcast(new Intent(Intent.ACTION_APP_ERROR).putExtra(Intent.EXTRA_BUG_REPORT, report));
        // Idling the main looper delivers the broadcast, and the receiver answers it by starting a
        // service.
        shadowOf(app.getMainLooper()).idle();
        // Each call takes the next started intent, so the loop ends once every started service has
        // been run.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(ReportService.class, started).create().handleIntent();
        }
        // each request ends in one "CRASH" log line: its answer, or its error
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(app.getMainLooper()).idle();
            // Lines starting with handleActionReport or getUrl come before the answers, so they
            // are not counted; two remaining lines mean both requests have ended.
            if (ShadowLog.getLogsForTag("CRASH").stream()
                    .filter(log -> !log.msg.startsWith("handleActionReport") && !log.msg.startsWith("getUrl")).count() >= 2) {
                return;
            }
        }
        // A timeout only prints this note; the test still passes.
        System.out.println("ReporterHost: not all requests ended within 10 s");
    }
}
