/*
 * Keeps a rolling log of call events as a JSON array in private shared preferences, and returns it
 * together with build info for diagnostics. record appends one entry and keeps only the newest 32,
 * while snapshot wraps the stored events with the app and SDK versions. Both methods are static
 * synchronized, so within the process the read-modify-write in record never interleaves with
 * another record or snapshot.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.os.Build;

final class AdminChatCallDiagnostics {
    private static final String PREFERENCES = "adminchat_call_diagnostics_v1";
    private static final String EVENTS = "events";

    private static org.json.JSONArray events(Context context) {
        try {
            // A missing key yields "[]". Unparsable stored JSON falls back to an empty array, so a
            // corrupt log is replaced on the next record.
            return new org.json.JSONArray(context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(EVENTS, "[]"));
        } catch (Exception error) {
            return new org.json.JSONArray();
        }
    }

    static synchronized void record(Context context, String event, long generation, String phase, Throwable error) {
        if (context == null) return;
        try {
            org.json.JSONArray old = events(context);
            org.json.JSONArray next = new org.json.JSONArray();
            // Copies at most the last 31 old entries, so with the new item the log holds at most
            // 32. For example, with 40 stored entries copying starts at index 9.
            for (int i = Math.max(0, old.length() - 31); i < old.length(); i++) next.put(old.get(i));
            org.json.JSONObject item = new org.json.JSONObject();
            item.put("event", event);
            item.put("generation", generation);
            item.put("phase", phase);
            item.put("elapsed_ms", android.os.SystemClock.elapsedRealtime());
            item.put("app_version", 191);
            if (error != null) item.put("failure_class", error.getClass().getSimpleName());
            next.put(item);
            context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(EVENTS, next.toString()).apply();
        } catch (Exception ignored) {}
    }

    static synchronized String snapshot(Context context) {
        try {
            org.json.JSONObject result = new org.json.JSONObject();
            result.put("app_version", 191);
            result.put("sdk", Build.VERSION.SDK_INT);
            result.put("events", context == null ? new org.json.JSONArray() : events(context));
            return result.toString();
        } catch (Exception error) {
            return "{}";
        }
    }
}
