/*
 * Issues and redeems single-use permissions for call actions (accept, reject, end), keeping all
 * state in one JSON document held by a Store. Each call scope gets a leg id. issue stores a
 * capability tied to that leg under the hash of a fresh token. consume removes the matching entry
 * and parks it under pending until complete receives its pending id. Every public method holds one
 * static lock and performs a read, change and write, so changes through a shared Store happen in
 * order. Stored state from a different boot or owner, or state that cannot be read, is replaced by
 * an empty document.
 */
package hu.dortetra.adminchat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONObject;

final class CallActionAuthority {
    /**
     * Longest lifetime of a capability; issue clamps timeouts to it, and timed rejects any entry
     * whose expires minus issued exceeds it.
     */
    private static final long MAX_AGE_MS = 120_000L;
    /**
     * Grace for issued times slightly in the future: an entry issued at 100000 is accepted from
     * now 90000 on.
     */
    private static final long CLOCK_SKEW_MS = 10_000L;
    /**
     * Cap on stored capabilities, checked in issue after invalid entries have been dropped.
     */
    private static final int MAX_CAPABILITIES = 128;
    /**
     * Cap on scopes holding a leg; openLeg refuses a new scope once it is reached, but replacing
     * an existing scope's leg is not counted against it.
     */
    private static final int MAX_LIVE_LEGS = 64;
    /**
     * Stored text at or above 262144 characters is discarded without parsing and treated as empty
     * state.
     */
    private static final int MAX_ENCODED_LENGTH = 256 * 1024;
    /**
     * Static, so calls from every instance are serialized, not just calls that share one Store.
     */
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Stores whose last write failed; while a store is marked, read returns empty state instead of
     * reading it. Weak keys let a discarded Store drop out of the map.
     */
    private static final WeakHashMap<Store, Boolean> FAILED = new WeakHashMap<>();

    /**
     * Supplies time in milliseconds plus boot and owner strings; stored state counts only when
     * both strings match the current ones.
     */
    interface Clock {
        long now();
        String boot();
        String owner();
    }

    /**
     * Holds the serialized state. blocked makes read ignore the stored text, and failed is called
     * after each unsuccessful write.
     */
    interface Store {
        String read();
        boolean write(String value);
        default boolean blocked() { return false; }
        default void failed() {}
    }

    static final class Scope {
        final String kind;
        final int callId;
        final int conversationId;

        Scope(String kind, int callId, int conversationId) {
            this.kind = kind;
            this.callId = callId;
            this.conversationId = conversationId;
        }

        /**
         * Only the private and group kinds with positive ids pass; every method that checks a
         * scope goes through this.
         */
        boolean valid() {
            return ("private".equals(kind) || "group".equals(kind)) && callId > 0 && conversationId > 0;
        }

        /**
         * Example: kind group, call 7, conversation 3 gives group:7:3, the key used in legs and
         * leg_expiry.
         */
        String key() {
            return kind + ':' + callId + ':' + conversationId;
        }
    }

    /**
     * Snapshot of a consumed capability handed to the caller; pendingId is the value complete
     * needs to clear it.
     */
    static final class Authorized {
        final String owner;
        final String pendingId;
        final String kind;
        final int callId;
        final int conversationId;
        final String leg;
        final String action;
        final long expiresAt;

        Authorized(String pendingId, String kind, int callId, int conversationId, String leg, String action, String owner, long expiresAt) {
            this.owner = owner;
            this.pendingId = pendingId;
            this.kind = kind;
            this.callId = callId;
            this.conversationId = conversationId;
            this.leg = leg;
            this.action = action;
            this.expiresAt = expiresAt;
        }
    }

    private final Store store;
    private final Clock clock;

    CallActionAuthority(Store store, Clock clock) {
        this.store = store;
        this.clock = clock;
    }

    private static String random() {
        // 32 random bytes encode to exactly 43 unpadded base64url characters, which is why live
        // and consume require length 43.
        byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static boolean same(String left, String right) {
        // Compares the UTF-8 bytes with MessageDigest.isEqual; a null on either side yields false
        // rather than an exception.
        return left != null && right != null && MessageDigest.isEqual(left.getBytes(StandardCharsets.UTF_8), right.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the lowercase hex of the SHA-256 of the text, 64 characters long; tokens are stored
     * only under this digest, so the caps map never holds a token itself.
     */
    private static String digest(String value) throws Exception {
        byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder encoded = new StringBuilder();
        char[] hex = "0123456789abcdef".toCharArray();
        for (byte item : bytes) {
            // High nibble, then low nibble: byte 0xAB gives indexes 10 and 11, which produce ab.
            encoded.append(hex[(item & 255) >>> 4]).append(hex[item & 15]);
        }
        return encoded.toString();
    }

    /**
     * Maps synonyms onto canonical names, decline to reject and hangup to end. Any other unknown
     * value gives an empty string, which callers treat as invalid.
     */
    static String action(String value) {
        if ("decline".equals(value)) return "reject";
        if ("hangup".equals(value)) return "end";
        return "accept".equals(value) || "reject".equals(value) || "end".equals(value) ? value : "";
    }

    /**
     * Empty state bound to the current boot and owner; the optional keys leg_expiry and pending
     * are added only when needed.
     */
    private JSONObject fresh() throws Exception {
        return new JSONObject()
                .put("version", 1)
                .put("boot", clock.boot())
                .put("owner", clock.owner())
                .put("legs", new JSONObject())
                .put("caps", new JSONObject());
    }

    private JSONObject read() throws Exception {
        // A failed or blocked store is not read at all, so operations work on empty state until a
        // write succeeds again.
        if (Boolean.TRUE.equals(FAILED.get(store)) || store.blocked()) return fresh();
        String encoded = store.read();
        JSONObject data;
        try {
            // Null or oversized text gives empty state; text that cannot be parsed reaches the
            // catch below with the same result.
            data = encoded == null || encoded.length() >= MAX_ENCODED_LENGTH ? fresh() : new JSONObject(encoded);
        } catch (Exception ignored) {
            return fresh();
        }
        // A mismatch in version, boot or owner, or a missing legs or caps object, discards the
        // whole stored document.
        return data.optInt("version", 0) != 1
                || !same(data.optString("boot", ""), clock.boot())
                || !same(data.optString("owner", ""), clock.owner())
                || data.optJSONObject("legs") == null
                || data.optJSONObject("caps") == null
                ? fresh() : data;
    }

    /**
     * Returns whether the store accepted the text; a thrown exception counts as a failure.
     */
    private boolean write(JSONObject data) {
        boolean saved;
        try {
            saved = store.write(data.toString());
        } catch (Exception ignored) {
            saved = false;
        }
        // On success the failure mark is cleared, so later reads use the store again. On failure
        // the store is marked and notified, and anything failed throws is ignored.
        if (saved) {
            FAILED.remove(store);
        } else {
            FAILED.put(store, Boolean.TRUE);
            try {
                store.failed();
            } catch (Exception ignored) {
            }
        }
        return saved;
    }

    /**
     * Drops each leg whose positive expiry lies before now, along with its leg_expiry entry, its
     * capabilities and its pending entry. A missing or zero expiry means the leg never lapses
     * here.
     */
    private void prune(JSONObject data) throws Exception {
        JSONObject legs = data.getJSONObject("legs");
        JSONObject lifetimes = data.optJSONObject("leg_expiry");
        // Keys are collected first and removed afterwards, so the key iterator is not changed
        // during the walk.
        ArrayList<String> expired = new ArrayList<>();
        Iterator<String> keys = legs.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (lifetimes != null && lifetimes.optLong(key, 0L) > 0L && lifetimes.optLong(key, 0L) < clock.now()) {
                expired.add(key);
            }
        }
        for (String key : expired) {
            String legId = legs.optString(key, "");
            legs.remove(key);
            if (lifetimes != null) lifetimes.remove(key);
            removeForLeg(data, legId);
        }
    }

    /**
     * A leg is live when the owner is set, the scope is valid, the id has the 43-character form
     * and equals the id stored for the scope, and its expiry is zero or not yet past.
     */
    private boolean live(JSONObject data, Scope scope, String legId) throws Exception {
        if (clock.owner() == null || clock.owner().isEmpty() || scope == null || !scope.valid() || legId == null || legId.length() != 43)
            return false;
        if (!same(data.getJSONObject("legs").optString(scope.key(), ""), legId)) return false;
        JSONObject lifetimes = data.optJSONObject("leg_expiry");
        long expiresAt = lifetimes == null ? 0L : lifetimes.optLong(scope.key(), 0L);
        return expiresAt == 0L || expiresAt >= clock.now();
    }

    /**
     * Example: issued 100000 with expires 220000 passes at any now from 90000 to 220000; expires
     * 230000 fails because the span exceeds 120000.
     */
    private boolean timed(JSONObject capability) {
        long now = clock.now();
        long issued = capability.optLong("issued", 0L);
        long expires = capability.optLong("expires", 0L);
        return issued > 0L
                && now >= issued - CLOCK_SKEW_MS
                && expires >= now
                && expires >= issued
                && expires - issued <= MAX_AGE_MS;
    }

    private Scope scope(JSONObject capability) {
        return new Scope(capability.optString("kind", ""), capability.optInt("id", 0), capability.optInt("cid", 0));
    }

    /**
     * Full check of a stored capability: the same owner, within its time window, its leg still
     * live for its scope, and a recognized action.
     */
    private boolean valid(JSONObject data, JSONObject capability) throws Exception {
        return capability != null
                && same(capability.optString("owner", ""), clock.owner())
                && timed(capability)
                && live(data, scope(capability), capability.optString("leg", ""))
                && !action(capability.optString("action", "")).isEmpty();
    }

    /**
     * Removes every capability tied to legId and also every other capability that no longer passes
     * valid, then clears pending if it belongs to legId.
     */
    private void removeForLeg(JSONObject data, String legId) throws Exception {
        JSONObject capabilities = data.getJSONObject("caps");
        ArrayList<String> remove = new ArrayList<>();
        Iterator<String> keys = capabilities.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject capability = capabilities.optJSONObject(key);
            if (capability == null || same(capability.optString("leg", ""), legId) || !valid(data, capability)) remove.add(key);
        }
        for (String key : remove) capabilities.remove(key);
        JSONObject pending = data.optJSONObject("pending");
        if (pending != null && same(pending.optString("leg", ""), legId)) data.remove("pending");
    }

    /**
     * Returns the leg id for the scope, reusing the stored one when it is still live and forceNew
     * is false; otherwise it installs a new random id and persists it. Returns an empty string on
     * invalid input, a full leg table or a failed write.
     */
    String openLeg(Scope scope, boolean forceNew) {
        synchronized (LOCK) {
            try {
                if (scope == null || !scope.valid() || clock.owner() == null || clock.owner().isEmpty()) return "";
                JSONObject data = read();
                prune(data);
                JSONObject legs = data.getJSONObject("legs");
                String current = legs.optString(scope.key(), "");
                if (!forceNew && live(data, scope, current)) return current;
                // Replacing an existing leg first revokes its capabilities and pending entry; only
                // a scope with no leg is subject to the cap.
                if (!current.isEmpty()) {
                    removeForLeg(data, current);
                } else if (legs.length() >= MAX_LIVE_LEGS) {
                    return "";
                }
                JSONObject lifetimes = data.optJSONObject("leg_expiry");
                // The new leg starts without an expiry, even if the replaced leg had one.
                if (lifetimes != null) lifetimes.remove(scope.key());
                String legId = random();
                legs.put(scope.key(), legId);
                // The new id is returned only once it is stored; on a failed write the caller gets
                // an empty string.
                return write(data) ? legId : "";
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    /**
     * Read-only: it does not prune, so nothing is written.
     */
    boolean isLegOpen(Scope scope, String legId) {
        synchronized (LOCK) {
            try {
                return live(read(), scope, legId);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Sets or shortens the leg's expiry to now plus timeoutMs; a timeout of zero or less removes
     * the limit by storing 0. Returns true when the stored state already satisfies the request.
     */
    boolean lifetime(Scope scope, String legId, long timeoutMs) {
        synchronized (LOCK) {
            try {
                JSONObject data = read();
                if (!live(data, scope, legId)) return false;
                JSONObject lifetimes = data.optJSONObject("leg_expiry");
                long previous = lifetimes == null ? 0L : lifetimes.optLong(scope.key(), 0L);
                long next = timeoutMs <= 0L ? 0L : clock.now() + timeoutMs;
                // An existing earlier expiry is kept: previous 5000 with next 8000 returns true
                // and changes nothing, while next 3000 would be written. When previous is 0 and
                // next is positive, the limit is added.
                if (previous == next || next > 0L && previous > 0L && previous <= next) return true;
                if (lifetimes == null) {
                    lifetimes = new JSONObject();
                    data.put("leg_expiry", lifetimes);
                }
                lifetimes.put(scope.key(), next);
                return write(data);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Removes the scope's leg only when legId matches the stored one, together with its expiry,
     * capabilities and pending entry; a failed write is not reported to the caller.
     */
    void closeLeg(Scope scope, String legId) {
        synchronized (LOCK) {
            try {
                JSONObject data = read();
                if (scope == null || !scope.valid() || legId == null || legId.isEmpty()
                        || !same(data.getJSONObject("legs").optString(scope.key(), ""), legId)) return;
                data.getJSONObject("legs").remove(scope.key());
                JSONObject lifetimes = data.optJSONObject("leg_expiry");
                if (lifetimes != null) lifetimes.remove(scope.key());
                removeForLeg(data, legId);
                write(data);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Creates a one-use token for a live leg and a recognized action and returns it, or returns an
     * empty string on any rejection or failed write.
     */
    String issue(Scope scope, String legId, String rawAction, long timeoutMs) {
        synchronized (LOCK) {
            try {
                JSONObject data = read();
                String action = action(rawAction);
                if (!live(data, scope, legId) || action.isEmpty() || timeoutMs <= 0L) return "";
                JSONObject capabilities = data.getJSONObject("caps");
                ArrayList<String> expired = new ArrayList<>();
                Iterator<String> keys = capabilities.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Entries that fail valid are swept out before the cap check, so lapsed
                    // entries do not block new ones.
                    if (!valid(data, capabilities.optJSONObject(key))) expired.add(key);
                }
                for (String key : expired) capabilities.remove(key);
                if (capabilities.length() >= MAX_CAPABILITIES) return "";
                long now = clock.now();
                String token = random();
                // The lifetime is clamped: a timeoutMs of 300000 yields expires equal to now plus
                // 120000.
                JSONObject capability = new JSONObject()
                        .put("kind", scope.kind)
                        .put("id", scope.callId)
                        .put("cid", scope.conversationId)
                        .put("leg", legId)
                        .put("action", action)
                        .put("owner", clock.owner())
                        .put("issued", now)
                        .put("expires", now + Math.min(timeoutMs, MAX_AGE_MS));
                // The entry is stored under the token's digest; the raw token goes only to the
                // caller.
                capabilities.put(digest(token), capability);
                return write(data) ? token : "";
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    private Authorized authorized(JSONObject capability) {
        return new Authorized(
                capability.optString("pending_id", ""),
                capability.optString("kind", ""),
                capability.optInt("id", 0),
                capability.optInt("cid", 0),
                capability.optString("leg", ""),
                capability.optString("action", ""),
                capability.optString("owner", ""),
                capability.optLong("expires", 0L));
    }

    /**
     * Redeems a token once. It must hash to a stored capability that still passes valid and whose
     * scope key and action equal the requested ones. The entry moves from caps to pending with a
     * fresh pending id and replaces any earlier pending entry.
     */
    Authorized consume(String token, Scope scope, String rawAction) {
        synchronized (LOCK) {
            try {
                if (token == null || token.length() != 43 || scope == null || !scope.valid()) return null;
                JSONObject data = read();
                JSONObject capabilities = data.getJSONObject("caps");
                String key = digest(token);
                JSONObject capability = capabilities.optJSONObject(key);
                // rawAction is normalized first, so hangup matches a capability issued for end.
                if (!valid(data, capability)
                        || !scope.key().equals(scope(capability).key())
                        || !action(rawAction).equals(capability.optString("action", ""))) return null;
                // The entry is removed before the write, so once that write is saved a second
                // consume of the same token finds nothing.
                capabilities.remove(key);
                capability.put("pending_id", random());
                data.put("pending", capability);
                // Returns null when the write fails.
                return write(data) ? authorized(capability) : null;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Returns the parked action while its capability still passes valid and carries a 43-character
     * pending id, otherwise null; nothing is removed here.
     */
    Authorized pending() {
        synchronized (LOCK) {
            try {
                JSONObject data = read();
                JSONObject capability = data.optJSONObject("pending");
                return valid(data, capability) && capability.optString("pending_id", "").length() == 43
                        ? authorized(capability) : null;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * Clears pending only when pendingId matches the stored one, so a stale id cannot remove a
     * newer pending action.
     */
    void complete(String pendingId) {
        synchronized (LOCK) {
            try {
                JSONObject data = read();
                JSONObject pending = data.optJSONObject("pending");
                if (pending != null && same(pending.optString("pending_id", ""), pendingId)) {
                    data.remove("pending");
                    write(data);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Overwrites the store with empty state for the current boot and owner, and reports whether
     * the write succeeded.
     */
    boolean clear() {
        synchronized (LOCK) {
            try {
                return write(fresh());
            } catch (Exception ignored) {
                return false;
            }
        }
    }
}
