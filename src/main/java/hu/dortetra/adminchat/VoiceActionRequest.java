/*
 * Builds a reject or end request for a private or group voice call. It captures the owner and
 * cookies when it is created and checks them again before sending. capture validates the inputs
 * and the Identity's cookies. execute turns the stored fields into a JSON body and hands it, with
 * the captured cookie header, to a Transport.
 */
package hu.dortetra.adminchat;

import org.json.JSONObject;

final class VoiceActionRequest {
    interface Identity {
        String owner();

        String sessionCookie();

        /**
         * By default the cookie header that is sent is the session cookie alone.
         */
        default String requestCookie() {
            return sessionCookie();
        }
    }

    interface Transport {
        void post(String action, String jsonPayload, String cookieHeader) throws Exception;
    }

    private final String owner;
    private final String sessionCookie;
    private final String cookie;
    private final String kind;
    private final int id;
    private final int cid;
    private final String action;

    private VoiceActionRequest(
            String owner, String sessionCookie, String cookie, String kind, int id, int cid, String action
    ) {
        this.owner = owner;
        this.sessionCookie = sessionCookie;
        this.cookie = cookie;
        this.kind = kind;
        this.id = id;
        this.cid = cid;
        this.action = action;
    }

    static VoiceActionRequest capture(
            Identity identity, String expectedOwner, String kind, int id, int conversationId, String action
    ) {
        // Only positive ids, kind private or group, and action reject or end are accepted.
        // Anything else yields null instead of an exception.
        if (expectedOwner == null || expectedOwner.isEmpty() || id <= 0 || conversationId <= 0 || (
                !"private".equals(kind) && !"group".equals(kind)
        ) || !("reject".equals(action) || "end".equals(action))) {
            return null;
        }
        String owner = identity.owner();
        String sessionCookie = identity.sessionCookie();
        String cookie = identity.requestCookie();
        // The session cookie must carry a value after the fixed name. The header must contain no
        // CR or LF, so it cannot add extra header lines.
        if (!expectedOwner.equals(owner) || sessionCookie == null
                || !sessionCookie.startsWith("MMX_DBCHAT_SESSID=")
                || sessionCookie.length() <= "MMX_DBCHAT_SESSID=".length()
                || cookie == null || cookie.contains("\r") || cookie.contains("\n")) return null;
        boolean contained = false;
        // Example: the header "a=1; MMX_DBCHAT_SESSID=k" splits into "a=1" and "
        // MMX_DBCHAT_SESSID=k". The second one, once trimmed, equals the session cookie, so it is
        // found.
        for (String item : cookie.split(";")) {
            if (item.trim().equals(sessionCookie)) contained = true;
        }
        if (!contained) return null;
        VoiceActionRequest request = new VoiceActionRequest(
                owner, sessionCookie, cookie, kind, id, conversationId, action
        );
        // current reads the owner and session cookie a second time and rejects the capture if
        // either changed while the cookies were being read.
        return request.current(identity) ? request : null;
    }

    boolean current(Identity identity) {
        return owner.equals(identity.owner()) && sessionCookie.equals(identity.sessionCookie());
    }

    boolean execute(Identity identity, Transport transport) throws Exception {
        // False means nothing was posted, because the owner or session cookie no longer matches
        // the captured ones.
        if (!current(identity)) return false;
        // Group calls always post group_leave, whatever the captured action.
        String exactAction = kind.equals("group") ? "group_leave" : action;
        JSONObject body = new JSONObject()
                .put("call_id", id).put("voice_call_id", id)
                .put("conversation_id", cid).put("conv_id", cid)
                .put("call_kind", kind).put("action", exactAction)
                .put("voice_action", exactAction).put("manual", 1)
                .put("user_initiated", 1).put("native_android", 1);
        if (kind.equals("group")) body.put("group_call_id", id).put("voice_group", 1);
        // The captured cookie header is sent, not the identity's current one, and exceptions from
        // the transport propagate to the caller.
        transport.post(exactAction, body.toString(), cookie);
        return true;
    }
}
