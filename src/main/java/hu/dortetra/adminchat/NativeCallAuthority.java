/*
 * Ties private call controls to the signed-in login and the live session cookie, and wraps a
 * CallActionAuthority registry stored in device-protected storage. The owner record keeps only
 * SHA-256 hex digests of the lowercased login and of the session cookie. owner() yields a value
 * only while the stored cookie digest still matches the live one, so a new session makes the
 * binding disappear without any write. registry() builds a fresh CallActionAuthority over
 * actions.json on each call, and its clock reports wall time, the current owner and a boot
 * identifier. The static leg and capability helpers go through that registry and turn any
 * exception into "", false or null.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class NativeCallAuthority {
    /**
     * Intent extra key for the leg id stamped by bindPrivateIntent.
     */
    static final String LEG = "adminchat_private_call_leg_v148";
    /**
     * Intent extra key for the token that authorizeForward attaches and consume reads back.
     */
    static final String CAPABILITY = "adminchat_private_action_cap_v148";
    /**
     * Created once per process and used as the boot identifier when the boot count cannot be read,
     * so that identifier changes on every process restart.
     */
    private static final String PROCESS_BOOT_FALLBACK = UUID.randomUUID().toString();

    private NativeCallAuthority() {
    }

    /**
     * Any kind other than "group", including null, falls into the private scope.
     */
    static CallActionAuthority.Scope scope(String kind, int callId, int conversationId) {
        return new CallActionAuthority.Scope("group".equals(kind) ? "group" : "private", callId, conversationId);
    }

    private static final String DIRECTORY = "call-authority-v148";

    /**
     * Device-protected storage can be read before the user first unlocks the device, so call state
     * is reachable in direct boot.
     */
    private static File directory(Context app) {
        return new File(app.getApplicationContext()
                .createDeviceProtectedStorageContext()
                .getFilesDir(), DIRECTORY);
    }

    private static NativeAuthorityFile ownerFile(Context app) {
        return new NativeAuthorityFile(new File(directory(app), "owner.json"));
    }

    /**
     * Returns exactly the session cookie as "NAME=value", or "" when it is missing, has an empty
     * value, or a lookup fails. For example "a=1; MMX_DBCHAT_SESSID=x; MMX_DBCHAT_SESSID=x" yields
     * "MMX_DBCHAT_SESSID=x", while values x and y yield "".
     */
    static String sessionCookie() {
        try {
            String raw = CookieManager.getInstance().getCookie(MainActivity.CHAT_ORIGIN);
            if (raw == null) return "";
            String result = "";
            for (String part : raw.split(";")) {
                int equals = part.indexOf('=');
                // Skips fragments with no '=' and fragments whose name is empty ('=' at index 0).
                if (equals <= 0) continue;
                if (part.substring(0, equals).trim().equals("MMX_DBCHAT_SESSID")) {
                    String value = part.substring(equals + 1).trim();
                    if (value.isEmpty()) return "";
                    String canonical = "MMX_DBCHAT_SESSID=" + value;
                    // Conflicting session cookies yield no session at all.
                    if (!result.isEmpty() && !result.equals(canonical)) return "";
                    result = canonical;
                }
            }
            return result;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the digest of the canonical cookie, so the owner file never holds the raw cookie.
     * Returns "" when there is no session.
     */
    private static String credentials() {
        String cookie = sessionCookie();
        if (cookie.isEmpty()) return "";
        return reference(cookie);
    }

    /**
     * Returns the whole cookie header of the chat page, trimmed. sessionCookie, by contrast,
     * isolates the one session cookie.
     */
    static String requestCookie() {
        try {
            String raw = CookieManager.getInstance().getCookie(MainActivity.CHAT_ORIGIN);
            return raw == null ? "" : raw.trim();
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * A value is returned only when the file is not blocked, the stored owner is a 64-character
     * digest (32 SHA-256 bytes as hex), and the live credentials equal the stored ones. A missing
     * file, bad JSON or a changed cookie all give "".
     */
    static String owner(Context app) {
        try {
            NativeAuthorityFile storage = ownerFile(app);
            if (storage.blocked()) return "";
            JSONObject value = new JSONObject(storage.read());
            String owner = value.optString("owner", "");
            String credentials = credentials();
            if (owner.length() == 64
                    && credentials.length() == 64
                    && value.optString("credentials", "").equals(credentials)) {
                // This builds the same "loginDigest:cookieDigest" string that bindOwner compares
                // against as provisionalOwner.
                return owner + ":" + value.optString("credentials", "");
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Normalizes the login the same way bindOwner does. The trailing ':' makes the match cover the
     * whole first field, and an empty owner never matches.
     */
    static boolean belongsTo(String owner, String login) {
        String current = login == null ? "" : login.trim().toLowerCase(Locale.ROOT);
        return !current.isEmpty() && current.length() <= 256 && owner.startsWith(reference(current) + ":");
    }

    /**
     * Binds a login to the current session. A login that is blank, longer than 256 characters, or
     * lacks a session fails. Rebinding the same pair keeps the existing actions. A new pair
     * replaces the record, wipes the actions, and is confirmed by reading it back through owner().
     */
    static boolean bindOwner(Context app, String value) {
        String login = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (login.isEmpty() || login.length() > 256) return false;
        String loginReference = reference(login);
        String credentials = credentials();
        if (credentials.isEmpty()) return false;
        String provisionalOwner = loginReference + ":" + credentials;
        // For an unchanged binding, clear() runs only when the actions file reports itself
        // blocked.
        if (provisionalOwner.equals(owner(app))) {
            return !new NativeAuthorityFile(new File(directory(app), "actions.json")).blocked()
                    || registry(app).clear();
        }
        try {
            JSONObject owner = new JSONObject()
                    .put("owner", loginReference)
                    .put("credentials", credentials);
            // A failed write returns before the registry is cleared, so the old actions stay.
            if (!ownerFile(app).write(owner.toString())) return false;
            // Clearing drops any actions recorded under the previous owner before the new one
            // counts.
            return registry(app).clear() && !owner(app).isEmpty();
        } catch (Exception ignored) {
            ownerFile(app).failed();
            return false;
        }
    }

    /**
     * Nothing is cached here, so each helper call works through a new instance over the same
     * actions.json.
     */
    static CallActionAuthority registry(Context context) {
        Context app = context.getApplicationContext()
                .createDeviceProtectedStorageContext();
        return new CallActionAuthority(
                new NativeAuthorityFile(new File(directory(app), "actions.json")),
                new CallActionAuthority.Clock() {
                    @Override public long now() {
                        return System.currentTimeMillis();
                    }

                    @Override public String owner() {
                        // The owner is re-evaluated on every query, so a cookie change takes
                        // effect at once.
                        return NativeCallAuthority.owner(app);
                    }

                    @Override public String boot() {
                        try {
                            // The -1 default marks a missing setting; only non-negative counts
                            // produce "boot:N".
                            int boot = Settings.Global.getInt(
                                    app.getContentResolver(),
                                    Settings.Global.BOOT_COUNT,
                                    -1
                            );
                            if (boot >= 0) return "boot:" + boot;
                        } catch (Exception ignored) {}
                        return "process:" + PROCESS_BOOT_FALLBACK;
                    }
                }
        );
    }

    /**
     * Returns the leg id from openLeg, or "" if anything throws.
     */
    static String ensureLeg(
            Context context,
            String kind,
            int callId,
            int conversationId,
            boolean forceNew
    ) {
        try {
            return registry(context).openLeg(
                    scope(kind, callId, conversationId),
                    forceNew
            );
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Any failure reads as "not open", so callers deny the action.
     */
    static boolean isLeg(
            Context context,
            String kind,
            int callId,
            int conversationId,
            String leg
    ) {
        try {
            return registry(context).isLegOpen(
                    scope(kind, callId, conversationId),
                    leg
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Forwards the leg and the caller's timeout to the registry; an exception yields false.
     */
    static boolean lifetime(
            Context context,
            String kind,
            int callId,
            int conversationId,
            String leg,
            long timeoutMs
    ) {
        try {
            return registry(context).lifetime(
                    scope(kind, callId, conversationId),
                    leg,
                    timeoutMs
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Errors are swallowed, so closing an unknown or already closed leg is harmless to the caller.
     */
    static void close(
            Context context,
            String kind,
            int callId,
            int conversationId,
            String leg
    ) {
        try {
            registry(context).closeLeg(
                    scope(kind, callId, conversationId),
                    leg
            );
        } catch (Exception ignored) {}
    }

    /**
     * Writing "{}" leaves no owner field, so owner() returns "" afterwards. If that write throws,
     * the registry is not cleared.
     */
    static void clear(Context context) {
        try {
            ownerFile(context).write("{}");
            registry(context).clear();
        } catch (Exception ignored) {
            ownerFile(context).failed();
        }
    }

    /**
     * Drops the registry's actions but keeps the owner binding.
     */
    static void clearControls(Context context) {
        try {
            registry(context).clear();
        } catch (Exception ignored) {}
    }

    /**
     * Wipes the owner and actions only once the live session no longer matches the stored one. A
     * still-valid binding is untouched.
     */
    static void credentialsChanged(Context context) {
        if (owner(context).isEmpty()) {
            clear(context);
        }
    }

    /**
     * Returns lowercase SHA-256 hex, always 64 characters (byte 0x0a becomes "0a"). On failure it
     * returns "invalid", whose 7 characters fail the length checks in owner().
     */
    private static String reference(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    value.getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder text = new StringBuilder();
            for (byte part : digest) {
                text.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            }
            return text.toString();
        } catch (Exception ignored) {
            return "invalid";
        }
    }

    static void bindPrivateIntent(Intent intent, String leg, String action) {
        String boundLeg = leg == null ? "" : leg;
        intent.putExtra(LEG, boundLeg);
        // Intent identity counts in Intent.filterEquals, so PendingIntents for different legs or
        // actions stay distinct. The leg appears here only as a digest.
        intent.setIdentifier("adminchat-control:" + reference(boundLeg) + ":" + action);
    }

    /**
     * When issue returns "", the intent is left untouched and false is returned. Otherwise the
     * leg, identity and capability are stamped together.
     */
    static boolean authorizeForward(
            Context context,
            Intent intent,
            String kind,
            int callId,
            int conversationId,
            String leg,
            String action
    ) {
        try {
            String capability = registry(context).issue(
                    scope(kind, callId, conversationId),
                    leg,
                    action,
                    90_000L
            );
            if (capability.isEmpty()) return false;
            bindPrivateIntent(intent, leg, action);
            intent.putExtra(CAPABILITY, capability);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The capability extra is null when absent, and that is passed through to the registry. An
     * exception yields null.
     */
    static CallActionAuthority.Authorized consume(
            Context context,
            Intent intent,
            String kind,
            int callId,
            int conversationId,
            String action
    ) {
        try {
            return registry(context).consume(
                    intent.getStringExtra(CAPABILITY),
                    scope(kind, callId, conversationId),
                    action
            );
        } catch (Exception ignored) {
            return null;
        }
    }

    static CallActionAuthority.Authorized pending(Context context) {
        try {
            return registry(context).pending();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A null authorization is ignored.
     */
    static void complete(Context context, CallActionAuthority.Authorized authorized) {
        try {
            if (authorized != null) {
                registry(context).complete(authorized.pendingId);
            }
        } catch (Exception ignored) {}
    }

    /**
     * True only if this authorization is still the registry's pending one and its leg is still
     * open. Either check failing gives false.
     */
    static boolean current(Context context, CallActionAuthority.Authorized authorized) {
        if (authorized == null) return false;
        CallActionAuthority.Authorized activePending = pending(context);
        return activePending != null
                && activePending.pendingId.equals(authorized.pendingId)
                && isLeg(
                context,
                authorized.kind,
                authorized.callId,
                authorized.conversationId,
                authorized.leg
        );
    }
}
