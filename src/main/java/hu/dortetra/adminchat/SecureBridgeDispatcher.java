/*
 * Routes bridge calls, named by category and method with a JSON-array argument string, to an
 * Endpoint and answers with a JSON string. Every call except security.begin must present a token
 * that the shared SecureBridgeSession authenticates into a ticket. Call-sensitive methods also
 * need the session's call security ready and its owner equal to the endpoint's. Replies carry ok,
 * hasValue and optionally value, and any rejection or exception yields one fixed blocked reply.
 */
package hu.dortetra.adminchat;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureBridgeDispatcher {
    interface Endpoint {
        String owner();
        boolean bindOwner(String owner);
        boolean known(String category, String method);
        boolean callSensitive(String category, String method);
        void began();
        void confirmed();
        void clearAuth();
        Object invoke(String category, String method, JSONArray arguments) throws Exception;
    }

    /**
     * Sentinel for a call with no return value, kept apart from a null result, which is sent as
     * JSON null.
     */
    static final Object VOID = new Object();
    final SecureBridgeSession session = new SecureBridgeSession();

    private final Endpoint endpoint;
    SecureBridgeDispatcher(Endpoint endpoint) { this.endpoint = endpoint; }

    boolean callSecurityReady() {
        // Readiness also needs the session owner to equal the endpoint's current owner, so an
        // owner change on either side withdraws it.
        return session.callSecurityReady() && session.owner().equals(endpoint.owner());
    }

    private String result(Object value) throws Exception {
        JSONObject result = new JSONObject().put("ok", true).put("hasValue", value != VOID);
        if (value != VOID) result.put("value", value == null ? JSONObject.NULL : value);
        return result.toString();
    }

    private String blocked() {
        // Blocked replies still carry value false, so a caller reading only value gets a false
        // result.
        return "{\"ok\":false,\"blocked\":true,\"hasValue\":true,\"value\":false}";
    }

    String invoke(String token, String category, String method, String argsJson) {
        try {
            // The argument text is capped at 65536 chars before it is parsed.
            if (argsJson == null || argsJson.length() > 65536 || category == null || method == null) return blocked();
            if (category.equals("security") && method.equals("begin")) {
                // begin takes no arguments and needs no prior ticket; its reply carries the
                // capability for the new ticket.
                if (!argsJson.equals("[]")) return blocked();
                SecureBridgeSession.Ticket started = session.begin(token);
                if (started == null) return blocked();
                endpoint.began();
                return result(new JSONObject().put("capability", session.capability(started)));
            }
            SecureBridgeSession.Ticket ticket = session.authenticate(token);
            if (ticket == null) return blocked();
            JSONArray arguments = new JSONArray(argsJson);
            // At most 32 arguments are accepted.
            if (arguments.length() > 32) return blocked();
            if (category.equals("security")) {
                if (method.equals("audioReady") && arguments.length() == 0) return result(callSecurityReady());
                if (method.equals("audioLease") && arguments.length() == 0)
                    return result(callSecurityReady() ? session.audioLease(ticket) : false);
                // Only one string argument that CallLaunchPolicy.trusted accepts is passed to
                // readOnly; anything else is blocked.
                if (method.equals("cleanLaunchUrl") && arguments.length() == 1
                    && arguments.opt(0) instanceof String && CallLaunchPolicy.trusted(arguments.getString(0)))
                    return result(CallLaunchPolicy.readOnly(arguments.getString(0)));
                return blocked();
            }
            if (category.equals("native")) {
                if (method.equals("bindNativeAuthOwner")) {
                    // Bad arguments give an ok reply with value false rather than a blocked one.
                    if (arguments.length() != 1 || !(arguments.opt(0) instanceof String)) return result(false);
                    String before = session.owner();
                    // The session is bound to the endpoint's owner as read after bindOwner, and
                    // only when the endpoint accepted it; authorityChanged says whether the
                    // session owner differs from before.
                    boolean bound = endpoint.bindOwner(arguments.getString(0)) && session.bindOwner(ticket, endpoint.owner());
                    return new JSONObject(result(bound)).put("authorityChanged", bound && !before.equals(session.owner())).toString();
                }
                if (method.equals("confirmCallSecurityProtocol")) {
                    // Accepts only protocol version 1, sent as a number, while owners match and
                    // the session confirms the ticket.
                    boolean accepted = arguments.length() == 1 && arguments.opt(0) instanceof Number
                        && arguments.getDouble(0) == 1.0
                        && session.owner().equals(endpoint.owner()) && session.confirm(ticket, 1);
                    // endpoint.confirmed is handed to BridgeOperation.run with a check that the
                    // ticket is still valid and call security ready.
                    if (accepted) BridgeOperation.run(
                        () -> session.valid(ticket) && callSecurityReady(),
                        endpoint::confirmed
                    );
                    return result(accepted);
                }
                if (method.equals("clearNativeAuthSession")) {
                    // The session is revoked even if clearAuth throws; that exception then reaches
                    // the outer catch and the caller gets a blocked reply.
                    try {
                        endpoint.clearAuth();
                    } finally {
                        session.revoke();
                    }
                    return result(VOID);
                }
            }
            // Each special native method above returns in its own branch; all other calls must be
            // known to the endpoint.
            if (!endpoint.known(category, method)) return blocked();
            boolean callSensitive = endpoint.callSensitive(category, method);
            if (callSensitive && !callSecurityReady()) {
                // Before readiness, sensitive calls get placeholder answers instead of a blocked
                // reply: pending for the two status queries and false otherwise.
                if (method.equals("getVoicePermissionState")) return result("pending");
                if (method.equals("getSystemCallStatus")) return result("{\"state\":\"pending\",\"phase\":\"\",\"ready\":false}");
                return result(false);
            }
            // Single-element arrays let the lambda hand out its result and exception.
            Object[] value = new Object[]{VOID};
            Exception[] error = new Exception[1];
            BridgeOperation.run(
                () -> session.valid(ticket) && (!callSensitive || callSecurityReady()),
                () -> {
                    try {
                        value[0] = endpoint.invoke(category, method, arguments);
                    } catch (Exception exception) {
                        error[0] = exception;
                    }
                }
            );
            // Checked again after the call, so a session revoked or readiness lost while it ran
            // turns the result into a blocked reply.
            if (error[0] != null || !session.valid(ticket) || (callSensitive && !callSecurityReady())) return blocked();
            return result(value[0]);
        } catch (Exception exception) {
            return blocked();
        }
    }
}
