/*
 * Bridges call events from a page, delivered as JSON, to Android Telecom self-managed connections,
 * keeping one Entry per call in a table keyed by kind, call id and conversation id. Public entry
 * points parse input on the calling thread and then post the work to the main looper, where
 * entries are created, updated and finished. Each Entry carries a unique generation, and deferred
 * work checks get(key, generation) so it never acts on a newer entry stored under the same key. A
 * call is first requested from TelecomManager; if registration, permission or the request fails,
 * it switches to fallback audio and shows incoming UI without Telecom. Finishing a call closes its
 * authority leg, clears notifications, disconnects any connection and refreshes the foreground
 * service.
 */
package hu.dortetra.adminchat;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class AdminChatTelecom {
    static final String CALL_ID = "adminchat_call_id";
    /**
     * Each page start bumps this counter; entry() lets a different session replace an entry's
     * current one only when that entry adopted its session under an older counter value.
     */
    static synchronized void pageStarted() {
        pageGeneration += 1;
    }

    static final String CALL_KEY = "adminchat_call_key";
    static final String GENERATION = "adminchat_call_generation";
    /**
     * Deadline, in milliseconds, for a call in the connecting phase; it is scheduled with cause
     * ERROR after answering or when an update moves the call to connecting.
     */
    static final long ANSWER_TIMEOUT_MS = 90_000L;
    private static final String PHONE_ACCOUNT = "chatelek-voip-v146";
    /**
     * All entry mutations posted by this class run on this main-looper handler, including
     * scheduling and removing expiry runnables.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Guarded by the class lock; insertion order lets entry() evict the oldest ended call first.
     */
    private static final LinkedHashMap<String, Entry> CALLS = new LinkedHashMap<>();
    /**
     * Only advanced in the Entry constructor, which runs inside synchronized entry(), so the first
     * generation is 1 and 0 can mean "no entry" in mayDispatch.
     */
    private static long nextGeneration;
    private static long pageGeneration;
    /**
     * Built lazily on the first register() call; accountRegistered stays false after any failed
     * attempt, so the next call tries again.
     */
    private static PhoneAccountHandle account;
    private static boolean accountRegistered;

    /**
     * A null entry is recorded with generation 0 and an empty phase.
     */
    private static void trace(Context c, String event, Entry e, Throwable t) {
        AdminChatCallDiagnostics.record(c, event, e == null ? 0 : e.generation, e == null ? "" : e.state.phase, t);
    }

    private AdminChatTelecom() {
    }

    interface IncomingUi { void show(boolean viaTelecom); }

    /**
     * Volatile fields are read from other threads by status(), mayDispatch() and the audio
     * queries; the plain fields are written from the main-thread paths in this class.
     */
    static final class Entry {
        final SystemCallState state;
        final String key;
        final long generation;
        final String kind;
        final Uri contactAddress;
        /**
         * Session ids this entry has replaced; entry() drops updates carrying them and status()
         * reports them as stale.
         */
        final Set<String> retiredSessions = new HashSet<>();
        /**
         * Value of pageGeneration when the current sessionId was adopted.
         */
        volatile long tokenPage;
        volatile String sessionId;
        volatile boolean video;
        volatile boolean requested;
        volatile boolean added;
        volatile boolean fallbackAudio;
        volatile boolean denied;
        volatile boolean foregroundEligible;
        String authorityLeg = "";
        String authorityOwner = "";
        boolean receivedInvite;
        boolean systemAskedForUi;
        Runnable expiry;
        /**
         * elapsedRealtime deadline of the pending expiry, or 0 when none is scheduled.
         */
        long timeoutElapsed;
        IncomingUi incomingUi;
        volatile ChatelekConnection connection;

        /**
         * The key has the form kind:callId:conversationId, for example private:12:7 for call 12 in
         * conversation 7.
         */
        Entry(SystemCallState s, String kind, String sid, Uri contactAddress) {
            state = s; this.kind = kind; sessionId = sid; this.contactAddress = contactAddress;
            tokenPage = AdminChatTelecom.pageGeneration;
            key = AdminChatTelecom.key(kind, s.callId, s.conversationId);
            generation = ++AdminChatTelecom.nextGeneration;
        }
    }

    private static void post(Runnable action) { MAIN.post(BridgeOperation.guard(action)); }

    /**
     * Also resets timeoutElapsed to 0, so a later expireAfter always schedules.
     */
    private static void cancelExpiry(Entry entry) {
        if (entry.expiry != null) MAIN.removeCallbacks(entry.expiry);
        entry.expiry = null;
        entry.timeoutElapsed = 0;
    }

    // Only moves an existing deadline earlier; a later deadline is ignored.
    private static void expireAfter(Context c, Entry entry, long delay, int cause) {
        // A negative delay is clamped to 0. Example: with an expiry due at now+50s, a 90s request
        // returns early while a 10s request replaces it; callers that need a later deadline call
        // cancelExpiry first. The runnable rechecks identity and activity, so a replaced or
        // already active call is not finished.
        long now = SystemClock.elapsedRealtime();
        long deadline = now + Math.max(0L, delay);
        if (entry.expiry != null && entry.timeoutElapsed <= deadline) return;
        cancelExpiry(entry);
        entry.timeoutElapsed = deadline;
        entry.expiry = () -> { if (get(entry.key, entry.generation) == entry && !entry.state.active()) finish(c, entry, cause); };
        MAIN.postDelayed(entry.expiry, Math.max(0L, deadline - now));
    }

    /**
     * Snapshots the table under the lock, then ends each entry that is still current on the main
     * thread with cause LOCAL; finish itself skips entries that have already ended.
     */
    static void revokeAuth(Context c) {
        Entry[] snapshot; synchronized (AdminChatTelecom.class) { snapshot = CALLS.values().toArray(new Entry[0]); }
        Context app = c.getApplicationContext();
        MAIN.post(() -> { for (Entry e : snapshot) if (get(e.key, e.generation) == e) finish(app, e, DisconnectCause.LOCAL); });
    }

    /**
     * Video capabilities are advertised only when the device reports a camera. From API 33 the
     * account must also appear among the app's own self-managed accounts; otherwise it counts as
     * not registered.
     */
    static synchronized boolean register(Context c) {
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            if (tm == null) { trace(c, "telecom_unavailable", null, null); return false; }
            if (account == null) account = new PhoneAccountHandle(new ComponentName(c, AdminChatConnectionService.class), PHONE_ACCOUNT);
            if (accountRegistered) return true;
            boolean camera = c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            int capabilities = PhoneAccount.CAPABILITY_SELF_MANAGED | (camera ? PhoneAccount.CAPABILITY_VIDEO_CALLING | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING : 0);
            tm.registerPhoneAccount(PhoneAccount.builder(account, "Chatelek").setCapabilities(capabilities).setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_SIP)).build());
            if (Build.VERSION.SDK_INT >= 33 && !tm.getOwnSelfManagedPhoneAccounts().contains(account)) { trace(c, "account_unavailable_after_registration", null, null); return false; }
            accountRegistered = true; trace(c, "account_registered", null, null); return true;
        } catch (Exception e) { trace(c, "account_registration_failed", null, e); return false; }
    }

    /**
     * Null or malformed JSON and a call id of 0 or below are ignored without error.
     * conversation_id falls back to conv_id and then 0.
     */
    static void update(Context c, String json) {
        if (c == null) return;
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            int callId = o.optInt("call_id", 0);
            int conversationId = o.optInt("conversation_id", o.optInt("conv_id", 0));
            String peer = o.optString("peer_name", o.optString("display_name", "Chatelek"));
            String direction = o.optString("direction", "incoming");
            String phase = o.optString("state", "");
            String kind = callKind(o);
            String session = o.optString("local_session_id", "");
            boolean restartable = o.optInt("local_session_restart", 0) == 1;
            if (callId <= 0) return;
            Context app = c.getApplicationContext();
            // Video is only honored for private calls whose media field is "video".
            boolean video = "private".equals(kind) && "video".equals(o.optString("media"));
            // Reads the caller leg for outgoing calls and the callee leg otherwise.
            String authorityLeg = o.optString("outgoing".equals(direction) ? "caller" : "callee");
            // Only parsed values are captured, so the JSON object is not shared with the main
            // thread.
            post(() -> updateOnMain(app, callId, conversationId, peer, direction, phase, kind, session, restartable, video, authorityLeg));
        } catch (Exception ignored) {}
    }

    /**
     * The call ends with REMOTE only when the sessions match or either side has no session, so an
     * end for an older session leaves a restarted call running.
     */
    static void end(Context c, String json) {
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            int callId = o.optInt("call_id", 0);
            int conversationId = o.optInt("conversation_id", o.optInt("conv_id", 0));
            String kind = callKind(o);
            String session = o.optString("local_session_id", "");
            if (callId <= 0) return;
            post(() -> {
                Entry e = get(callId, conversationId, kind);
                if (e != null && (session.isEmpty() || e.sessionId.isEmpty() || session.equals(e.sessionId))) finish(c.getApplicationContext(), e, DisconnectCause.REMOTE);
            });
        } catch (Exception ignored) {}
    }

    /**
     * Returns false only for a non-positive call id or when no owner is known. It returns true
     * without acting when the invite names an authority that does not belong to the current owner,
     * so the invite is consumed.
     */
    static boolean incoming(Context c, int callId, int conversationId, String peer, String kind, long windowMs, boolean video, String authority, IncomingUi ui) {
        String expectedOwner = NativeCallAuthority.owner(c);
        if (callId <= 0 || expectedOwner.isEmpty()) return false;
        if (authority != null && !authority.trim().isEmpty() && !NativeCallAuthority.belongsTo(expectedOwner, authority)) return true;
        Context app = c.getApplicationContext();
        post(() -> {
            // The owner is checked again because it may change before the posted work runs.
            if (!expectedOwner.equals(NativeCallAuthority.owner(app))) return;
            Entry e = entry(app, callId, conversationId, peer, "incoming", kind, "", false, authority);
            // An invite is handled once per entry and is ignored once the call has reached an
            // answered or outgoing phase.
            if (e == null || e.state.terminal || e.foregroundEligible || e.receivedInvite) return;
            e.receivedInvite = true;
            e.incomingUi = ui;
            e.video |= video;
            e.state.update(peer, "ringing", SystemClock.elapsedRealtime());
            // The invite window becomes a MISSED deadline, and it can only pull an existing
            // deadline earlier.
            expireAfter(app, e, windowMs, DisconnectCause.MISSED);
            // The system may have asked for UI before the invite arrived; otherwise the call goes
            // to fallback UI or to a Telecom request.
            if (e.systemAskedForUi) showIncoming(e);
            else if (e.fallbackAudio) useCallFallback(e);
            else request(app, e);
        });
        return true;
    }

    static void control(Context c, int callId, int conversationId, String kind, String action) {
        if (c == null || callId <= 0) return;
        Context app = c.getApplicationContext();
        post(() -> {
            Entry e = get(callId, conversationId, kind);
            if (e == null) return;
            // Silencing a ringing incoming call that was never answered ends it as REMOTE. Any
            // other silence only stops ringing, clears notifications and resyncs the connection.
            if (SystemCallState.isSilenceControl(action)) {
                if (e.state.direction.equals("incoming") && !e.foregroundEligible
                        && e.state.phase.equals("ringing")) {
                    finish(app, e, DisconnectCause.REMOTE);
                    return;
                }
                e.state.silenceRinging();
                clearIncomingUi(app, e);
                apply(e);
                return;
            }
            // Only these terminal words end the call; any other action is ignored.
            if (action.equals("ended") || action.equals("end") || action.equals("hangup")
                    || action.equals("reject") || action.equals("rejected") || action.equals("decline")
                    || action.equals("declined") || action.equals("cancel") || action.equals("timeout")
                    || action.equals("missed")) finish(app, e, DisconnectCause.REMOTE);
        });
    }

    /**
     * Runs on the main thread. An update is dropped for stale sessions, ended calls, or when
     * state.update returns false, except for a video upgrade that arrives within the same phase.
     */
    private static void updateOnMain(Context c, int callId, int conversationId, String peer, String direction, String phase, String kind, String session, boolean restartable, boolean video, String authorityLeg) {
        Entry e = entry(c, callId, conversationId, peer, direction, kind, session, restartable, authorityLeg);
        if (e == null || e.state.terminal) return;
        boolean videoUpgrade = video && !e.video;
        if ("ended".equals(phase)) { finish(c, e, DisconnectCause.REMOTE); return; }
        String previousPhase = e.state.phase;
        if (!e.state.update(peer, phase, SystemClock.elapsedRealtime())
                && !(videoUpgrade && phase.equals(previousPhase))) return;
        e.video |= video;
        // Recomputed on each accepted update, so moving back to ringing clears eligibility for the
        // foreground service.
        e.foregroundEligible = phase.equals("active") || phase.equals("connecting") || phase.equals("dialing");
        // Deadlines change only on a phase change: ringing gets 50 seconds with MISSED, connecting
        // gets ANSWER_TIMEOUT_MS with ERROR, and other phases have none.
        if (!previousPhase.equals(phase)) {
            cancelExpiry(e);
            if ("ringing".equals(phase)) expireAfter(c, e, 50_000, DisconnectCause.MISSED);
            if ("connecting".equals(phase)) expireAfter(c, e, ANSWER_TIMEOUT_MS, DisconnectCause.ERROR);
            if (e.foregroundEligible) NativeCallAuthority.lifetime(c, kind, callId, conversationId, e.authorityLeg, 0);
        }
        if (!e.requested && !e.fallbackAudio) request(c, e);
        apply(e); MainActivity.syncSystemCallAudio(); refreshForeground(c);
    }
    private static String key(String kind, int id, int conversation) { return kind + ':' + id + ':' + conversation; }
    /**
     * A call counts as a group call when call_kind is "group" or group_call_id is positive;
     * everything else is private.
     */
    static String callKind(JSONObject o) { return "group".equals(o.optString("call_kind", "")) || o.optInt("group_call_id", 0) > 0 ? "group" : "private"; }

    /**
     * Returns null when the update's session must be dropped, and otherwise finds or creates the
     * entry for the key.
     */
    private static synchronized Entry entry(Context c, int id, int conversation, String peer, String dir, String kind, String session, boolean restartable, String authorityLeg) {
        String k = key(kind, id, conversation);
        Entry e = CALLS.get(k);
        // An ended group call may be restarted under a new local session.
        if (e != null && e.state.terminal && kind.equals("group") && restartable && !session.isEmpty() && !session.equals(e.sessionId)) e = null;
        if (e == null) {
            String owner = NativeCallAuthority.owner(c);
            // A contact address is looked up only for private calls whose authority leg belongs to
            // the current owner.
            Uri address = "private".equals(kind) && NativeCallAuthority.belongsTo(owner, authorityLeg) ? BluetoothCallContacts.address(c, owner, conversation) : null;
            e = new Entry(new SystemCallState(id, conversation, peer, dir), kind, session, address);
            // The stored leg comes from ensureLeg; the authorityLeg argument only affects the
            // address lookup above.
            e.authorityLeg = NativeCallAuthority.ensureLeg(c, kind, id, conversation, false);
            e.authorityOwner = owner;
            CALLS.put(k, e);
            // Evict the oldest ended call once the table grows too large.
            if (CALLS.size() > 256) {
                String removeKey = null;
                // If no entry has ended, nothing is evicted and the table stays above 256.
                for (Map.Entry<String, Entry> old : CALLS.entrySet()) if (old.getValue().state.terminal) { removeKey = old.getKey(); break; }
                if (removeKey != null) CALLS.remove(removeKey);
            }
        }
        // A different session may only replace the current one after a newer page has started.
        if (!session.isEmpty()) {
            if (e.retiredSessions.contains(session)) return null;
            if (e.sessionId.isEmpty()) {
                e.sessionId = session;
                e.tokenPage = pageGeneration;
            } else if (!e.sessionId.equals(session)) {
                // Example: the entry adopted session A at page 3; session B is refused while
                // pageGeneration is 3, and after pageStarted moves it to 4, B replaces A and A is
                // retired.
                if (e.state.terminal || e.tokenPage >= pageGeneration) return null;
                e.retiredSessions.add(e.sessionId);
                e.sessionId = session;
                e.tokenPage = pageGeneration;
            }
        }
        return e;
    }

    static synchronized Entry get(int id, int conversation, String kind) { return CALLS.get(key(kind, id, conversation)); }

    /**
     * Prefers a private entry that has not ended; otherwise it returns the group lookup, which may
     * be null even when an ended private entry exists.
     */
    static synchronized Entry get(int id, int conversation) {
        Entry privateEntry = get(id, conversation, "private");
        return privateEntry != null && !privateEntry.state.terminal ? privateEntry : get(id, conversation, "group");
    }

    /**
     * Deferred runnables use this to confirm the entry they captured is still the one stored under
     * its key.
     */
    static synchronized Entry get(String key, long generation) {
        Entry e = CALLS.get(key);
        return e != null && e.generation == generation ? e : null;
    }

    /**
     * With no entry, dispatch is allowed only when generation is 0. An ended call refuses
     * dispatch. A positive generation must match exactly; otherwise sessions must match, or either
     * side must have none.
     */
    static boolean mayDispatch(int id, int conversation, String kind, long generation, String sessionId) {
        Entry e = get(id, conversation, kind);
        if (e == null) return generation == 0;
        if (e.state.terminal) return false;
        if (generation > 0) return generation == e.generation;
        return sessionId == null || sessionId.isEmpty() || e.sessionId.isEmpty() || sessionId.equals(e.sessionId);
    }

    /**
     * Returns the entry's session only for an exact generation match, and the fallback otherwise.
     */
    static String dispatchSession(int id, int conversation, String kind, long generation, String fallback) {
        Entry e = get(id, conversation, kind);
        return e == null || generation <= 0 || e.generation != generation ? fallback : e.sessionId;
    }

    /**
     * Reports state, phase and ready as JSON; an unknown call gives pending with an empty phase,
     * and bad JSON gives invalid.
     */
    static synchronized String status(String json) {
        try {
            JSONObject o = new JSONObject(json == null ? "{}" : json);
            Entry e = get(o.optInt("call_id", 0), o.optInt("conversation_id", o.optInt("conv_id", 0)), callKind(o));
            String status = "pending";
            String phase = "";
            String token = o.optString("local_session_id", "");
            if (e != null) {
                // Phase and terminal are read together under the state's lock so they are
                // consistent with each other.
                boolean terminal; synchronized (e.state) { phase = e.state.phase; terminal = e.state.terminal; }
                if (!token.isEmpty() && !e.sessionId.isEmpty() && !token.equals(e.sessionId)) {
                    // A retired token is stale. An unretired token may still take over after an
                    // ended group call or a newer page, so it is pending; otherwise it is stale.
                    status = e.retiredSessions.contains(token) ? "stale" : (terminal && e.kind.equals("group")) || e.tokenPage < pageGeneration ? "pending" : "stale";
                } else {
                    // Precedence: denied, ended, ready once the connection is created and added,
                    // fallback while connecting or active, and pending otherwise.
                    status = e.denied ? "denied" : terminal ? "ended" : e.added && e.connection != null ? "ready"
                            : e.fallbackAudio && (phase.equals("connecting") || phase.equals("active")) ? "fallback" : "pending";
                }
            }
            JSONObject result = new JSONObject();
            result.put("state", status);
            result.put("phase", phase);
            result.put("ready", status.equals("ready"));
            return result.toString();
        } catch (Exception ignored) {
            return "{\"state\":\"invalid\",\"ready\":false}";
        }
    }
    /**
     * Builds a SIP URI from the peer name; it is the dial address for outgoing calls and the
     * default displayed address.
     */
    static Uri address(SystemCallState s) { return Uri.fromParts(PhoneAccount.SCHEME_SIP, s.peerName + "@voip.example", null); }

    private static Uri presentedAddress(Context c, Entry e) {
        // The contact address is shown only while the owner that looked it up is still current.
        if (e.contactAddress != null && e.authorityOwner.equals(NativeCallAuthority.owner(c))) return e.contactAddress;
        return address(e.state);
    }

    /**
     * Does nothing once a request is made or the call has ended. A registration failure or
     * exception switches to fallback; a permission refusal marks the call denied instead.
     */
    private static void request(Context c, Entry e) {
        if (e.requested || e.state.terminal) return;
        if (!register(c)) { useCallFallback(e); return; }
        e.fallbackAudio = false;
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            boolean incoming = "incoming".equals(e.state.direction);
            boolean allowed = incoming ? tm.isIncomingCallPermitted(account) : tm.isOutgoingCallPermitted(account);
            if (!allowed) { trace(c, incoming ? "incoming_denied" : "outgoing_denied", e, null); denied(c, e); return; }
            // Set before calling Telecom; useCallFallback clears it again if the call throws.
            e.requested = true;
            Bundle attached = new Bundle();
            attached.putInt(CALL_ID, e.state.callId);
            // Key and generation let requestEntry find this exact entry when the connection
            // service calls back.
            attached.putString(CALL_KEY, e.key);
            attached.putLong(GENERATION, e.generation);
            if (incoming) {
                trace(c, "incoming_requested", e, null);
                attached.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, presentedAddress(c, e));
                if (e.video) attached.putInt(TelecomManager.EXTRA_INCOMING_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
                tm.addNewIncomingCall(account, attached);
            } else {
                trace(c, "outgoing_requested", e, null);
                Bundle extras = new Bundle();
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
                if (e.video) extras.putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, VideoProfile.STATE_BIDIRECTIONAL);
                // For outgoing calls the identifying extras are nested, which is why requestEntry
                // checks both levels.
                extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, attached);
                tm.placeCall(address(e.state), extras);
            }
            return;
        } catch (SecurityException refused) { trace(c, "connection_request_permission_denied", e, refused); } catch (Exception failure) { trace(c, "connection_request_failed", e, failure); }
        useCallFallback(e);
    }

    /**
     * Hands any pending incoming UI over once, with viaTelecom false.
     */
    private static void useCallFallback(Entry e) {
        e.requested = false;
        e.fallbackAudio = true;
        if (e.incomingUi != null) {
            IncomingUi ui = e.incomingUi;
            e.incomingUi = null;
            ui.show(false);
        }
    }

    static Entry requestEntry(Bundle extras) {
        if (extras == null) return null;
        Bundle outgoing = extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS);
        Bundle metadata = extras.containsKey(CALL_KEY) ? extras : outgoing;
        // Missing metadata yields key "" and generation 0, which match no entry.
        return metadata == null ? null : get(metadata.getString(CALL_KEY, ""), metadata.getLong(GENERATION, 0));
    }

    /**
     * An unknown or ended entry gets a failed connection with CANCELED. The connection is stored
     * on the entry, but apply() ignores it until afterCreate marks it added.
     */
    static Connection create(Context c, Bundle request, boolean outgoing) {
        Entry e = requestEntry(request);
        if (e == null || e.state.terminal) { trace(c, "create_unknown_or_ended", e, null); return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED)); }
        trace(c, outgoing ? "outgoing_created" : "incoming_created", e, null);
        Context app = c.getApplicationContext();
        ChatelekConnection created = Build.VERSION.SDK_INT >= 34 ? new EndpointConnection(app, e)
                : new ChatelekConnection(app, e);
        e.connection = created;
        created.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        created.setAudioModeIsVoip(true);
        created.setVideoState(e.video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
        created.setCallerDisplayName(e.state.peerName, TelecomManager.PRESENTATION_ALLOWED);
        created.setAddress(presentedAddress(c, e), TelecomManager.PRESENTATION_ALLOWED);
        // Outgoing calls start dialing; incoming ones ring while ringing or connecting and
        // otherwise start initializing.
        if (outgoing) created.setDialing();
        else if ("ringing".equals(e.state.phase) || "connecting".equals(e.state.phase)) created.setRinging();
        else created.setInitializing();
        return created;
    }

    static void afterCreate(Context c, Connection created) {
        if (!(created instanceof ChatelekConnection)) return;
        ChatelekConnection connection = (ChatelekConnection) created;
        post(() -> {
            // If the entry was replaced or ended before this runs, the new connection is
            // disconnected and destroyed rather than adopted.
            if (get(connection.entry.key, connection.entry.generation) != connection.entry || connection.entry.state.terminal) {
                connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                connection.destroy();
            } else {
                connection.entry.added = true;
                trace(c, "connection_ready", connection.entry, null);
                MainActivity.adoptSystemCallAudio();
                apply(connection.entry);
                refreshForeground(c);
            }
        });
    }

    /**
     * Records that the system asked for UI so a later incoming() shows it at once. The UI callback
     * is consumed once, and reports Telecom only when a connection exists and a request was made.
     */
    static void showIncoming(Entry e) {
        e.systemAskedForUi = true;
        if (!e.state.terminal && e.state.phase.equals("ringing") && e.incomingUi != null) {
            IncomingUi ui = e.incomingUi;
            e.incomingUi = null;
            ui.show(e.connection != null && e.requested);
        }
    }

    static void failed(Context c, Bundle request) { Entry e = requestEntry(request); trace(c, "connection_create_failed", e, null); if (e != null) denied(c.getApplicationContext(), e); }
    /**
     * Marks the call denied, as reported by status(), then rejects incoming calls or ends outgoing
     * ones.
     */
    private static void denied(Context c, Entry e) { e.denied = true; userAction(c, e, e.state.direction.equals("incoming") ? "reject" : "end"); clearIncomingUi(c, e); }

    static void userAction(Context c, Entry e, String action) { userAction(c, e, action, () -> {}); }

    /**
     * done runs on every early return and is otherwise passed to dispatch, so chained callers such
     * as releaseNext always continue.
     */
    static void userAction(Context c, Entry e, String action, Runnable done) {
        Context app = c.getApplicationContext();
        post(() -> {
            if (e == null || get(e.key, e.generation) != e || e.state.terminal) { done.run(); return; }
            if (!NativeCallAuthority.isLeg(app, e.kind, e.state.callId, e.state.conversationId, e.authorityLeg)) {
                // Without a valid authority leg, accept is dropped while any other action ends the
                // call locally.
                if (!action.equals("accept")) finish(app, e, DisconnectCause.LOCAL);
                done.run(); return;
            }
            if (!e.state.requestAction(action)) { done.run(); return; }
            // Capture runs before finish, which closes the authority leg the capture reads.
            VoiceActionRequest captured = action.equals("accept") ? null
                    : NativeVoiceRequests.capture(app, e.kind, e.state.callId,
                            e.state.conversationId, e.authorityLeg, e.authorityOwner, action);
            if (action.equals("accept")) {
                // Accepting needs the authority lifetime to succeed; then the ringing deadline is
                // replaced by the connecting deadline with ERROR.
                if (!NativeCallAuthority.lifetime(app, e.kind, e.state.callId, e.state.conversationId, e.authorityLeg, 0)) {
                    done.run(); return;
                }
                e.state.update(e.state.peerName, "connecting", SystemClock.elapsedRealtime());
                cancelExpiry(e);
                expireAfter(app, e, ANSWER_TIMEOUT_MS, DisconnectCause.ERROR);
                e.foregroundEligible = true; apply(e); clearIncomingUi(app, e); refreshForeground(app);
            } else {
                finish(app, e, action.equals("reject") ? DisconnectCause.REJECTED : DisconnectCause.LOCAL);
            }
            NativeCallActions.dispatch(c, e, action, captured, done);
        });
    }

    /**
     * A no-op until afterCreate has added the connection. Display fields are refreshed even for an
     * ended call; state transitions are applied only to live calls and skipped when the connection
     * is already in the target state.
     */
    private static void apply(Entry e) {
        ChatelekConnection c = e.connection; if (c == null || !e.added) return;
        c.setVideoState(e.video ? VideoProfile.STATE_BIDIRECTIONAL : VideoProfile.STATE_AUDIO_ONLY);
        c.setCallerDisplayName(e.state.peerName, TelecomManager.PRESENTATION_ALLOWED);
        c.setAddress(presentedAddress(c.app, e), TelecomManager.PRESENTATION_ALLOWED);
        if (e.state.terminal) return;
        if (e.state.active()) { if (c.getState() != Connection.STATE_ACTIVE) { trace(c.app, "rtc_active", e, null); c.setActive(); } }
        else if (e.state.phase.equals("ringing") || (e.state.phase.equals("connecting") && e.state.direction.equals("incoming"))) { if (c.getState() != Connection.STATE_RINGING) c.setRinging(); }
        else if (e.state.phase.equals("dialing") || (e.state.phase.equals("connecting") && e.state.direction.equals("outgoing"))) { if (c.getState() != Connection.STATE_DIALING) c.setDialing(); }
        else if (c.getState() != Connection.STATE_INITIALIZING) c.setInitializing();
    }

    /**
     * Marking the call ended first makes repeat calls return early; the cause is passed to Telecom
     * as the disconnect reason.
     */
    private static void finish(Context c, Entry e, int cause) {
        if (e == null || e.state.terminal) return;
        e.state.update(e.state.peerName, "ended", SystemClock.elapsedRealtime());
        cancelExpiry(e);
        if ("incoming".equals(e.state.direction)) AdminChatFirebaseMessagingService.markCallClosed(c, e.state.callId, e.state.conversationId, e.kind);
        NativeCallAuthority.close(c, e.kind, e.state.callId, e.state.conversationId, e.authorityLeg);
        trace(c, "connection_ended", e, null);
        e.incomingUi = null;
        if (e.connection != null) { e.connection.setDisconnected(new DisconnectCause(cause)); e.connection.destroy(); }
        clearIncomingUi(c, e); refreshForeground(c); MainActivity.systemCallEnded(e);
    }
    /**
     * Notifications stay up for an active call, but the close broadcast, limited to this package,
     * is sent in every case. Errors are swallowed.
     */
    static void clearIncomingUi(Context c, Entry e) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !e.state.active()) {
                nm.cancel(notificationId(e));
                nm.cancel(AdminChatFirebaseMessagingService.callNotificationId(e.state.callId, e.state.conversationId));
            }
            Intent close = new Intent(AdminChatFirebaseMessagingService.ACTION_CALL_CLOSE).setPackage(c.getPackageName());
            close.putExtra(AdminChatFirebaseMessagingService.EXTRA_CALL_ID, e.state.callId);
            close.putExtra("call_kind", e.kind);
            close.putExtra(AdminChatFirebaseMessagingService.EXTRA_CONVERSATION_ID, e.state.conversationId);
            c.sendBroadcast(close);
        } catch (Exception ignored) {}
    }

    /**
     * Silences only while this entry is current and still ringing.
     */
    static void silenceLocal(Context c, Entry e) {
        post(() -> {
            if (get(e.key, e.generation) == e && !e.state.terminal && e.state.phase.equals("ringing")) AdminChatCallUi.silence(c, AdminChatFirebaseMessagingService.callNotificationId(e.state.callId, e.state.conversationId));
        });
    }

    /**
     * The mask keeps 29 hash bits and the OR sets bit 30, so ids fall between 0x40000000 and
     * 0x5FFFFFFF and stay positive; different keys can collide.
     */
    static int notificationId(Entry e) { return 0x40000000 | (e.key.hashCode() & 0x1fffffff); }

    /**
     * An active eligible call wins at once; otherwise the last non-active eligible call in
     * insertion order is returned.
     */
    static synchronized Entry foregroundEntry() {
        Entry quiescent = null;
        for (Entry e : CALLS.values()) if (!e.state.terminal && e.foregroundEligible) {
            if (e.state.active()) return e;
            quiescent = e;
        }
        return quiescent;
    }

    static boolean hasLiveCall() {
        synchronized (AdminChatTelecom.class) {
            for (Entry e : CALLS.values()) if (!e.state.terminal) return true;
        }
        return false;
    }

    /**
     * True while any live call has an outstanding Telecom request.
     */
    static boolean ownsAudio() {
        synchronized (AdminChatTelecom.class) {
            for (Entry e : CALLS.values()) if (e.requested && !e.state.terminal) return true;
        }
        return false;
    }

    /**
     * True only for an active call running on fallback audio without a Telecom request.
     */
    static boolean allowsLegacyAudio() {
        synchronized (AdminChatTelecom.class) {
            for (Entry e : CALLS.values()) if (e.fallbackAudio && !e.requested && e.state.active()) return true;
        }
        return false;
    }

    static void speaker(boolean enabled) {
        post(() -> { Entry e = foregroundEntry(); if (e != null && e.connection != null && e.added) e.connection.selectSpeaker(enabled); });
    }

    /**
     * Ends each foreground-eligible live call in turn; each end starts the next one from its done
     * callback, and done runs after the last.
     */
    static void focusLost(Context c, Runnable done) {
        Entry[] snapshot; synchronized (AdminChatTelecom.class) { snapshot = CALLS.values().toArray(new Entry[0]); }
        releaseNext(c, snapshot, 0, done);
    }

    private static void releaseNext(Context c, Entry[] calls, int index, Runnable done) {
        if (index >= calls.length) { done.run(); return; }
        Entry e = calls[index];
        if (e.foregroundEligible && !e.state.terminal) userAction(c, e, "end", () -> releaseNext(c, calls, index + 1, done));
        else releaseNext(c, calls, index + 1, done);
    }

    static void webViewDestroyed(Context c) { focusLost(c, () -> {}); }

    /**
     * Stops the service when no call is foreground-eligible and starts it otherwise; failures are
     * ignored.
     */
    static void refreshForeground(Context c) {
        try {
            Intent service = new Intent(c, AdminChatCallForegroundService.class);
            if (foregroundEntry() == null) c.stopService(service);
            else c.startForegroundService(service);
        } catch (Exception ignored) {}
    }
}
