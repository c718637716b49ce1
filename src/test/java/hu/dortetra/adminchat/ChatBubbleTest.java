/*
 * Robolectric tests of message pushes shown as a per-conversation notification card and as
 * floating chat heads that open a bubble activity. push() feeds a "msg" data message for
 * conversation 5 into a new Firebase messaging service instance and then idles the main looper.
 * With overlay drawing allowed, heads appear as views in the window manager. Without it, a setup
 * notification leads to a permission dialog in MainActivity. Turning bubbles off in the page's
 * settings removes the heads, and later messages then come as plain notifications.
 */
package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ChatBubbleTest {
    @ClassRule public static final Servers servers = new Servers();

    @Rule public final Screens screens = new Screens();

    /** Message notifications are allowed in every case here. */
    @Before
    public void allowNotifications() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private static void push(String messageId, String body) { push(messageId, body, ""); }

    private static void push(String messageId, String body, String avatarUrl) {
        Bundle data = new Bundle();
        data.putString("avatar_url", avatarUrl);
        data.putString("kind", "msg");
        data.putString("title", "Anna");
        data.putString("body", body);
        data.putString("message_id", messageId);
        data.putString("conversation_id", "5");
        // Each push uses a fresh service instance, so anything that carries over between pushes,
        // such as the card's earlier messages, is kept outside the service.
        Robolectric.buildService(AdminChatFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Heads and notifications are completed on the main looper, so idling here lets callers
        // assert right after a push.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void messagePushBuildsTheConversationCardAndChatHead() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, "MMX_DBCHAT_SESSID=s1");
        push("41", "Szia");
        push("42", "Itt vagy?");

        StatusBarNotification[] shown = app.getSystemService(NotificationManager.class).getActiveNotifications();
        // Both messages for conversation 5 merge into one card tagged by conversation, oldest
        // first, so the second message is last.
        assertEquals(1, shown.length);
        assertEquals("adminchat-conv-5", shown[0].getTag());
        Notification card = shown[0].getNotification();
        List<NotificationCompat.MessagingStyle.Message> messages =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card).getMessages();
        assertEquals(2, messages.size());
        assertEquals("Itt vagy?", messages.get(1).getText().toString());
        // The card opens the chat at the fragment "c=5" for conversation 5.
        assertEquals("c=5", shadowOf(card.contentIntent).getSavedIntent().getData().getEncodedFragment());

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> heads = windows.getViews();
        // Two messages in one conversation still give a single head.
        assertEquals(1, heads.size());
        heads.get(0).performClick();
        // The head starts the bubble through the application context, so the started intent is
        // read from the application's shadow.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatBubbleActivity.class.getName(), opened.getComponent().getClassName());
        ChatBubbleActivity bubble = screens.open(ChatBubbleActivity.class, opened);
        assertEquals(ChatBubbles.conversationUrl(5), bubble.loadedUrl);

        // While the page loads, the bubble shows the head's last message; then the page shows the conversation alone.
        ViewGroup surround = (ViewGroup) ((ViewGroup) bubble.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup window = (ViewGroup) surround.getChildAt(0);
        // The preview surface is the window's last child, laid over the page while it loads.
        View surface = window.getChildAt(window.getChildCount() - 1);
        ArrayList<View> preview = new ArrayList<>();
        surface.findViewsWithText(preview, "Itt vagy?", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, preview.size());
        // Finishing the page load hides the preview and runs the bubble's page script with true.
        shadowOf(bubble.webView).getWebViewClient().onPageFinished(bubble.webView, bubble.loadedUrl);
        assertEquals(View.GONE, surface.getVisibility());
        assertEquals(ChatBubbleWebUi.script(true), shadowOf(bubble.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void chatHeadShowsTheSendersAvatarFromThePagesSite() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Logs in on the test server and stores its cookie for the chat origin before the head
        // loads the avatar from that server.
        CookieManager.getInstance().setCookie(MainActivity.CHAT_ORIGIN, servers.chat.login("anna"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 64 PNG is enough for the head to decode it and build a shader.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        servers.chat.avatars.put("bela.png", png.toByteArray());
        // The avatar URL is a path, resolved against the page's site.
        push("41", "Szia", "/adminchat_avatars/bela.png");

        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class));
        FloatingChatHeads.Head head = (FloatingChatHeads.Head) windows.getViews().get(0);
        // The avatar loads asynchronously. This polls up to 100 times at 20 ms, about 2 s, idling
        // the main looper so the result posted there is applied.
        for (int wait = 0; wait < 100 && head.avatarShader == null; wait++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(head.avatarShader);
    }

    @Test
    public void withoutOverlayPermissionTheSetupNotificationOpensThePermissionDialog() {
        Context app = RuntimeEnvironment.getApplication();
        push("41", "Szia");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification setup = null;
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if ("chat-bubble-setup".equals(shown.getTag())) setup = shown;
        }
        // The setup notification's saved intent is replayed to open MainActivity as a tap would.
        Intent tapped = shadowOf(setup.getNotification().contentIntent).getSavedIntent();
        MainActivity main = screens.open(MainActivity.class, tapped);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.chat_bubble_permission_title), shadowOf(dialog).getTitle().toString());
        assertEquals(1, manager.getActiveNotifications().length);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button sends the user to the system's overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());

        // Offered once: an ordinary start asks no more.
        ShadowAlertDialog.reset();
        // A plain launcher start after the offer shows no dialog.
        screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void turningBubblesOffInTheSettingsRemovesTheHeadsAndLaterMessagesArePlain() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        push("41", "Szia");
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View head = windows.getViews().get(0);

        screens.open(MainActivity.class, new Intent(Intent.ACTION_MAIN)).new NativeBridge().showChatBubbleSettings();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup settings = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The first child of the settings view is the switch that turns bubbles off.
        settings.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows.getViews().contains(head));

        // The card stays as it is; the next message comes as the conversation's plain notification.
        push("42", "Itt vagy?");
        boolean plain = false;
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A plain notification has no tag and the conversation's message id, unlike the card
            // tagged "adminchat-conv-5".
            plain |= shown.getTag() == null && shown.getId() == AdminChatFirebaseMessagingService.messageNotificationId(5);
        }
        assertTrue(plain);
    }
}
