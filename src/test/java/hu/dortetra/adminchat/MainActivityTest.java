/*
 * Checks how MainActivity sets up its WebView: the launcher URL and the keyboard media bridge, the
 * bubble script once a page finishes, and the filtering of a call launch intent. It also checks
 * NativeBridge notifications and visible-conversation tracking, and which media permission
 * requests the WebChromeClient grants. The Screens rule pauses and stops every activity a test
 * opened.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public final Screens screens = new Screens();

    @Test
    public void launcherLoadsChatOriginWithBridge() {
        MainActivity activity = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.CHAT_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.webView).getJavascriptInterface("MMXKeyboardMediaBridge"));
        // The loaded page gets its bubble settings entry.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.loadedUrl);
        // The bubble settings script is expected to be the last JavaScript evaluated, with the
        // false argument.
        assertEquals(ChatBubbleWebUi.script(false), shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void launchIntentKeepsConversationButDropsUnauthorizedAccept() {
        // The intent asks for accept both in the URL (auto_accept=1) and in the extras, and names
        // a different host from the app's.
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://chat.example/?pwa=1&voice_panel=1&call_id=12&auto_accept=1&conversation_id=5"))
            .putExtra("native_call_action", "accept").putExtra("call_id", 12).putExtra("conversation_id", 5);
        MainActivity activity = screens.open(MainActivity.class, intent);
        // The host is expected to become the app's, auto_accept to be dropped, and the other
        // parameters to stay in their order.
        assertEquals("https://app.example/?pwa=1&voice_panel=1&call_id=12&conversation_id=5",
            shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void nativeBridgePostsLocalNotificationAndRecordsConversation() {
        MainActivity activity = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Created directly, so its methods run as the page's JavaScript calls would run them.
        MainActivity.NativeBridge page = activity.new NativeBridge();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        page.showLocalNotification("Anna", "Szia");
        // android.title is the extra under which a notification keeps its title.
        assertEquals("Anna", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));

        page.setActiveConversation("7", "Anna");
        // The id is passed as the string "7" and looked up as the number 7.
        assertTrue(MainActivity.isConversationVisible(7));
        page.clearAllAdminChatNotifications();
        // Clearing removes every notification, including the one shown above.
        assertEquals(0, shadowOf(notifications).size());
        page.clearActiveConversation();
        assertFalse(MainActivity.isConversationVisible(7));
    }

    /** What the chat's WebView answers when a page at the origin asks for one media resource. */
    private static String ask(WebChromeClient chrome, String origin, String resource) {
        String[] answer = {"none"};
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {resource}; }
            // Records exactly which resources were granted, so a grant of more than the request
            // would show.
            @Override public void grant(String[] resources) { answer[0] = "granted " + String.join(",", resources); }
            @Override public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }

    @Test
    public void pageGetsTheMicrophoneOnlyAtTheChatOriginWithRecordAudio() {
        MainActivity activity = screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A grant needs all three: the chat origin, the audio resource alone, and RECORD_AUDIO
        // held by the app. The next lines each break one of them.
        assertEquals("granted " + audio, ask(chrome, MainActivity.CHAT_ORIGIN, audio));
        assertEquals("denied", ask(chrome, "https://other.example/", audio));
        assertEquals("denied", ask(chrome, MainActivity.CHAT_ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("denied", ask(chrome, MainActivity.CHAT_ORIGIN, audio));
    }
}
