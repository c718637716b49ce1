/*
 * Lists the method names the bridge accepts for the native, call and keyboard categories, with
 * lookups for whether a name is known and whether it touches call security. description serializes
 * the three lists as one JSON object.
 */
package hu.dortetra.adminchat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class SecureBridgeMethods {
    /**
     * bindNativeAuthOwner, confirmCallSecurityProtocol and clearNativeAuthSession are answered by
     * the dispatcher's own branches before its known check; getSystemCallDiagnostics and
     * getSystemCallStatus also appear in CALL.
     */
    static final String[] NATIVE = {
        "editBluetoothContact",
        "getOfflineRuntimeVersion", "prepareStoryGallery", "requestStoryOutroPhotos",
        "requestStoryOutroGallery", "loadMoreStoryOutroGallery", "chooseStoryOutroPhoto",
        "clearStoryOutroPhotos", "beginStoryFileExport", "writeStoryFileExport",
        "finishStoryFileExport", "requestPermissions", "requestInsets",
        "requestWindowInsets",
        "sendInsets", "reportInsets", "refreshInsets", "getInsets", "getBottomInset",
        "requestVoicePermission", "getVoicePermissionState", "getSystemCallStatus",
        "hasVoicePermission", "canUseFullScreenCall", "requestFullScreenCallPermission",
        "voiceCallState", "getSystemCallDiagnostics", "setVoiceSpeaker",
        "setVoiceAudioRoute", "isVoiceSpeakerOn", "getVoiceAudioRoute",
        "endVoiceCallMode", "voicemailSpeakAck", "speakVoicemailAck", "ttsSpeakAck", "speakTextAck",
        "canUsePictureInPicture", "isPictureInPictureActive", "enterPictureInPicture",
        "requestPictureInPicture", "enterPip", "enterPiP",
        "minimizeCallToPictureInPicture", "setVoicePipEnabled",
        "requestLocation", "requestLocationPermissionForChat", "requestLocationPermission",
        "ensureLocationPermission", "getLastKnownLocationJson", "getAdminChatLocationJson",
        "getLocationJson", "openMaps", "showLocalNotification", "setActiveConversation",
        "setAdminChatActiveConversation", "clearActiveConversation",
        "clearAdminChatNotifications", "clearConversationNotifications",
        "cancelAdminChatNotifications", "cancelConversationNotifications",
        "clearAllAdminChatNotifications", "cancelAllAdminChatNotifications",
        "getNativeDeviceId", "getAdminChatNativeDeviceId", "getInstallId", "getDeviceId",
        "getNativeDeviceName", "getNativeDeviceInfo", "hasNotificationPermission",
        "getPushDebug", "ensureFullPushSetup", "enablePushNow",
        "requestNotificationPermission", "ensureNotificationPermission", "refreshFcmToken",
        "openNotificationSettings", "showChatBubbleSettings", "showAppUpdateSettings",
        "showInstalledReleaseNotes", "openBubbleInMainChat",
        "openChannelNotificationSettings", "openBatteryReliabilitySettings",
        "showLocalTestNotification", "requestFcmToken", "bindNativeAuthOwner",
        "confirmCallSecurityProtocol", "clearNativeAuthSession"
    };
    /**
     * Every name in the call category counts as call sensitive, whatever the method.
     */
    static final String[] CALL = {
        "showOngoingCallNotification", "updateOngoingCallNotification",
        "showActiveCallNotification", "updateCallNotification",
        "notifyOngoingCall", "showCallNotification",
        "moveCallToNotification", "minimizeCallPanel", "minimizeCall",
        "setCallMinimized", "onCallMinimized",
        "keepCallNotification",
        "updateSystemCall", "endSystemCall", "getSystemCallDiagnostics", "getSystemCallStatus",
        "cancelOngoingCallNotification", "hideOngoingCallNotification",
        "cancelCallNotification", "clearCallNotification", "removeCallNotification",
        "onCallEnded", "dismissCallNotification",
        "moveTaskToBack", "sendAppToBackground", "moveAppToBackground", "goHome",
        "minimizeApp", "hideAppButKeepCall", "onBackMinimizeCall",
        "backgroundCallPanel"
    };
    static final String[] KEYBOARD = {"getMeta", "getChunk", "forget"};

    static boolean known(String category, String method) {
        // An unknown category maps to an empty list, so every method in it is unknown; matching is
        // exact and case-sensitive, which is why enterPip and enterPiP are separate entries.
        String[] available = category.equals("native") ? NATIVE
            : category.equals("call") ? CALL : category.equals("keyboard") ? KEYBOARD : new String[0];
        return Arrays.asList(available).contains(method);
    }

    static boolean callSensitive(String category, String method) {
        // callSensitive does not consult known, so even an unlisted call method returns true.
        if (category.equals("call")) return true;
        // Only these native names are sensitive; native getSystemCallDiagnostics is not among
        // them, while the same name under call is sensitive through its category.
        return category.equals("native") && Arrays.asList(
            "getSystemCallStatus", "getVoicePermissionState", "requestVoicePermission",
            "hasVoicePermission", "voiceCallState", "endVoiceCallMode",
            "setVoiceSpeaker", "isVoiceSpeakerOn", "setVoiceAudioRoute", "getVoiceAudioRoute",
            "minimizeCallToPictureInPicture", "setVoicePipEnabled", "enterPictureInPicture",
            "requestPictureInPicture", "enterPiP", "enterPip", "editBluetoothContact"
        ).contains(method);
    }

    static String description() {
        // JSONObject.put declares the checked JSONException, which is rethrown as
        // IllegalStateException so callers need not handle it.
        try {
            return new JSONObject()
                .put("native", new JSONArray(NATIVE)).put("call", new JSONArray(CALL))
                .put("keyboard", new JSONArray(KEYBOARD)).toString();
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }
}
