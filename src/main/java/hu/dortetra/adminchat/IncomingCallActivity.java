/*
 * The full-screen incoming call screen that the ringing notification opens. It names the caller and
 * offers answer and decline. A call that AdminChatTelecom holds is answered or declined through
 * its userAction, which goes on to NativeCallActions; a call it does not hold is answered by
 * opening the chat's voice panel and declined by closing the ring. The close broadcast of the call
 * finishes the screen. callVoiceApiInBackground posts a captured reject or end to the voice API.
 */
package hu.dortetra.adminchat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class IncomingCallActivity extends Activity {
    static final String VOICE_API = "https://chat-service.example/?api=voice_call_action";

    private int callId;
    private int conversationId;
    private final BroadcastReceiver closed = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            int closedCall = intent.getIntExtra(AdminChatFirebaseMessagingService.EXTRA_CALL_ID, 0);
            if (closedCall == 0 || closedCall == callId) finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        registerReceiver(closed, new IntentFilter(AdminChatFirebaseMessagingService.ACTION_CALL_CLOSE), RECEIVER_NOT_EXPORTED);
        show(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        show(intent);
    }

    private void show(Intent intent) {
        callId = intent.getIntExtra(AdminChatFirebaseMessagingService.EXTRA_CALL_ID, 0);
        conversationId = intent.getIntExtra(AdminChatFirebaseMessagingService.EXTRA_CONVERSATION_ID, 0);
        // The notification's own answer and decline buttons arrive here as actions.
        if (AdminChatFirebaseMessagingService.ACTION_CALL_ACCEPT.equals(intent.getAction())) { answer(); return; }
        if (AdminChatFirebaseMessagingService.ACTION_CALL_DECLINE.equals(intent.getAction())) { decline(); return; }
        String caller = intent.getStringExtra(AdminChatFirebaseMessagingService.EXTRA_CALLER);
        AdminChatTelecom.Entry entry = AdminChatTelecom.get(callId, conversationId);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView title = new TextView(this);
        title.setText(entry != null && entry.video ? R.string.video_call : R.string.incoming_call);
        TextView name = new TextView(this);
        name.setText(getString(R.string.caller_is_calling, caller == null || caller.isEmpty() ? getString(R.string.app_name) : caller));
        name.setTextSize(24);
        for (TextView text : new TextView[] {title, name}) {
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            layout.addView(text);
        }
        ImageButton answer = new ImageButton(this);
        answer.setImageResource(R.drawable.ic_call_answer_white_48);
        answer.setContentDescription(getString(android.R.string.ok));
        answer.setOnClickListener(ignored -> answer());
        Button decline = new Button(this);
        decline.setText(android.R.string.cancel);
        decline.setOnClickListener(ignored -> decline());
        layout.addView(answer);
        layout.addView(decline);
        setContentView(layout);
    }

    private void answer() {
        AdminChatTelecom.Entry entry = AdminChatTelecom.get(callId, conversationId);
        if (entry != null) {
            AdminChatTelecom.userAction(this, entry, "accept");
        } else {
            String url = getIntent().getStringExtra(AdminChatFirebaseMessagingService.EXTRA_URL);
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? MainActivity.CHAT_URL : url), this, MainActivity.class)
                .putExtras(getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            closeRing();
        }
        finish();
    }

    private void decline() {
        AdminChatTelecom.Entry entry = AdminChatTelecom.get(callId, conversationId);
        if (entry != null) AdminChatTelecom.userAction(this, entry, "reject");
        else closeRing();
        finish();
    }

    private void closeRing() {
        AdminChatFirebaseMessagingService.markCallClosed(this, callId, conversationId, "");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(AdminChatFirebaseMessagingService.callNotificationId(callId, conversationId));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closed);
        super.onDestroy();
    }

    /** Posts the request on a background thread; a request that was not captured sends nothing. */
    static void callVoiceApiInBackground(Context context, VoiceActionRequest request) {
        if (request == null) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                request.execute(NativeVoiceRequests.identity(app), IncomingCallActivity::post);
            } catch (Exception failed) {
                AdminChatCallDiagnostics.record(app, "voice_api_failed", 0L, "", failed);
            }
        }, "adminchat-voice-api").start();
    }

    private static void post(String action, String json, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(VOICE_API).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Cookie", cookie);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new java.io.IOException("voice api " + action + " " + status);
        } finally {
            connection.disconnect();
        }
    }
}
