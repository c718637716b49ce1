/*
 * Shows one draggable round overlay window per conversation on top of other apps, with an unread
 * badge and, once loaded, the conversation avatar. show, clear and markRead post their work to the
 * main looper, which is where heads are added, updated and removed. The first head that is shown
 * opens a window context and a window manager. Removing the last head, or calling clear, shuts
 * down the image thread, detaches every head and drops both, so the next show opens them again.
 * Tapping a head starts the bubble chat activity, and dragging it to the bottom edge dismisses it.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class FloatingChatHeads {
    /**
     * Badge text is indexed by the unread count. Index 0 is empty, and any count of ten or more is
     * clamped to the last entry, so 3 shows "3" and 14 shows "9+".
     */
    private static final String[] UNREAD_LABELS = {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "9+"};
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final AdminChatApplication app;
    /**
     * Keyed by conversation id, in insertion order. The current size decides which vertical slot a
     * new head takes.
     */
    private final LinkedHashMap<Integer, Head> heads = new LinkedHashMap<>();
    private WindowManager windows;
    private Context overlayContext;
    /**
     * A single background thread for avatar loads. The first avatar request creates it, and close
     * shuts it down.
     */
    private ExecutorService images;

    FloatingChatHeads(AdminChatApplication application) {
        app = application;
    }

    static FloatingChatHeads get(Context context) {
        return ((AdminChatApplication) context.getApplicationContext()).floatingChatHeads();
    }

    /**
     * On API 30 (R) and later, overlays go through a window context for the default display with
     * the overlay window type. Earlier versions use the application context directly. A missing
     * default display throws, and show catches that.
     */
    private void openWindows() {
        overlayContext = app;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DisplayManager displays = app.getSystemService(DisplayManager.class);
            Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
                throw new IllegalStateException("No display available for chat heads");
            }
            overlayContext = app.createDisplayContext(display).createWindowContext(
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        windows = overlayContext.getSystemService(WindowManager.class);
    }

    /**
     * Returns false without posting when the message id is not positive or a head may not be shown
     * now. Otherwise the result only says whether the work was queued. The conditions are checked
     * again on the main thread, because visibility, settings or the overlay permission can change
     * before the post runs.
     */
    boolean show(int cid, int mid, String title, String avatar, String preview) {
        if (mid <= 0 || !canShow(cid)) return false;
        return MAIN.post(() -> {
            if (canShow(cid)) try {
                if (windows == null) openWindows();
                showHead(cid, mid, title, avatar, preview);
            } catch (RuntimeException unavailable) {
                // If the overlay cannot be opened or added, the window state is released only when
                // no other head is still showing.
                Log.w("ChatFloating", "Overlay unavailable: " + unavailable.getClass().getSimpleName());
                if (heads.isEmpty()) close();
            }
        });
    }

    /**
     * A head is allowed only for a positive conversation id that is not open on screen, when
     * bubbles are enabled and the app may draw overlays.
     */
    private boolean canShow(int cid) {
        return cid > 0 && !MainActivity.isConversationVisible(cid)
            && ChatBubbles.isEnabled(app) && Settings.canDrawOverlays(app);
    }

    void clear() {
        MAIN.post(this::close);
    }

    /**
     * Clears the badge on the main thread. A missing head, or a count that is already zero, skips
     * the redraw.
     */
    void markRead(int cid) {
        if (cid <= 0) return;
        MAIN.post(() -> {
            Head head = heads.get(cid);
            if (head != null && head.unread != 0) {
                head.unread = 0;
                head.invalidate();
            }
        });
    }

    /**
     * Runs on the caller's thread and only changes the activated state of an existing head.
     */
    void visibleConversation(int cid, boolean visible) {
        Head head = heads.get(cid);
        if (head != null) head.setActivated(visible);
    }

    /**
     * Returns the stored preview only when the head's message id is at least minimumMessage and
     * the preview was stored under the same non-empty session cookie as now. For example, a head
     * at message 40 gives null for a request of 41, and any preview becomes null once the session
     * cookie changes.
     */
    Preview previewFor(int cid, int minimumMessage) {
        Head head = heads.get(cid);
        return head == null || head.mid < minimumMessage || head.preview == null
            || head.previewSession.isEmpty() || !head.previewSession.equals(NativeCallAuthority.sessionCookie())
            ? null : head.preview;
    }

    /**
     * A new conversation gets a fresh head with one unread message. An existing head counts up
     * only for a newer message id, so a repeated or older id leaves the count and preview alone.
     * The avatar is updated whenever mid equals the head's current id: this covers a new head, a
     * newer message and a repeat of the latest id, but not an older one.
     */
    private void showHead(int cid, int mid, String title, String avatar, String preview) {
        Head head = heads.get(cid);
        if (head == null) {
            head = new Head(cid, mid, title);
            head.preview(title, preview);
            // The view is attached before it is recorded, so if addView throws, the map never
            // holds a head without a window.
            windows.addView(head, head.position);
            heads.put(cid, head);
        } else if (mid > head.mid) {
            head.mid = mid;
            head.unread++;
            head.preview(title, preview);
            head.invalidate();
        }
        if (mid == head.mid) head.avatar(avatar);
    }

    /**
     * shutdownNow interrupts pending loads. Any result posted afterwards is dropped in avatar,
     * because its head is no longer in the map.
     */
    private void close() {
        if (images != null) {
            images.shutdownNow();
            images = null;
        }
        for (Head head : heads.values()) detach(head);
        heads.clear();
        windows = null;
        overlayContext = null;
    }

    /**
     * Removal errors are ignored so that close can go on detaching the remaining heads.
     */
    private void detach(Head head) {
        try { windows.removeViewImmediate(head); }
        catch (RuntimeException ignored) {}
    }

    /**
     * Converts density-independent units with the overlay context, so openWindows must have run
     * first. At density 2.75, for example, 64 becomes 176 pixels.
     */
    private int dp(float value) {
        return Math.round(value * overlayContext.getResources().getDisplayMetrics().density);
    }

    /**
     * The identity check turns a second remove of the same head, or a remove of a head that was
     * replaced, into a no-op. Removing the last head also closes the windows and the image thread.
     */
    private void remove(Head head) {
        if (heads.get(head.cid) != head) return;
        detach(head);
        heads.remove(head.cid);
        if (heads.isEmpty()) close();
        ChatBubbleActivity.discard(head.cid);
    }

    static final class Preview {
        final String name, text;
        Preview(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    /**
     * Drawn on a 64 by 64 unit grid that onDraw scales to the real size. The tail path, circle
     * positions and avatar matrix all use those units.
     */
    final class Head extends View {
        final int cid;
        final WindowManager.LayoutParams position;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path bubbleTail = new Path();
        /**
         * A new head starts at one unread message. An empty avatarUrl means no avatar, and an
         * empty previewSession means no valid preview.
         */
        int mid, unread = 1, startX, startY; String avatarUrl = "", previewSession = ""; Preview preview;
        float downX, downY; boolean moved; BitmapShader avatarShader;
        Head(int id, int messageId, String title) {
            // Built on overlayContext, so a head can only be made after openWindows.
            super(overlayContext);
            cid = id;
            mid = messageId;
            bubbleTail.moveTo(22, 37); bubbleTail.lineTo(21, 46); bubbleTail.lineTo(32, 38); bubbleTail.close();
            setContentDescription(title == null || title.trim().isEmpty()
                ? getResources().getText(R.string.chat_bubble_head_default_description)
                : getResources().getString(R.string.chat_bubble_head_description, title));
            // A 64 dp square overlay that takes no focus and lets touches outside it pass through
            // to the windows behind.
            setTag("chat-head-" + id); setClickable(true); position = new WindowManager.LayoutParams(dp(64), dp(64),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
            position.gravity = Gravity.getAbsoluteGravity(Gravity.TOP | Gravity.START, 0);
            // The left edge sits 68 dp from the right edge, leaving a 4 dp gap for the 64 dp head,
            // and is clamped to 0 on very narrow screens. Vertically, heads 0 to 6 sit at 110,
            // 178, and so on up to 518 dp, and the eighth returns to 110 dp.
            position.x = Math.max(0, getResources().getDisplayMetrics().widthPixels - dp(68));
            // New heads are stacked down the right edge, wrapping after seven.
            position.y = dp(110 + (heads.size() % 7) * 68);
            position.setTitle("Chatelek chat " + id);
            // A tap opens the bubble activity with the head's message id as it is at tap time. The
            // badge is cleared only if the start succeeded; otherwise a toast is shown.
            setOnClickListener(view -> {
                try {
                    app.startActivity(ChatBubbles.chatIntent(app, ChatBubbleActivity.class, cid, this.mid)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    unread = 0;
                    invalidate();
                } catch (RuntimeException failed) {
                    Toast.makeText(app, R.string.chat_bubble_open_from_notification, Toast.LENGTH_LONG).show();
                }
            });
        }

        /**
         * The old preview is cleared first, so empty text or a missing session cookie leaves no
         * preview. Text is trimmed and cut to 440 code points plus an ellipsis, counted by code
         * point so a surrogate pair is never split; a 500-code-point message keeps 440 of them.
         * The cookie is stored so that previewFor can reject the preview after a session change.
         */
        void preview(String title, String text) {
            previewSession = "";
            preview = null;
            if (text == null || text.trim().isEmpty()) return;
            String session = NativeCallAuthority.sessionCookie();
            if (session.isEmpty()) return;
            String clean = text.trim();
            preview = new Preview(title == null || title.trim().isEmpty()
                ? getResources().getString(R.string.chat_bubble_conversation_name) : title,
                clean.codePointCount(0, clean.length()) > 440
                    ? clean.substring(0, clean.offsetByCodePoints(0, 440)) + "\u2026" : clean);
            previewSession = session;
        }

        /**
         * The url passes through BubbleAvatar.source and is compared with the last result. An
         * unchanged source does nothing. A new one drops the old image at once and loads on the
         * single image thread, and an empty one just leaves no avatar.
         */
        void avatar(String url) {
            String source = BubbleAvatar.source(url);
            if (source.equals(avatarUrl)) return;
            avatarUrl = source; avatarShader = null; invalidate();
            if (source.isEmpty()) return;
            if (images == null) images = Executors.newSingleThreadExecutor();
            images.execute(() -> {
                Bitmap bitmap = BubbleAvatar.load(source);
                MAIN.post(() -> {
                    // Runs on the main thread and discards the bitmap if the head was removed or
                    // replaced, if the avatar source changed in the meantime, or if loading gave
                    // no bitmap.
                    if (heads.get(cid) != this || !source.equals(avatarUrl) || bitmap == null) return;
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    // Scales the image so its shorter side spans 52 units, the diameter of the
                    // radius-26 avatar circle, and centres it on (32, 32). A 200 by 100 bitmap
                    // gets scale 0.52, becomes 104 by 52, and is shifted by -20 and 6.
                    float scale = 52f / Math.min(bitmap.getWidth(), bitmap.getHeight());
                    Matrix matrix = new Matrix();
                    matrix.setScale(scale, scale);
                    matrix.postTranslate(32 - bitmap.getWidth() * scale / 2,
                        32 - bitmap.getHeight() * scale / 2);
                    shader.setLocalMatrix(matrix);
                    avatarShader = shader;
                    invalidate();
                });
            });
        }

        /**
         * The tap path in onTouchEvent goes through performClick, which runs the click listener
         * and the accessibility click event.
         */
        @Override public boolean performClick() { return super.performClick(); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            // Maps the 64-unit drawing onto the view's size. save and restoreToCount keep the
            // transform from leaking out of this draw.
            canvas.scale(getWidth() / 64f, getHeight() / 64f);
            // Three concentric discs form the ring, followed by a white speech bubble with a tail
            // and three dots at x 25, 32 and 39. A loaded avatar then covers all of these up to
            // radius 26.
            paint.setColor(0xff071a33); canvas.drawCircle(32, 32, 30, paint);
            paint.setColor(0xff26d6f5); canvas.drawCircle(32, 32, 27, paint);
            paint.setColor(0xff1262c4); canvas.drawCircle(32, 32, 24, paint);
            paint.setColor(0xffffffff);
            canvas.drawRoundRect(17, 21, 47, 40, 8, 8, paint);
            canvas.drawPath(bubbleTail, paint);
            paint.setColor(0xff1262c4);
            for (int x = 25; x <= 39; x += 7) canvas.drawCircle(x, 30, 2, paint);
            // The shader is cleared straight away so that the badge is drawn in flat colour.
            if (avatarShader != null) { paint.setShader(avatarShader); canvas.drawCircle(32, 32, 26, paint); paint.setShader(null); }
            if (unread > 0) {
                paint.setColor(0xffed405c); canvas.drawCircle(50, 13, 10, paint);
                paint.setColor(0xffffffff); paint.setTextSize(11); paint.setTypeface(Typeface.DEFAULT_BOLD);
                // Text is centred at x 50 with its baseline at 17, inside the badge circle centred
                // at (50, 13).
                paint.setTextAlign(Paint.Align.CENTER); canvas.drawText(UNREAD_LABELS[Math.min(unread, UNREAD_LABELS.length - 1)], 50, 17, paint);
            }
            canvas.restoreToCount(save);
        }

        /**
         * Uses raw screen coordinates, because the window itself moves during a drag and
         * view-relative coordinates would shift with it.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the press point and the window position, so each move is applied
                    // relative to where the gesture started.
                    downX = event.getRawX(); downY = event.getRawY(); startX = position.x; startY = position.y; moved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - downX, deltaY = event.getRawY() - downY;
                    // Once movement passes the touch slop, the gesture stays a drag until release,
                    // even if the finger comes back.
                    if (Math.hypot(deltaX, deltaY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) moved = true;
                    if (moved) {
                        // Clamped so the whole head stays on screen. If the window update fails,
                        // the head is removed.
                        position.x = Math.max(0, Math.min(getResources().getDisplayMetrics().widthPixels - getWidth(), startX + (int) deltaX));
                        position.y = Math.max(0, Math.min(getResources().getDisplayMetrics().heightPixels - getHeight(), startY + (int) deltaY));
                        try { windows.updateViewLayout(this, position); }
                        catch (RuntimeException failed) { remove(this); }
                    }
                    return true;
                // A release without a drag counts as a tap. The dismiss zone is the bottom 90 dp;
                // at density 3 on a 2400-pixel-high screen it starts below raw y 2130.
                case MotionEvent.ACTION_UP:
                    // Dropping a dragged head near the bottom edge dismisses it.
                    if (!moved) performClick();
                    else if (event.getRawY() > getResources().getDisplayMetrics().heightPixels - dp(90)) remove(this);
                    return true;
                // A cancelled gesture is consumed and leaves the head wherever the last move put
                // it.
                case MotionEvent.ACTION_CANCEL: return true;
                default: return super.onTouchEvent(event);
            }
        }
    }
}
