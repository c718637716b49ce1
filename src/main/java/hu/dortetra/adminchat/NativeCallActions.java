/*
 * Turns a system call action for a call entry into a launch of the main activity or a voice API
 * request. openIntent encodes the call as a chat URL plus extras. dispatch sends an accept through
 * that intent and offers any other action to the running activity first. If the activity declines,
 * dispatch falls back to a background voice request that was captured when dispatch was called.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class NativeCallActions {
    // Opens the chat with the voice panel; an accept that cannot be
    // authorized is downgraded to a plain open.
    static Intent openIntent(Context context, AdminChatTelecom.Entry entry, String action) {
        int callId = entry.state.callId;
        int conversationId = entry.state.conversationId;
        String peer = entry.state.peerName;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        String url = "https://chat.example/?pwa=1&adminchat_app=1&open_adminchat=1"
            + "&voice_panel=1&call_id=" + callId;
        // Group calls repeat the call id as group_call_id, and the conversation id is sent under
        // both names. For a one-to-one call 12 in conversation 5, the URL ends with
        // call_id=12&conversation_id=5&conv_id=5.
        if (entry.kind.equals("group")) url += "&voice_group=1&group_call_id=" + callId;
        url += "&conversation_id=" + conversationId + "&conv_id=" + conversationId;
        intent.setData(Uri.parse(url));
        intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_URL, url);
        intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_CALL_ID, callId);
        intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_CONVERSATION_ID, conversationId);
        intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_CALLER, peer);
        intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_NATIVE_CALL_ACTION, action);
        intent.putExtra("call_kind", entry.kind);
        intent.putExtra("group_call_id", entry.kind.equals("group") ? callId : 0);
        intent.putExtra("local_session_id", entry.sessionId);
        intent.putExtra(AdminChatTelecom.CALL_KEY, entry.key);
        intent.putExtra(AdminChatTelecom.GENERATION, entry.generation);
        // The private authority is bound to the intent before the accept is authorized against
        // that same intent. If authorization fails, the extras stay but the action becomes open.
        NativeCallAuthority.bindPrivateIntent(intent, entry.authorityLeg, action);
        if ("accept".equals(action)
            && !NativeCallAuthority.authorizeForward(context, intent, entry.kind, callId,
                conversationId, entry.authorityLeg, action)) {
            intent.putExtra(AdminChatFirebaseMessagingService.EXTRA_NATIVE_CALL_ACTION, "open");
        }
        // NEW_TASK is needed because the context need not be an activity. SINGLE_TOP with
        // CLEAR_TOP reuses a running main activity and clears any activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    static void dispatch(Context context, AdminChatTelecom.Entry entry, String action) {
        dispatch(context, entry, action, () -> {});
    }

    /**
     * Captures the voice request right away, from the entry's kind, ids, authority leg and owner.
     * It is used only if the running activity does not take the action.
     */
    static void dispatch(Context context, AdminChatTelecom.Entry entry, String action, Runnable completion) {
        VoiceActionRequest request = NativeVoiceRequests.capture(context, entry.kind,
            entry.state.callId, entry.state.conversationId, entry.authorityLeg, entry.authorityOwner, action);
        dispatch(context, entry, action, request, completion);
    }

    static void dispatch(Context context, AdminChatTelecom.Entry entry, String action,
            VoiceActionRequest request, Runnable completion) {
        // A call without a positive id sends nothing, but the completion still runs.
        if (entry.state.callId <= 0) {
            completion.run();
            return;
        }
        if ("accept".equals(action)) {
            // A failed activity start is ignored and the completion runs either way. An accept is
            // never sent to the voice API directly from here.
            try { context.startActivity(openIntent(context, entry, action)); } catch (Exception ignored) {}
            completion.run();
            return;
        }
        if (!MainActivity.dispatchSystemCallAction(entry, action, completion)) {
            // The running activity did not take the action, so the voice API
            // is called directly with the captured request.
            IncomingCallActivity.callVoiceApiInBackground(context, request);
            completion.run();
        }
    }
}
