/*
 * Supplies one of two self-invoking JavaScript programs as a string for a caller to run in the
 * admin chat page, chosen by a boolean. The menu script inserts a button after the element with id
 * mmxAdminChatAndroidPushBtn, and that button calls showChatBubbleSettings on
 * window.AdminChatNative. The window script fills the screen with the mmxAdminChatPanel element.
 * It hides every sibling along the panel's ancestor chain and adds a style element keyed to the
 * mmx-native-chat-bubble class on html. When the header button container and openBubbleInMainChat
 * exist, it also prepends a button that calls that method.
 */
package hu.dortetra.adminchat;

/**
 * JavaScript snippets injected into the admin chat WebView for the chat bubble feature.
 */
final class ChatBubbleWebUi {
    /**
     * The private, empty constructor stops the class from being instantiated, since it only holds
     * the static script method and its constants.
     */
    private ChatBubbleWebUi() {}

    /**
     * Returns a script body for the caller to evaluate; nothing here runs it. Each script first
     * checks for a marker id (mmxAdminChatBubbleSettings or mmxNativeBubbleStyle) and returns if
     * it is already present. Evaluating the same script again on one page therefore adds no second
     * button or style element. A script also returns when window.AdminChatNative is missing, so
     * running it before that object exists does nothing and has to be repeated later.
     */
    static String script(boolean windowMode) {
        // True selects WINDOW and false selects MENU; for example, script(false) yields the menu
        // script, which also does nothing unless the push button exists and showChatBubbleSettings
        // is a function. WINDOW's hiding loop walks from the panel up to body. For a panel inside
        // a main element inside body, it hides the panel's other siblings, then main's siblings,
        // skipping SCRIPT, STYLE and LINK tags. The hiding sets inline important styles, so
        // removing the html class alone would not bring the hidden elements back.
        return windowMode ? WINDOW : MENU;
    }

    // Add the native bubble settings entry right after the push notification button.
    private static final String MENU = "(() => {\n"
            + "  const push = document.getElementById('mmxAdminChatAndroidPushBtn');\n"
            + "  const native = window.AdminChatNative;\n"
            + "  if (!push || !native || typeof native.showChatBubbleSettings !== 'function'\n"
            + "      || document.getElementById('mmxAdminChatBubbleSettings')) return;\n"
            + "  const button = document.createElement('button');\n"
            + "  button.id = 'mmxAdminChatBubbleSettings';\n"
            + "  button.type = 'button';\n"
            + "  button.className = 'mmxAdminChatPushBtn';\n"
            + "  const icon = document.createElement('span');\n"
            + "  icon.className = 'mmxAdminChatBtnIcon';\n"
            + "  icon.setAttribute('aria-hidden', 'true');\n"
            + "  icon.textContent = '◉';\n"
            + "  const text = document.createElement('span');\n"
            + "  text.className = 'mmxAdminChatBtnLabel';\n"
            + "  text.textContent = 'Chatbuborékok';\n"
            + "  button.append(icon, text);\n"
            + "  button.addEventListener('click', () => native.showChatBubbleSettings());\n"
            + "  push.after(button);\n"
            + "})();\n";

    // Hide only non-chat chrome by walking up the existing DOM tree. This keeps
    // the current authenticated state, listeners and message rendering intact.
    private static final String WINDOW = "(() => {\n"
            + "  const panel = document.getElementById('mmxAdminChatPanel');\n"
            + "  const native = window.AdminChatNative;\n"
            + "  if (!panel || !native || document.getElementById('mmxNativeBubbleStyle')) return;\n"
            + "  document.documentElement.classList.add('mmx-native-chat-bubble');\n"
            + "  // Keep existing chat listeners and authentication, but expose only the thread.\n"
            + "  for (let branch = panel; branch && branch !== document.body; branch = branch.parentElement) {\n"
            + "    for (const sibling of branch.parentElement.children) {\n"
            + "      if (sibling !== branch && !['SCRIPT','STYLE','LINK'].includes(sibling.tagName))\n"
            + "        sibling.style.setProperty('display', 'none', 'important');\n"
            + "    }\n"
            + "  }\n"
            + "  const style = document.createElement('style');\n"
            + "  style.id = 'mmxNativeBubbleStyle';\n"
            + "  style.textContent = `\n"
            + "    html.mmx-native-chat-bubble, html.mmx-native-chat-bubble body {\n"
            + "      margin: 0 !important; padding: 0 !important; overflow: hidden !important;\n"
            + "      width: 100% !important; height: 100% !important; min-height: 0 !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel {\n"
            + "      position: fixed !important; inset: 0 !important; margin: 0 !important;\n"
            + "      width: 100% !important; max-width: none !important;\n"
            + "      height: 100% !important; max-height: none !important; min-height: 0 !important;\n"
            + "      border: 0 !important; border-radius: 0 !important;\n"
            + "      --mmx-safe-bottom: 0px; --mmx-native-bottom: 0px;\n"
            + "    }\n"
            // Light colors for the panel, header, footer, messages and input in bubble mode.
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel:not(.home-mode) {\n"
            + "      background: #f8faff !important;\n"
            + "      color: #172139 !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel:not(.home-mode) :is(.mmxAdminChatHead,.mmxAdminChatFoot) {\n"
            + "      background: #f3f6ff !important;\n"
            + "      color: #172139 !important;\n"
            + "      border-color: #dae2f5 !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel:not(.home-mode) :is(.mmxAdminChatMainTitle,.mmxAdminChatCurrentRoom) {\n"
            + "      color: #172139 !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel .mmxAdminChatBubble {\n"
            + "      background: #e7ecf8 !important;\n"
            + "      color: #172139 !important;\n"
            + "      border-color: transparent !important;\n"
            + "      border-radius: 20px !important;\n"
            + "      box-shadow: none !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel .mmxAdminChatMsg.mine .mmxAdminChatBubble {\n"
            + "      background: #d6e2ff !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel .mmxAdminChatMsgBody {\n"
            + "      color: #172139 !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel #mmxAdminChatInputWrap {\n"
            + "      background: #e8eeff !important;\n"
            + "      border-radius: 24px !important;\n"
            + "      border-color: transparent !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel #mmxAdminChatIn {\n"
            + "      color: #172139 !important;\n"
            + "    }\n"
            // Hide the panel's back, minimize, pop-out and voice header buttons in bubble mode.
            + "    html.mmx-native-chat-bubble #mmxAdminChatPanel:not(.home-mode)\n"
            + "      :is(#mmxAdminChatBack,#mmxAdminChatMinBtn,#mmxAdminChatPopBtn,#mmxAdminChatVoiceHeadBtn) {\n"
            + "      display: none !important;\n"
            + "    }\n"
            + "    html.mmx-native-chat-bubble #mmxNativeBubbleFull {\n"
            + "      background: #e5ecff;\n"
            + "      color: #23448e;\n"
            + "      border: none;\n"
            + "      border-radius: 50%;\n"
            + "      width: 36px;\n"
            + "      height: 36px;\n"
            + "      font-size: 19px;\n"
            + "      flex-shrink: 0;\n"
            + "    }\n"
            + "  `;\n"
            + "  document.head.append(style);\n"
            // Add a header button that opens the bubble's conversation in the main chat.
            + "  const header = panel.querySelector('.mmxAdminChatHeadBtns');\n"
            + "  if (header && typeof native.openBubbleInMainChat === 'function') {\n"
            + "    const full = document.createElement('button');\n"
            + "    full.type = 'button';\n"
            + "    full.id = 'mmxNativeBubbleFull';\n"
            + "    full.title = 'Megnyitás a Chatelek appban';\n"
            + "    full.setAttribute('aria-label', full.title);\n"
            + "    full.textContent = '⤢';\n"
            + "    full.addEventListener('click', () => native.openBubbleInMainChat());\n"
            + "    header.prepend(full);\n"
            + "  }\n"
            + "})();\n";
}
