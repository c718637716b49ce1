package hu.dortetra.adminchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import java.io.File;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.ChatServers;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallDeclineTest {
    private static ChatServers servers;

    @BeforeClass public static void serve() throws Exception { servers = ChatServers.start(new File("target/stubs")); }
    @AfterClass public static void stop() { servers.stop(); }

    private static Context signIn(String account) {
        Context app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie("https://chat-service.example/", servers.login(account));
        assertTrue(NativeCallAuthority.bindOwner(app, account));
        return app;
    }

    @Test
    public void declineSendsRejectWithSessionCookie() throws Exception {
        Context app = signIn("anna");
        VoiceActionRequest reject = VoiceActionRequest.capture(NativeVoiceRequests.identity(app),
            NativeCallAuthority.owner(app), "private", 12, 5, "reject");
        assertNotNull(reject);
        IncomingCallActivity.callVoiceApiInBackground(app, reject);
        for (int wait = 0; wait < 100 && servers.voiceActions.isEmpty(); wait++) Thread.sleep(50);
        JSONObject sent = new JSONObject(servers.voiceActions.get(0));
        assertEquals("reject", sent.getString("action"));
        assertEquals(12, sent.getInt("call_id"));
        assertEquals(5, sent.getInt("conversation_id"));
    }

    @Test
    public void captureRefusesOtherActionsKindsAndOwners() {
        Context app = signIn("bela");
        VoiceActionRequest.Identity identity = NativeVoiceRequests.identity(app);
        String owner = NativeCallAuthority.owner(app);
        assertNull(VoiceActionRequest.capture(identity, owner, "private", 12, 5, "accept"));
        assertNull(VoiceActionRequest.capture(identity, owner, "video", 12, 5, "end"));
        assertNull(VoiceActionRequest.capture(identity, owner, "private", 0, 5, "end"));
        assertNull(VoiceActionRequest.capture(identity, owner + "x", "private", 12, 5, "end"));
    }
}
