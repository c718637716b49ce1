/*
 * Adapts NativeCallAuthority to VoiceActionRequest. The identity exposes the owner and both cookie
 * forms, querying them fresh on every call. capture checks that the call leg is open both before
 * and after VoiceActionRequest.capture runs, so a leg closed during capture yields null.
 */
package hu.dortetra.adminchat;

import android.content.Context;

final class NativeVoiceRequests {
    static VoiceActionRequest.Identity identity(Context context) {
        return new VoiceActionRequest.Identity() {
            @Override public String owner() {
                return NativeCallAuthority.owner(context);
            }

            @Override public String sessionCookie() {
                return NativeCallAuthority.sessionCookie();
            }

            @Override public String requestCookie() {
                return NativeCallAuthority.requestCookie();
            }
        };
    }

    /**
     * Returns null when the leg is not open, when capture returns null, or when the leg closed in
     * the meantime.
     */
    static VoiceActionRequest capture(
            Context context,
            String kind,
            int callId,
            int conversationId,
            String leg,
            String expectedOwner,
            String action
    ) {
        if (!NativeCallAuthority.isLeg(context, kind, callId, conversationId, leg)) {
            return null;
        }
        VoiceActionRequest captured = VoiceActionRequest.capture(
                identity(context),
                expectedOwner,
                kind,
                callId,
                conversationId,
                action
        );
        if (captured == null || !NativeCallAuthority.isLeg(
                context,
                kind,
                callId,
                conversationId,
                leg
        )) {
            return null;
        }
        return captured;
    }
}
