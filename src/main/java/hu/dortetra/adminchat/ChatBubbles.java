/*
 * Keeps chat message notifications, one card per conversation, and the on/off switch for them,
 * stored in a private preferences file that only counts as on while AdminChatApplication reports
 * the user unlocked. post turns a message into a MessagingStyle card tagged by conversation,
 * stores the message id in the card's extras, skips ids no newer than the one already shown, and
 * then shows a floating chat head. Turning the feature off clears the floating heads and chat
 * activities and reposts existing cards without bubble metadata. Two setup paths share the
 * SETUP_SHOWN and SETUP_DIALOG flags: a one-time setup notification and a dialog asking for the
 * overlay permission. conversationUrl and chatIntent build view intents that
 * conversationFromIntent parses back into an id.
 */
package hu.dortetra.adminchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.util.List;
import java.util.Locale;

final class ChatBubbles {
  /**
   * Preferences file holding the "enabled" switch and both setup flags.
   */
  private static final String PREFS = "adminchat_chat_bubbles";
  /**
   * Extras key for the id of the newest message on a card; isBubbleRecord requires it to be above
   * zero.
   */
  private static final String MID = "mmx_bubble_latest_message";
  /**
   * Card tag is this prefix plus the conversation id, always posted with notification id 0;
   * conversation 12 gives "adminchat-conv-12".
   */
  private static final String TAG_PREFIX = "adminchat-conv-";
  private static final String SETUP_CHANNEL = "chat_bubble_setup";
  private static final String SETUP_TAG = "chat-bubble-setup";
  /**
   * Set once the overlay dialog was shown or the permission was found already granted; it also
   * stops the setup notification.
   */
  private static final String SETUP_DIALOG = "overlay_dialog_151";
  /**
   * Set once the setup notification was posted, the dialog shown or the permission found granted;
   * auto offers stop once it is set.
   */
  private static final String SETUP_SHOWN = "overlay_enablement_offered_151";
  /**
   * Channel and id of an older status notification that migrate cancels and deletes.
   */
  private static final String LEGACY_STATUS_CHANNEL = "floating_chat_controls";
  private static final int LEGACY_STATUS_ID = 7_190_151;
  private static final String CHAT =
    "https://app.example/?pwa=1&adminchat_app=1&open_adminchat=1&open_chat=";
  private static final int HEIGHT_DP = 600;

  private ChatBubbles() {
  }

  /**
   * Reads false while the user is locked; with no stored value the feature counts as on.
   */
  static boolean isEnabled(Context context) {
    return AdminChatApplication.isUserUnlocked(context)
      && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean("enabled", true);
  }

  /**
   * A locked user makes this a no-op with nothing stored. Turning on only stores the flag, while
   * turning off also tears down every visible trace.
   */
  static synchronized void setEnabled(Context context, boolean enabled) {
    if (!AdminChatApplication.isUserUnlocked(context)) return;
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit().putBoolean("enabled", enabled).apply();
    if (enabled) return;
    FloatingChatHeads.get(context).clear();
    ChatBubbleActivity.discardAll();
    NotificationManager manager =
      context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    manager.cancel(SETUP_TAG, 0);
    // Only cards that isBubbleRecord accepts and that still carry bubble metadata are rebuilt in
    // place with recoverBuilder. A card that cannot be rebuilt is cancelled.
    StatusBarNotification[] statuses = manager.getActiveNotifications();
    for (StatusBarNotification status : statuses) {
      Notification notification = status.getNotification();
      if (isBubbleRecord(status)
        && notification.getBubbleMetadata() != null) {
        try {
          manager.notify(status.getTag(), status.getId(),
            Notification.Builder.recoverBuilder(context, notification)
              .setBubbleMetadata(null).setOnlyAlertOnce(true)
              .setAutoCancel(true).build());
        } catch (RuntimeException e) {
          manager.cancel(status.getTag(), status.getId());
        }
      }
    }
  }

  // Posts a one-time setup notification pointing to the overlay permission.
  static synchronized void offerEnablement(Context context) {
    // The checks run in order: feature off, already offered, dialog already shown, then permission
    // already granted. Each stops before anything is posted.
    if (!isEnabled(context)) return;
    SharedPreferences prefs = context.getSharedPreferences(PREFS,
      Context.MODE_PRIVATE);
    if (prefs.getBoolean(SETUP_SHOWN, false)) return;
    if (prefs.getBoolean(SETUP_DIALOG, false)) {
      // The dialog was already shown; count it as offered.
      prefs.edit().putBoolean(SETUP_SHOWN, true).apply();
      return;
    }
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    try {
      // With the permission already granted, nothing is posted, and the flag is set so later calls
      // return early.
      if (Settings.canDrawOverlays(context)) {
        prefs.edit().putBoolean(SETUP_SHOWN, true).apply();
        return;
      }
      // Returns without setting the flag, so a later call tries again once notifications are
      // allowed.
      if (!manager.areNotificationsEnabled()) return;
      NotificationChannel channel = new NotificationChannel(SETUP_CHANNEL,
        context.getText(R.string.chat_bubble_setup_channel),
        NotificationManager.IMPORTANCE_HIGH);
      channel.setSound(null, null);
      channel.enableVibration(false);
      manager.createNotificationChannel(channel);
      Intent open = new Intent(context, MainActivity.class)
        .setAction("hu.dortetra.adminchat.SETUP_BUBBLE")
        .putExtra("bubble_setup", true);
      // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls; the
      // tap and the action button share it.
      PendingIntent pending = PendingIntent.getActivity(context,
        151, open, PendingIntent.FLAG_UPDATE_CURRENT
          | PendingIntent.FLAG_IMMUTABLE);
      CharSequence text = context.getText(R.string.chat_bubble_setup_text);
      Notification notification = new NotificationCompat.Builder(context, SETUP_CHANNEL)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(context.getText(R.string.chat_bubble_setup_title))
        .setContentText(text)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
        .setContentIntent(pending)
        .addAction(0, context.getText(R.string.chat_bubble_open_settings),
          pending)
        .setAutoCancel(true).setOnlyAlertOnce(true).build();
      manager.notify(SETUP_TAG, 0, notification);
      // Marked as offered only after notify returned, so a throw before this point leaves it
      // unmarked.
      prefs.edit().putBoolean(SETUP_SHOWN, true).apply();
    } catch (RuntimeException e) {
      // Not marked as offered, so a later call tries again.
    }
  }

  /**
   * Overload that passes an empty avatar URL on to FloatingChatHeads.
   */
  static synchronized boolean post(
    Context context,
    NotificationManager manager,
    NotificationCompat.Builder notification,
    String type,
    int conversationId,
    int messageId,
    String name,
    String message
  ) {
    return post(context, manager, notification, type, conversationId,
      messageId, name, message, "");
  }

  static synchronized boolean post(
    Context context,
    NotificationManager manager,
    NotificationCompat.Builder notification,
    String type,
    int conversationId,
    int messageId,
    String name,
    String message,
    String avatarUrl
  ) {
    // Only "msg" events with positive conversation and message ids are handled, and only while
    // enabled. Otherwise false and the builder is left untouched.
    if (!"msg".equals(type) || conversationId <= 0 || messageId <= 0
      || !isEnabled(context)) return false;
    String tag = TAG_PREFIX + conversationId;
    String person;
    NotificationCompat.MessagingStyle style;
    Bundle extras;
    try {
      // Finds this conversation's current card by tag, id 0 and a stored message id.
      StatusBarNotification[] statuses = manager.getActiveNotifications();
      Notification latest = null;
      for (StatusBarNotification status : statuses) {
        if (tag.equals(status.getTag()) && status.getId() == 0
          && isBubbleRecord(status)) {
          latest = status.getNotification();
          // Already showing this message or a newer one.
          if (latest.extras.getInt(MID) >= messageId) return true;
          break;
        }
      }
      // A null or blank name falls back to the app name string. Names over 48 code points are cut
      // by code point so a surrogate pair is never split, so a 60-code-point name keeps its first
      // 48.
      person = name == null ? "" : name.trim();
      if (person.isEmpty()) person = context.getString(R.string.chat_bubble_app_name);
      if (person.codePointCount(0, person.length()) > 48) {
        person = person.substring(0, person.offsetByCodePoints(0, 48));
      }
      // The icon shows the first code point of the final name, which the fallback above keeps
      // non-empty.
      IconCompat avatar = avatar(person);
      Person other = new Person.Builder().setName(person).setIcon(avatar).build();
      // The local user is the MessagingStyle owner, and the sender is the other person, with group
      // mode off.
      style =
        new NotificationCompat.MessagingStyle(
          new Person.Builder().setName(context.getText(R.string.chat_bubble_self)).build())
          .setGroupConversation(false);
      if (latest != null) {
        NotificationCompat.MessagingStyle old =
          NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(latest);
        if (old != null) {
          // Carry over the last few messages of the existing card.
          List<NotificationCompat.MessagingStyle.Message> previous = old.getMessages();
          int tail = previous.size();
          // Keeps at most the last four old messages, so the rebuilt card holds up to five. With 6
          // old messages, indices 2 to 5 are copied before the new one.
          for (int i = Math.max(0, tail - 4); i < tail; i++) {
            style.addMessage(previous.get(i));
          }
        }
      }
      // A null or empty message text is shown as the "new message" string.
      style.addMessage(message == null || message.isEmpty()
          ? context.getText(R.string.chat_bubble_new_message) : message,
        System.currentTimeMillis(), other);
      // The new id travels in the extras so the next post and isBubbleRecord can read it.
      extras = new Bundle();
      extras.putInt(MID, messageId);
    } catch (RuntimeException e) {
      return false;
    }
    try {
      // Cards are posted without bubble metadata and alert on every new message, since
      // only-alert-once is off.
      notification.addExtras(extras).setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setStyle(style).setAutoCancel(true).setOnlyAlertOnce(false)
        .setBubbleMetadata(null);
      // Same tag and id 0 replace the conversation's previous card instead of adding one.
      manager.notify(tag, 0, notification.build());
      // A throw from notify or from the floating head lands in the catch below.
      FloatingChatHeads.get(context)
        .show(conversationId, messageId, person, avatarUrl, message);
      return true;
    } catch (RuntimeException e) {
      // Reset the builder to a plain text notification.
      notification.getExtras().remove(MID);
      notification.setBubbleMetadata(null).setShortcutId(null).setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
      return false;
    }
  }

  static synchronized boolean markRead(Context context, NotificationManager manager,
    StatusBarNotification status) {
    return false;
  }

  /**
   * A card counts only with the conversation tag prefix and a positive stored message id.
   */
  private static boolean isBubbleRecord(StatusBarNotification status) {
    String tag = status.getTag();
    return tag != null && tag.startsWith(TAG_PREFIX)
      && status.getNotification().extras.getInt(MID) > 0;
  }

  /**
   * arrivingTag must be "adminchat-msg-<conversationId>-<messageId>". Example: a card holding 5
   * and tag "adminchat-msg-12-7" with conversationId 12 gives true, since 5 < 7. A wrong prefix or
   * a non-numeric tail gives false.
   */
  static boolean isOlderThan(StatusBarNotification status, int conversationId,
    String arrivingTag) {
    if (!isBubbleRecord(status)) return false;
    String prefix = "adminchat-msg-" + conversationId + "-";
    if (!arrivingTag.startsWith(prefix)) return false;
    try {
      return status.getNotification().extras.getInt(MID)
        < Integer.parseInt(arrivingTag.substring(prefix.length()));
    } catch (NumberFormatException e) {
      return false;
    }
  }

  // True when the tag names this record's conversation and its latest message.
  static boolean matchesMessage(StatusBarNotification status, String tag) {
    // Example: card tag "adminchat-conv-12" holding message 7 matches only "adminchat-msg-12-7".
    if (!isBubbleRecord(status)) return false;
    int message = status.getNotification().extras.getInt(MID);
    String conversation = status.getTag().substring(TAG_PREFIX.length());
    return tag.equals("adminchat-msg-" + conversation + "-" + message);
  }

  /**
   * The id appears both as the open_chat query value and in the "#c=" fragment; id 12 ends in
   * "open_chat=12#c=12".
   */
  static String conversationUrl(int id) {
    return CHAT + id + "#c=" + id;
  }

  /**
   * Explicit VIEW intent for the given activity, carrying the conversation URL and both ids as
   * extras.
   */
  static Intent chatIntent(Context context, Class<?> activity, int id, int message) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(conversationUrl(id)),
      context, activity).putExtra("conversation_id", id)
      .putExtra("message_id", message);
  }

  /**
   * Returns 0 for anything but a VIEW intent whose URL is exactly conversationUrl of a positive
   * id. Extra parameters, a mismatched fragment, or a missing or non-numeric open_chat value also
   * give 0, since parse failures are caught.
   */
  static int conversationFromIntent(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return 0;
    String url = intent.getDataString();
    if (url == null || !url.startsWith(CHAT)) return 0;
    try {
      int id = Integer.parseInt(intent.getData().getQueryParameter("open_chat"));
      return id > 0 && url.equals(conversationUrl(id)) ? id : 0;
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * Draws a 108 px round icon, a filled circle of radius 52 centred at 54, with the uppercased
   * first code point of the name. The name must not be empty.
   */
  private static IconCompat avatar(String name) {
    Bitmap b = Bitmap.createBitmap(108, 108, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xff546fe8);
    c.drawCircle(54, 54, 52, paint);
    paint.setColor(0xffffffff);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(42);
    paint.setTextAlign(Paint.Align.CENTER);
    String initials = name.substring(0, name.offsetByCodePoints(0, 1))
      .toUpperCase(Locale.ROOT);
    // Ascent is negative, so subtracting half of ascent plus descent moves the baseline down and
    // centres the glyph vertically on 54.
    c.drawText(initials, 54, 54 - (paint.ascent() + paint.descent()) / 2f, paint);
    return IconCompat.createWithBitmap(b);
  }

  /**
   * Opens this package's overlay permission screen.
   */
  private static Intent systemSettingsIntent(Context context) {
    return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
      Uri.parse("package:" + context.getPackageName()));
  }

  /**
   * Cancels the legacy notification and deletes its channel if that channel still exists. Cards
   * that still carry bubble metadata are reposted without it, or cancelled if rebuilding throws.
   * offerForeground runs this first.
   */
  static void migrate(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    if (manager.getNotificationChannel(LEGACY_STATUS_CHANNEL) != null) {
      manager.cancel(LEGACY_STATUS_ID);
      manager.deleteNotificationChannel(LEGACY_STATUS_CHANNEL);
    }
    StatusBarNotification[] statuses = manager.getActiveNotifications();
    for (StatusBarNotification status : statuses) {
      // Repost existing records without bubble metadata.
      if (isBubbleRecord(status) && status.getNotification().getBubbleMetadata() != null) {
        try {
          manager.notify(status.getTag(), status.getId(),
            Notification.Builder.recoverBuilder(context, status.getNotification())
              .setBubbleMetadata(null).setAutoCancel(true).setOnlyAlertOnce(true)
              .build());
        } catch (RuntimeException e) {
          manager.cancel(status.getTag(), status.getId());
        }
      }
    }
  }

  // Asks for the overlay permission once, or every time when requested manually.
  static void offerForeground(Activity activity, boolean manual) {
    // Does nothing for a finishing activity or while the feature is off. migrate runs before any
    // dialog.
    if (activity.isFinishing() || !isEnabled(activity)) return;
    migrate(activity);
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    // A granted permission sets both flags and removes the setup notification, so neither offer
    // appears again.
    if (Settings.canDrawOverlays(activity)) {
      prefs.edit().putBoolean(SETUP_SHOWN, true).putBoolean(SETUP_DIALOG, true).apply();
      if (manager != null) manager.cancel(SETUP_TAG, 0);
      return;
    }
    // Automatic calls stop once either flag is set; manual calls always show the dialog.
    if (!manual && (prefs.getBoolean(SETUP_SHOWN, false)
      || prefs.getBoolean(SETUP_DIALOG, false))) {
      return;
    }
    new AlertDialog.Builder(activity)
      .setTitle(R.string.chat_bubble_permission_title)
      .setMessage(R.string.chat_bubble_permission_message)
      .setPositiveButton(R.string.chat_bubble_permission_allow,
        (d, w) -> openSystemSettings(activity))
      .setNegativeButton(R.string.chat_bubble_permission_later, null)
      .show();
    // Both flags are set as soon as the dialog is shown, whichever button is pressed later, and
    // the setup notification is dropped.
    prefs.edit().putBoolean(SETUP_DIALOG, true).putBoolean(SETUP_SHOWN, true).apply();
    if (manager != null) manager.cancel(SETUP_TAG, 0);
  }

  /**
   * Builds the settings dialog in code: padding and switch height are given in dp and converted
   * with the screen density, so density 2 gives 48 px sides.
   */
  static void showSettings(Activity activity) {
    if (activity.isFinishing()) return;
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    float density = activity.getResources().getDisplayMetrics().density;
    int side = Math.round(24 * density);
    int top = Math.round(8 * density);
    int bottom = Math.round(6 * density);
    content.setPadding(side, top, side, bottom);
    Switch toggle = new Switch(activity);
    toggle.setText(R.string.chat_bubble_settings_label);
    toggle.setMinHeight(Math.round(48 * density));
    toggle.setChecked(isEnabled(activity));
    // Each toggle applies setEnabled at once, so turning it off tears down cards before "done" is
    // pressed.
    toggle.setOnCheckedChangeListener((button, checked) ->
      setEnabled(activity, checked));
    content.addView(toggle);
    TextView explanation = new TextView(activity);
    explanation.setText(R.string.chat_bubble_settings_explanation);
    content.addView(explanation);
    new AlertDialog.Builder(activity)
      .setTitle(R.string.chat_bubble_settings_title).setView(content)
      .setNeutralButton(R.string.chat_bubble_android_settings,
        (d, w) -> openSystemSettings(activity))
      .setPositiveButton(R.string.chat_bubble_settings_done, null).show();
  }

  /**
   * A missing settings screen throws, and the throw is swallowed so the dialog button does
   * nothing.
   */
  private static void openSystemSettings(Activity activity) {
    try {
      activity.startActivity(systemSettingsIntent(activity));
    } catch (RuntimeException e) {
      // The settings screen may be unavailable; ignore.
    }
  }

  /**
   * Tries bubble settings, then app notification settings. It returns the first one a system
   * default activity resolves, pinned to that component, and otherwise falls back to the general
   * settings screen.
   */
  private static Intent legacySystemSettingsIntent(Context context) {
    for (String action : new String[]{
      Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS,
      Settings.ACTION_APP_NOTIFICATION_SETTINGS}) {
      Intent candidate = new Intent(action).putExtra(
        Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      ResolveInfo resolved = context.getPackageManager()
        .resolveActivity(candidate,
          PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY);
      if (resolved != null && resolved.activityInfo != null) {
        return candidate.setComponent(new ComponentName(
          resolved.activityInfo.packageName, resolved.activityInfo.name));
      }
    }
    return new Intent(Settings.ACTION_SETTINGS);
  }

}
