/*
 * Exposes a fixed set of native Android features to the web page in a WebView through one
 * JavaScript interface under a random name. The class registers itself on the WebView, injects a
 * start-of-document script that gets that name and a session bootstrap, and acts as the Endpoint
 * of a SecureBridgeDispatcher. JavaScript calls come in through the string-based invoke and go to
 * the dispatcher, which holds this object and reaches the namespace/method switch at the end of
 * the file. The dispatcher's session is shared by every check here: its ticket snapshots, its
 * owner and its close/revoke calls. Story export and the story outro gallery are per-document
 * state, reset whenever the document, owner or auth changes.
 */
package hu.dortetra.adminchat;

import android.webkit.JavascriptInterface;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes calls by namespace ("native", "keyboard", "call") to the activity's NativeBridge, the
 * keyboard WebView or the call notification bridge, and handles the dispatcher's lifecycle
 * callbacks.
 */
public final class SecureNativeBridge implements SecureBridgeDispatcher.Endpoint {
  private final MainActivity activity;
  /**
   * A fixed prefix plus a random UUID with its hyphens removed, so each bridge instance registers
   * under a different JavaScript global name; the same string is given to addJavascriptInterface,
   * the injected script and both removal calls.
   */
  private final String rawName = "__MMXSecureKernel148_" + UUID.randomUUID().toString().replace("-", "");
  private final MainActivity.NativeBridge nativeBridge;
  private final AdminChatCallNotificationBridge callBridge;
  private final SecureBridgeDispatcher dispatcher;
  private final StoryFileExport storyExport;
  private final StoryOutroGallery storyOutro;
  /**
   * Volatile because JavaScript interface calls arrive on a WebView background thread, while
   * resumeStoryOutro and pauseStoryOutro set it from the activity lifecycle.
   */
  private volatile boolean storyOutroForeground;
  /**
   * Handle for the document-start script; it stays null if install failed or was never called, and
   * close checks that before removing it.
   */
  private ScriptHandler script;
  /**
   * Set at the start of install, even when install returns false, so close can still unregister
   * the interface from the same view.
   */
  private AdminChatGifWebView keyboardView;

  /**
   * NativeBridge is an inner class of MainActivity, so it is created through the activity
   * instance; the dispatcher gets this object as its Endpoint before any JavaScript can reach it.
   */
  SecureNativeBridge(MainActivity activity) {
    this.activity = activity;
    nativeBridge = activity.new NativeBridge();
    callBridge = new AdminChatCallNotificationBridge(activity);
    dispatcher = new SecureBridgeDispatcher(this);
    storyExport = new StoryFileExport(activity);
    storyOutro = new StoryOutroGallery(activity);
  }

  /**
   * Returns false without touching the WebView when document-start scripts are unsupported. On
   * success, the interface, the injected script and the keyboard binding are all in place on
   * target.
   */
  boolean install(AdminChatGifWebView target) {
    keyboardView = target;
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false;
    try {
      // With the back-forward cache off, a page reached through back/forward navigation is loaded
      // again, not restored, so it runs the start script again with the current bootstrap.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.BACK_FORWARD_CACHE)) {
        WebSettingsCompat.setBackForwardCacheEnabled(target.getSettings(), false);
      }
      // Registered before the script is added, because the injected script looks up the interface
      // by this name.
      target.addJavascriptInterface(this, rawName);
      // The bridge script is injected only into documents from the trusted origin.
      script = WebViewCompat.addDocumentStartJavaScript(
        target,
        SecureBridgeScript.create(rawName, dispatcher.session.bootstrap()),
        Collections.singleton("https://app.example")
      );
      // Runs only after injection succeeds, so the keyboard side is bound only when the full
      // bridge is installed.
      target.bindKeyboardBridge(this);
      return true;
    } catch (Exception error) {
      // Undoes the interface registration and closes the session, so a failed install leaves no
      // name or bootstrap that a page could use.
      target.removeJavascriptInterface(rawName);
      dispatcher.session.close();
      return false;
    }
  }

  /**
   * Runs on a WebView binder thread, not the UI thread. The capability token, namespace, method
   * and JSON arguments are passed on unchanged to the dispatcher, which returns a String result
   * for the page.
   */
  @JavascriptInterface
  public String invoke(String token, String namespace, String method, String argumentsJson) {
    return dispatcher.invoke(token, namespace, method, argumentsJson);
  }

  /**
   * True while a snapshot taken right now is still accepted by the session.
   */
  boolean active() { return dispatcher.session.valid(dispatcher.session.snapshot()); }
  boolean callSecurityReady() { return dispatcher.callSecurityReady(); }
  /**
   * The ticket is taken when this method is called, not when the supplier runs. Later calls to
   * getAsBoolean report whether that same document ticket is still valid, so deferred UI work can
   * detect a session or document change in between.
   */
  BooleanSupplier documentCheck() {
    SecureBridgeSession.Ticket ticket = dispatcher.session.snapshot();
    return () -> dispatcher.session.valid(ticket);
  }
  /**
   * Unlike close, this keeps the injected script and the interface registered. It only revokes the
   * session and drops pending story export and outro state; the outro gallery is cleared, not
   * closed.
   */
  void revoke() {
    dispatcher.session.revoke();
    storyExport.abort();
    storyOutro.clear();
  }
  /**
   * Tears down in order: session first, so calls still in flight fail, then story state, then the
   * injected script, then the interface. Running it twice is harmless for the fields checked here,
   * because script is nulled.
   */
  void close() {
    dispatcher.session.close();
    storyExport.abort();
    storyOutro.close();
    // remove is only reached when the feature check that allowed addDocumentStartJavaScript holds.
    if (script != null && WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      script.remove();
    }
    script = null;
    if (keyboardView != null) keyboardView.removeJavascriptInterface(rawName);
  }

  /**
   * Dispatcher callback at the start of a new secure document: work left over from the old
   * document is dropped before telecom and the activity are told.
   */
  @Override public void began() {
    storyExport.abort();
    storyOutro.clear();
    AdminChatTelecom.pageStarted();
    activity.secureDocumentBegan();
  }
  @Override public String owner() { return NativeCallAuthority.owner(activity); }
  /**
   * Compares the owner before and after binding, so rebinding the same account (for example "a" to
   * "a") still returns true and updates the registrar, but keeps the story state and does not
   * notify the activity. Only a real change, such as "a" to "b", aborts the export and clears the
   * gallery.
   */
  @Override public boolean bindOwner(String account) {
    String before = owner();
    boolean bound = NativeCallAuthority.bindOwner(activity, account);
    if (bound) NativeFcmTokenRegistrar.boundAccount(activity, account);
    if (bound && !before.equals(owner())) {
      storyExport.abort();
      storyOutro.clear();
      activity.secureOwnerChanged();
    }
    return bound;
  }
  /**
   * Story state is dropped before the stored authority and the FCM registration are cleared, so
   * nothing in progress outlives the signed-in account.
   */
  @Override public void clearAuth() {
    storyExport.abort();
    storyOutro.clear();
    NativeCallAuthority.clear(activity);
    NativeFcmTokenRegistrar.signedOut(activity);
    activity.secureAuthCleared();
  }
  @Override public void confirmed() { activity.secureClientConfirmed(); }
  @Override public boolean known(String namespace, String method) {
    return SecureBridgeMethods.known(namespace, method);
  }
  @Override public boolean callSensitive(String namespace, String method) {
    return SecureBridgeMethods.callSensitive(namespace, method);
  }
  /**
   * Starts a gallery request only while the outro is in the foreground and the stored owner is
   * non-empty and equals the session owner; otherwise it returns false at once.
   */
  private boolean requestStoryOutroGallery(String requestId, int width) {
    final String owner = owner();
    if (!storyOutroForeground || owner.isEmpty() || !owner.equals(dispatcher.session.owner())) return false;
    BooleanSupplier documentValid = documentCheck();
    // Checked again when the gallery work runs. It fails if the document ticket changed, the outro
    // went to the background, the owner changed from the one captured above, or the activity is
    // finishing or destroyed.
    BooleanSupplier check = () ->
      documentValid.getAsBoolean() && storyOutroForeground && owner.equals(owner()) &&
      !activity.isDestroyed() && !activity.isFinishing();
    // Results are posted through runOnUiThread; the callback receives each photos payload, and the
    // request's boolean outcome is returned to the page.
    return storyOutro.request(requestId, width, check, activity::runOnUiThread, payload -> {
      // Delivery repeats the check and also requires that the current page URL passes
      // CallLaunchPolicy.trusted, so a page loaded after the request does not receive the result.
      if (check.getAsBoolean() && keyboardView != null && CallLaunchPolicy.trusted(keyboardView.getUrl())) {
        // JSONObject.quote turns requestId into an escaped JavaScript string literal; the page
        // function is called only if it exists.
        keyboardView.evaluateJavascript("if(window.__mmxDeliverStoryOutroPhotos)window.__mmxDeliverStoryOutroPhotos(" + JSONObject.quote(requestId) + "," + payload + ");", null);
      }
    });
  }
  /**
   * Passes the fallback flag straight to the gallery and returns whatever Uri it gives back.
   */
  android.net.Uri consumeStoryOutroSelection(boolean fallback) { return storyOutro.consumeSelection(fallback); }
  void resumeStoryOutro() { storyOutroForeground = true; }
  /**
   * Clearing on pause means any pending delivery also fails the foreground test inside the check.
   */
  void pauseStoryOutro() { storyOutroForeground = false; storyOutro.clear(); }
  /**
   * Dispatches an already parsed call. Void methods return the SecureBridgeDispatcher.VOID
   * sentinel, and an unknown namespace or method throws IllegalArgumentException for the
   * dispatcher to handle.
   */
  @Override public Object invoke(String namespace, String method, JSONArray arguments) throws Exception {
    switch (namespace) {
      case "native":
        switch (method) {
          case "getNativeDeviceId": return nativeBridge.getNativeDeviceId();
          case "getNativeDeviceInfo": return nativeBridge.getNativeDeviceInfo();
          case "getNativeDeviceName": return nativeBridge.getNativeDeviceName();
          case "getAdminChatNativeDeviceId": return nativeBridge.getAdminChatNativeDeviceId();
          case "getDeviceId": return nativeBridge.getDeviceId();
          case "getInstallId": return nativeBridge.getInstallId();
          case "getOfflineRuntimeVersion": return nativeBridge.getOfflineRuntimeVersion();
          case "getLocationJson": return nativeBridge.getLocationJson();
          case "getLastKnownLocationJson": return nativeBridge.getLastKnownLocationJson();
          case "getAdminChatLocationJson": return nativeBridge.getAdminChatLocationJson();
          case "requestLocation": nativeBridge.requestLocation(); return SecureBridgeDispatcher.VOID;
          case "hasNotificationPermission": return nativeBridge.hasNotificationPermission();
          case "requestNotificationPermission": nativeBridge.requestNotificationPermission(); return SecureBridgeDispatcher.VOID;
          case "requestPermissions": nativeBridge.requestPermissions(); return SecureBridgeDispatcher.VOID;
          case "ensureNotificationPermission": nativeBridge.ensureNotificationPermission(); return SecureBridgeDispatcher.VOID;
          case "requestPictureInPicture": nativeBridge.requestPictureInPicture(); return SecureBridgeDispatcher.VOID;
          case "enterPictureInPicture": nativeBridge.enterPictureInPicture(); return SecureBridgeDispatcher.VOID;
          case "enterPip": nativeBridge.enterPip(); return SecureBridgeDispatcher.VOID;
          case "enterPiP": nativeBridge.enterPiP(); return SecureBridgeDispatcher.VOID;
          case "canUsePictureInPicture": return nativeBridge.canUsePictureInPicture();
          case "isPictureInPictureActive": return nativeBridge.isPictureInPictureActive();
          // Runs only when there are no arguments; any arguments make it a no-op that still
          // returns VOID.
          case "showInstalledReleaseNotes": if (arguments.length() == 0) nativeBridge.showInstalledReleaseNotes(); return SecureBridgeDispatcher.VOID;
          // optString(0, null) gives null when the first argument is absent; the same pattern is
          // used by every one-argument string call below.
          case "minimizeCallToPictureInPicture": nativeBridge.minimizeCallToPictureInPicture(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "canUseFullScreenCall": return nativeBridge.canUseFullScreenCall();
          case "requestWindowInsets": return nativeBridge.requestWindowInsets(arguments.optString(0, null));
          case "sendInsets": return nativeBridge.sendInsets(arguments.optString(0, null));
          case "reportInsets": return nativeBridge.reportInsets(arguments.optString(0, null));
          case "refreshInsets": return nativeBridge.refreshInsets(arguments.optString(0, null));
          case "requestInsets": return nativeBridge.requestInsets(arguments.optString(0, null));
          case "getInsets": return nativeBridge.getInsets(arguments.optString(0, null));
          case "getBottomInset": return nativeBridge.getBottomInset(arguments.optString(0, null));
          case "getSystemCallDiagnostics": return nativeBridge.getSystemCallDiagnostics();
          case "getSystemCallStatus": return nativeBridge.getSystemCallStatus(arguments.optString(0, null));
          case "requestVoicePermission":
            nativeBridge.requestVoicePermission();
            return SecureBridgeDispatcher.VOID;
          case "getVoicePermissionState": return nativeBridge.getVoicePermissionState();
          case "getPushDebug": return nativeBridge.getPushDebug();
          case "requestFcmToken": nativeBridge.requestFcmToken(); return SecureBridgeDispatcher.VOID;
          case "enablePushNow": return nativeBridge.enablePushNow();
          case "ensureFullPushSetup": return nativeBridge.ensureFullPushSetup();
          case "openNotificationSettings": nativeBridge.openNotificationSettings(); return SecureBridgeDispatcher.VOID;
          case "showLocalNotification": nativeBridge.showLocalNotification(arguments.optString(0, null), arguments.optString(1, null)); return SecureBridgeDispatcher.VOID;
          case "showLocalTestNotification": return nativeBridge.showLocalTestNotification();
          case "refreshFcmToken": nativeBridge.refreshFcmToken(); return SecureBridgeDispatcher.VOID;
          case "showAppUpdateSettings": if (arguments.length() == 0) nativeBridge.showAppUpdateSettings(); return SecureBridgeDispatcher.VOID;
          case "openChannelNotificationSettings": nativeBridge.openChannelNotificationSettings(); return SecureBridgeDispatcher.VOID;
          // Needs exactly two arguments, a String and a Number. The preview width is at least 1: a
          // second argument of 0 or -5 gives 1, and 2.7 truncates to 2 through optInt. Any other
          // shape returns false.
          case "requestStoryOutroGallery":
            return arguments.length() == 2 && arguments.opt(0) instanceof String &&
              arguments.opt(1) instanceof Number &&
              requestStoryOutroGallery(arguments.optString(0, ""), Math.max(1, arguments.optInt(1, 360)));
          case "requestStoryOutroPhotos":
            // Same request path with a width of 0, the legacy mode, and only the argument count is
            // checked, not the argument type.
            return arguments.length() == 1 && requestStoryOutroGallery(arguments.optString(0, ""), 0);
          case "loadMoreStoryOutroGallery":
            return arguments.length() == 1 && storyOutro.loadMore(arguments.optString(0, ""));
          case "chooseStoryOutroPhoto":
            // Uses the same owner test as the gallery request. A missing or non-numeric index
            // becomes -1, and the gallery decides whether to accept it.
            return arguments.length() == 2 && !owner().isEmpty() && owner().equals(dispatcher.session.owner()) &&
              storyOutro.arm(arguments.optString(0, ""), arguments.optInt(1, -1));
          case "clearStoryOutroPhotos":
            // Clears a single request only with exactly one argument; other counts do nothing but
            // still return VOID.
            if (arguments.length() == 1) storyOutro.clear(arguments.optString(0, ""));
            return SecureBridgeDispatcher.VOID;
          case "prepareStoryGallery": {
            // False on a wrong argument count or if the native preparation fails, true otherwise.
            if (arguments.length() != 0 || !nativeBridge.prepareStoryGallery()) return false;
            return true;
          }
          case "beginStoryFileExport": {
            final String storyOwner = owner();
            // Unlike the other story calls, a rejected begin returns null instead of false. It
            // needs two arguments and the same non-empty owner that matches the session.
            if (arguments.length() != 2 || storyOwner.isEmpty() || !storyOwner.equals(dispatcher.session.owner())) return null;
            // A second argument that is absent or not numeric becomes 0L before it reaches the
            // exporter.
            return storyExport.begin(arguments.optString(0, ""), arguments.optLong(1, 0L));
          }
          case "writeStoryFileExport":
            // Write and finish have no owner check of their own; they depend on whatever begin set
            // up, and return false on a wrong argument count.
            return arguments.length() == 2 && storyExport.write(arguments.optString(0, ""), arguments.optString(1, ""));
          case "finishStoryFileExport":
            return arguments.length() == 2 && storyExport.finish(arguments.optString(0, ""), arguments.optBoolean(1, false));
          // Missing or non-numeric coordinates become 0.0.
          case "openMaps": nativeBridge.openMaps(arguments.optDouble(0, 0), arguments.optDouble(1, 0)); return SecureBridgeDispatcher.VOID;
          case "setActiveConversation": nativeBridge.setActiveConversation(arguments.optString(0, null), arguments.optString(1, null)); return SecureBridgeDispatcher.VOID;
          case "setAdminChatActiveConversation": nativeBridge.setAdminChatActiveConversation(arguments.optString(0, null), arguments.optString(1, null)); return SecureBridgeDispatcher.VOID;
          case "clearActiveConversation": nativeBridge.clearActiveConversation(); return SecureBridgeDispatcher.VOID;
          case "clearAdminChatNotifications": nativeBridge.clearAdminChatNotifications(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "clearAllAdminChatNotifications": nativeBridge.clearAllAdminChatNotifications(); return SecureBridgeDispatcher.VOID;
          case "cancelAdminChatNotifications": nativeBridge.cancelAdminChatNotifications(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "cancelAllAdminChatNotifications": nativeBridge.cancelAllAdminChatNotifications(); return SecureBridgeDispatcher.VOID;
          case "clearConversationNotifications": nativeBridge.clearConversationNotifications(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "cancelConversationNotifications": nativeBridge.cancelConversationNotifications(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "speakTextAck": return nativeBridge.speakTextAck(arguments.optString(0, null));
          case "ttsSpeakAck": return nativeBridge.ttsSpeakAck(arguments.optString(0, null));
          case "voicemailSpeakAck": return nativeBridge.voicemailSpeakAck(arguments.optString(0, null));
          case "speakVoicemailAck": return nativeBridge.speakVoicemailAck(arguments.optString(0, null));
          case "requestLocationPermissionForChat": nativeBridge.requestLocationPermissionForChat(); return SecureBridgeDispatcher.VOID;
          case "ensureLocationPermission": nativeBridge.ensureLocationPermission(); return SecureBridgeDispatcher.VOID;
          case "requestLocationPermission": nativeBridge.requestLocationPermission(); return SecureBridgeDispatcher.VOID;
          case "hasVoicePermission": return nativeBridge.hasVoicePermission();
          case "openBatteryReliabilitySettings": nativeBridge.openBatteryReliabilitySettings(); return SecureBridgeDispatcher.VOID;
          case "showChatBubbleSettings": nativeBridge.showChatBubbleSettings(); return SecureBridgeDispatcher.VOID;
          case "openBubbleInMainChat": nativeBridge.openBubbleInMainChat(); return SecureBridgeDispatcher.VOID;
          case "requestFullScreenCallPermission": nativeBridge.requestFullScreenCallPermission(); return SecureBridgeDispatcher.VOID;
          case "voiceCallState": nativeBridge.voiceCallState(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "setVoiceSpeaker": nativeBridge.setVoiceSpeaker(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "isVoiceSpeakerOn": return nativeBridge.isVoiceSpeakerOn();
          case "getVoiceAudioRoute": return nativeBridge.getVoiceAudioRoute();
          case "setVoiceAudioRoute": nativeBridge.setVoiceAudioRoute(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "setVoicePipEnabled": nativeBridge.setVoicePipEnabled(arguments.optString(0, null)); return SecureBridgeDispatcher.VOID;
          case "endVoiceCallMode": nativeBridge.endVoiceCallMode(); return SecureBridgeDispatcher.VOID;
          case "editBluetoothContact": {
            // Read before the length check but used only after it. An index of 0, a negative index
            // or the wrong argument count returns false without posting anything.
            final int index = arguments.optInt(0, 0);
            if (arguments.length() != 2 || index <= 0) return false;
            final String name = arguments.optString(1, "");
            // The ticket is captured on the binder thread before posting, so the UI-thread edit
            // can check whether the document is still the one that asked for it. Returning true
            // means the edit was posted, not that it finished.
            final BooleanSupplier check = documentCheck();
            activity.runBridgeUi(() -> activity.editBluetoothContact(index, name, check));
            return true;
          }
          default:
            throw new IllegalArgumentException("unknown method");
        }
      // Forwarded to the keyboard WebView given to install. getMeta and getChunk return its
      // result, while forget discards it and returns VOID.
      case "keyboard":
        switch (method) {
          case "getMeta":
          case "getChunk":
            return keyboardView.invokeKeyboardBridge(method, arguments);
          case "forget":
            keyboardView.invokeKeyboardBridge(method, arguments);
            return SecureBridgeDispatcher.VOID;
          default:
            throw new IllegalArgumentException("unknown method");
        }
      // Except for the two status getters, every call is posted with runBridgeUi and returns VOID
      // before the notification work runs. The getters run right away on the calling thread
      // through callBridge, not through the native namespace's NativeBridge versions of the same
      // names.
      case "call":
        switch (method) {
          case "showActiveCallNotification": activity.runBridgeUi(() -> callBridge.showActiveCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "updateCallNotification": activity.runBridgeUi(() -> callBridge.updateCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "showCallNotification": activity.runBridgeUi(() -> callBridge.showCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "updateSystemCall": activity.runBridgeUi(() -> callBridge.updateSystemCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "moveCallToNotification": activity.runBridgeUi(() -> callBridge.moveCallToNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "notifyOngoingCall": activity.runBridgeUi(() -> callBridge.notifyOngoingCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "showOngoingCallNotification": activity.runBridgeUi(() -> callBridge.showOngoingCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "updateOngoingCallNotification": activity.runBridgeUi(() -> callBridge.updateOngoingCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "hideOngoingCallNotification": activity.runBridgeUi(() -> callBridge.hideOngoingCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "removeCallNotification": activity.runBridgeUi(() -> callBridge.removeCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "cancelOngoingCallNotification": activity.runBridgeUi(() -> callBridge.cancelOngoingCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "endSystemCall": activity.runBridgeUi(() -> callBridge.endSystemCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "moveTaskToBack": activity.runBridgeUi(() -> callBridge.moveTaskToBack(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "hideAppButKeepCall": activity.runBridgeUi(() -> callBridge.hideAppButKeepCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "minimizeApp": activity.runBridgeUi(() -> callBridge.minimizeApp(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "minimizeCall": activity.runBridgeUi(() -> callBridge.minimizeCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "setCallMinimized": activity.runBridgeUi(() -> callBridge.setCallMinimized(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "keepCallNotification": activity.runBridgeUi(() -> callBridge.keepCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "sendAppToBackground": activity.runBridgeUi(() -> callBridge.sendAppToBackground(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "backgroundCallPanel": activity.runBridgeUi(() -> callBridge.backgroundCallPanel(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "minimizeCallPanel": activity.runBridgeUi(() -> callBridge.minimizeCallPanel(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "moveAppToBackground": activity.runBridgeUi(() -> callBridge.moveAppToBackground(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "goHome": activity.runBridgeUi(() -> callBridge.goHome(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "onCallMinimized": activity.runBridgeUi(() -> callBridge.onCallMinimized(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "onBackMinimizeCall": activity.runBridgeUi(() -> callBridge.onBackMinimizeCall(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "onCallEnded": activity.runBridgeUi(() -> callBridge.onCallEnded(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "getSystemCallStatus": return callBridge.getSystemCallStatus(arguments.optString(0, null));
          case "getSystemCallDiagnostics": return callBridge.getSystemCallDiagnostics();
          case "cancelCallNotification": activity.runBridgeUi(() -> callBridge.cancelCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "dismissCallNotification": activity.runBridgeUi(() -> callBridge.dismissCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          case "clearCallNotification": activity.runBridgeUi(() -> callBridge.clearCallNotification(arguments.optString(0, null))); return SecureBridgeDispatcher.VOID;
          default:
            throw new IllegalArgumentException("unknown method");
        }
      // Reached for any namespace other than the three above.
      default:
        throw new IllegalArgumentException("unknown namespace");
    }
  }
}
