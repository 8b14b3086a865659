/*
 * Forwards each app error broadcast that carries a report to ReportService, which does the
 * conversion and upload off this thread.
 */
package com.android.reporter;

import android.app.ApplicationErrorReport;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppErrorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_APP_ERROR.equals(action)) {
            // Broadcasts without a report are dropped, so the service only starts with real data.
            ApplicationErrorReport errorReport = intent.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
            if (errorReport != null) {
                ReportService.startActionReport(context, errorReport);
            }
        }
    }

}
