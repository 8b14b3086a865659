/*
 * Turns an ApplicationErrorReport into JSON, passes it through the native encoder and Base64, and
 * sends it by POST, then sends a separate GET with device properties and the package.
 * startActionReport packs the report into an intent; onHandleIntent unpacks it on the
 * IntentService worker thread and calls handleActionReport. All requests share one static Volley
 * queue, which onCreate builds once and whose cache it clears on every service start. Volley
 * delivers the responses asynchronously, and the listeners only log them.
 */
package com.android.reporter;

import android.app.ApplicationErrorReport;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemProperties;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.Log;
import android.util.StringBuilderPrinter;

import com.android.blowfish.CryptUtil;
import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportService extends IntentService {

    private static final String ACTION_REPORT = "com.android.reporter.action.REPORT";

    private static final String TAG = "CRASH";

    /**
     * While true, the plain JSON and the encoded payload are both written to logcat.
     */
    private static final boolean DEBUG = true;

    private static final String URL_POST_CRASH = "http://crash-report.example/intf.php?a=common&ptype=mgame_app_crash";
    private static final String URL_STATISTICS = "http://stats.example/mgame";

    /**
     * Static so it outlives each service instance; onCreate must run before any request is added,
     * or the add calls would hit null.
     */
    private static RequestQueue sQueue;

    /**
     * The name passed to super names the IntentService worker thread.
     */
    public ReportService() {
        super("ReportService");
    }

    /**
     * Called from AppErrorReceiver; the report travels as a parcelable extra under the same key
     * that onHandleIntent reads back.
     */
    public static void startActionReport(Context context, ApplicationErrorReport errorReport) {
        Intent intent = new Intent(context, ReportService.class);
        intent.setAction(ACTION_REPORT);
        intent.putExtra(Intent.EXTRA_BUG_REPORT, errorReport);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built only on the first creation; later service starts in the same process reuse it.
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(this);
        }
        // Drops any cached responses on each start; together with setShouldCache(false) on the
        // GET, no reply is served from cache.
        sQueue.getCache().clear();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, another action or a missing report extra ends here without sending
        // anything.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_REPORT.equals(action)) {
                ApplicationErrorReport errorReport = intent.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
                if (errorReport != null) {
                    handleActionReport(errorReport);
                }
            }
        }
    }

    /**
     * convert to json, encrypt, then upload
     */
    private void handleActionReport(ApplicationErrorReport report) {
        // convert ApplicationErrorReport to json string
        JSONObject errorObj = new JSONObject();
        // Any JSONException drops the whole report, so neither the POST nor the statistics GET is
        // sent.
        try {
            toJson(report, errorObj);
        } catch (JSONException ignore) {
            return;
        }
        String jsonString = errorObj.toString();
        if (DEBUG) Log.d(TAG, "handleActionReport: json\n" + jsonString);
        // NO_WRAP keeps the Base64 output on one line, so the POST body is a single plain-text
        // string.
        String encrypt = Base64.encodeToString(CryptUtil.encode(this.getApplicationContext(), jsonString), Base64.NO_WRAP | Base64.NO_CLOSE);
        if (DEBUG) Log.d(TAG, "handleActionReport: encrypt\n" + encrypt);
        // Both calls only queue requests and return at once; each runs on its own, so a failed
        // POST does not stop the GET.
        request_post(encrypt);
        request_statistics(report);
    }

    private void toJson(ApplicationErrorReport report, JSONObject report_j) throws JSONException {
        StringBuilder sb = new StringBuilder();
        report.dump(new StringBuilderPrinter(sb), "");

        // machine id
        report_j.put("mid", SystemProperties.get("ro.ldsbox.product_mid"));
        // report type
        report_j.put("type", report.type);
        // package name
        report_j.put("pkg", report.packageName);
        // If the package is not installed, label, version and arch are left out and the rest of
        // the JSON is still built.
        try {
            PackageManager pm = getApplication().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(report.packageName, 0);
            // application label
            report_j.put("label", pm.getApplicationLabel(packageInfo.applicationInfo));
            // application version name
            report_j.put("version", packageInfo.versionName);
            // application architecture
            report_j.put("arch", packageInfo.applicationInfo.primaryCpuAbi);
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        // event time
        report_j.put("time", report.time);
        // whether is system application
        report_j.put("sysApp", report.systemApp);
        // stack info
        switch (report.type) {
            // Only crash and ANR reports get a nested object; every other type yields just the
            // common fields.
            case ApplicationErrorReport.TYPE_CRASH:
                JSONObject crash_j = new JSONObject();
                toJson(report.crashInfo, crash_j);
                report_j.put("crash", crash_j);
                break;
            case ApplicationErrorReport.TYPE_ANR:
                JSONObject anr_j = new JSONObject();
                toJson(report.anrInfo, anr_j);
                // ANR details go under the same "crash" key as crashes, so a reader tells them
                // apart only by "type".
                report_j.put("crash", anr_j);
                break;
            case ApplicationErrorReport.TYPE_NONE:
            case ApplicationErrorReport.TYPE_BATTERY:
            case ApplicationErrorReport.TYPE_RUNNING_SERVICE:
            default:
                break;
        }
    }

    /**
     * Copies the CrashInfo fields one to one; a null field such as a missing exceptionMessage is
     * absent from the JSON, because put with a null value removes the key.
     */
    private void toJson(ApplicationErrorReport.CrashInfo crashInfo, JSONObject crash_j) throws JSONException {
        crash_j.put("exceptionClassName", crashInfo.exceptionClassName);
        crash_j.put("exceptionMessage", crashInfo.exceptionMessage);
        crash_j.put("throwFileName", crashInfo.throwFileName);
        crash_j.put("throwClassName", crashInfo.throwClassName);
        crash_j.put("throwMethodName", crashInfo.throwMethodName);
        crash_j.put("throwLineNumber", crashInfo.throwLineNumber);
        crash_j.put("stackTrace", crashInfo.stackTrace);
    }

    /**
     * Same pattern for ANR reports, with the same handling of null fields.
     */
    private void toJson(ApplicationErrorReport.AnrInfo anrInfo, JSONObject anr_j) throws JSONException {
        // the activity name
        anr_j.put("activity", anrInfo.activity);
        // description of the operation that caused ANR
        anr_j.put("cause", anrInfo.cause);
        // additional info
        anr_j.put("info", anrInfo.info);
    }

    /**
     * Sends the encoded report as the raw request body instead of form parameters, which is why
     * getBody is overridden.
     */
    private void request_post(final String crashMessage) {
        StringRequest request = new StringRequest(Request.Method.POST, URL_POST_CRASH, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (DEBUG) Log.d(TAG, "" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "crash report error:" + error.getMessage());
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The body is Base64 text and so plain ASCII, so the declared charset and the
                // bytes from getBytes() agree.
                return "text/plain; charset=" + getParamsEncoding();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return crashMessage.getBytes();
            }
        };
        sQueue.add(request);
    }

    /**
     * Sends a GET whose query string carries device properties and the crashed package; nothing of
     * the JSON report is sent here.
     */
    private void request_statistics(final ApplicationErrorReport report) {
        StringRequest request = new StringRequest(Request.Method.GET, URL_STATISTICS, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (DEBUG) Log.d(TAG, "" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.w(TAG, "crash report error:" + error.getMessage());
            }
        }) {

            // A Volley GET has no body, so this override appends the params from getParams to the
            // base URL as a query string.
            @Override
            public String getUrl() {
                Uri uri = Uri.parse(super.getUrl());
                try {
                    Map<String, String> params = getParams();
                    // With params, the result is the base URL plus pairs such as
                    // type=mgame_app&action=mgame_app_crash; appendQueryParameter encodes each key
                    // and value.
                    if (params != null && params.size() > 0) {
                        Uri.Builder builder = uri.buildUpon();
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            builder.appendQueryParameter(param.getKey(), param.getValue());
                        }
                        return builder.toString();
                    }
                } catch (Exception ignore) {
                }
                // Reached only when getParams returns nothing or throws; the bare URL is then
                // requested, and only this path is logged.
                if (DEBUG) Log.d(TAG, "getUrl: " + uri);
                return uri.toString();
            }

            @Override
            public Cache.Entry getCacheEntry() {
                // Passes through to the default; the request is set not to cache anyway.
                return super.getCacheEntry();
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                ArrayMap<String, String> map = new ArrayMap<>(16);
                map.put("type", "mgame_app");
                map.put("action", "mgame_app_crash");
                // Joins two properties with a double underscore, e.g. pid 12 and subpid 3 give
                // "12__3".
                map.put("channel", String.format("%s__%s", SystemProperties.get("ro.ldsbox.product_pid"), SystemProperties.get("ro.ldsbox.product_subpid")));
                map.put("appver", SystemProperties.get("ro.ldsbox.product_appver"));
                map.put("modver", SystemProperties.get("ro.ldsbox.product_appver"));
                map.put("mid", SystemProperties.get("ro.ldsbox.product_mid"));
                map.put("from", SystemProperties.get("ro.ldsbox.product_from"));
                map.put("mid2", "");
                map.put("osbit", SystemProperties.get("android.host_OS_bit"));
                map.put("memory", SystemProperties.get("android.host_OS_memory_size"));
                // ex1 and ex2 are added only for a report with a package name; ex2 is left out
                // when that package cannot be found.
                if (report.packageName != null) {
                    map.put("ex1", report.packageName);
                    PackageManager pm = getPackageManager();
                    try {
                        map.put("ex2", String.valueOf(pm.getApplicationLabel(pm.getPackageInfo(report.packageName, 0).applicationInfo)));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                return map;
            }
        };
        // do not cache
        request.setShouldCache(false);
        sQueue.add(request);
    }

}
