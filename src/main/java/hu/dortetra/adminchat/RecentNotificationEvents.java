/*
 * Tracks recently seen notification events as key-to-timestamp entries in SharedPreferences,
 * reporting duplicates and pruning old or surplus entries. seen reads all entries, checks the
 * requested key, and asks obsolete which other keys to drop. Both use the same validity window:
 * newer than now minus expiryMs and at most ten seconds ahead of now.
 */
package hu.dortetra.adminchat;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RecentNotificationEvents {
    private RecentNotificationEvents() {}

    static List<String> obsolete(
            Map<String, ?> values,
            long now,
            long expiryMs,
            int maximumEntries,
            String keepKey) {
        List<Map.Entry<String, ?>> recent = new ArrayList<>();
        List<String> obsolete = new ArrayList<>();
        for (Map.Entry<String, ?> item : values.entrySet()) {
            // The key being recorded is judged by seen, so here it is neither expired nor counted.
            if (item.getKey().equals(keepKey)) continue;
            Object value = item.getValue();
            // Non-Long values, timestamps at or before now minus expiryMs, and ones more than ten
            // seconds ahead of now are all removed.
            if (!(value instanceof Long) || ((Long) value) <= now - expiryMs || ((Long) value) > now + 10_000L) obsolete.add(item.getKey());
            else recent.add(item);
        }
        recent.sort(Comparator.comparingLong(item -> (Long) item.getValue()));
        // One slot is held back for the key about to be written; e.g. maximumEntries 3, a keepKey
        // and 4 recent entries remove the 2 oldest.
        int reservedSlots = keepKey == null ? 0 : 1;
        for (int index = 0; index < recent.size() + reservedSlots - maximumEntries; index++) obsolete.add(recent.get(index).getKey());
        return obsolete;
    }

    /**
     * Synchronized so concurrent callers cannot interleave this read, check and write of the
     * preferences.
     */
    static synchronized boolean seen(
            SharedPreferences preferences,
            String key,
            long expiryMs,
            int maximumEntries,
            boolean record) {
        long now = System.currentTimeMillis();
        Map<String, ?> values = preferences.getAll();
        Object previous = values.get(key);
        boolean duplicate = previous instanceof Long
            && (Long) previous > now - expiryMs
            && (Long) previous <= now + 10_000L;
        List<String> obsolete = obsolete(values, now, expiryMs, maximumEntries, record ? key : null);
        // Writes only when something changes; a duplicate keeps its first timestamp, so repeats do
        // not extend its window.
        if (!obsolete.isEmpty() || (record && !duplicate)) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String item : obsolete) editor.remove(item);
            if (record && !duplicate) editor.putLong(key, now);
            editor.apply();
        }
        return duplicate;
    }
}
