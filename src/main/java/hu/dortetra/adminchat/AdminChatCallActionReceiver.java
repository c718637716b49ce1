/*
 * Ends a call from the ongoing-call notification's hang-up broadcast, but only for the live entry
 * matching the intent's key and generation.
 */
package hu.dortetra.adminchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AdminChatCallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        AdminChatTelecom.Entry live = AdminChatTelecom.get(intent.getStringExtra(AdminChatTelecom.CALL_KEY), intent.getLongExtra(AdminChatTelecom.GENERATION, 0L));
        // The broadcast is ignored if the call has already ended or if its private leg token fails
        // either the authority check or the comparison with the entry's own leg.
        if (live == null || !NativeCallAuthority.isLeg(context, live.kind, live.state.callId, live.state.conversationId, intent.getStringExtra(NativeCallAuthority.LEG)) || !live.authorityLeg.equals(intent.getStringExtra(NativeCallAuthority.LEG))) return;
        AdminChatTelecom.userAction(context.getApplicationContext(), live, "end");
    }
}
