/*
 * Builds in code a full-size placeholder view for the chat bubble: a title, an optional message
 * preview card, a spinner with a status line, an open-app button and a retry button. loading shows
 * the spinner and the preview, showProblem replaces the spinner with an error text and can show
 * retry, and setPreview fills in the title and the card.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

public final class ChatBubbleSurface extends FrameLayout {
    /**
     * Package-visible so that other bubble code can use the same background color.
     */
    static final int BACKGROUND = 0xfff8faff;
    private static final int FOREGROUND = 0xff172139;
    private static final int ACCENT = 0xff395bc9;

    private final ProgressBar spinner;
    private final TextView heading;
    private final TextView message;
    private final TextView status;
    private final Button retry;

    public ChatBubbleSurface(Context context) {
        this(context, null);
    }

    public ChatBubbleSurface(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * The constructors used for layout inflation pass no actions, so both buttons come out
     * disabled.
     */
    public ChatBubbleSurface(Context context, AttributeSet attributes, int style) {
        this(context, attributes, style, null, null);
    }

    /**
     * Constructor for code; a null action leaves its button disabled.
     */
    ChatBubbleSurface(Context context, Runnable openApp, Runnable retry) {
        this(context, null, 0, openApp, retry);
    }

    private ChatBubbleSurface(Context context, AttributeSet attributes, int style, Runnable openApp, Runnable retryAction) {
        super(context, attributes, style);
        setBackgroundColor(BACKGROUND);
        // Clickable, so taps on empty space are taken by this view and do not reach what lies
        // behind it.
        setClickable(true);
        LinearLayout layout = new LinearLayout(context);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(layout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The scroller keeps the content reachable when the bubble window is too short to show all
        // of it.
        addView(scroller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dp(16), dp(16), dp(16), dp(12));
        TextView title = new TextView(context);
        heading = title;
        title.setTextSize(20);
        title.setTextColor(FOREGROUND);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(title);

        TextView body = new TextView(context);
        message = body;
        body.setTextSize(16);
        body.setTextColor(FOREGROUND);
        body.setMaxLines(6);
        body.setEllipsize(TextUtils.TruncateAt.END);
        body.setPadding(dp(13), dp(10), dp(13), dp(10));
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xffe7ecf8);
        card.setCornerRadius(dp(17));
        body.setBackground(card);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewParams.topMargin = dp(12);
        layout.addView(body, previewParams);

        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = dp(12);
        layout.addView(statusRow, rowParams);
        statusRow.addView(spinner, new LinearLayout.LayoutParams(dp(16), dp(16)));

        status = new TextView(context);
        status.setTextSize(13);
        status.setTextColor(0xff47546e);
        status.setGravity(Gravity.CENTER);
        // A polite live region, so accessibility services announce status changes without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setPadding(dp(7), 0, dp(7), 0);
        statusRow.addView(status);

        layout.addView(action(R.string.chat_bubble_open_app, openApp));
        retry = action(R.string.chat_bubble_retry, retryAction);
        layout.addView(retry);
        // Starts in the loading state with no preview, which shows the app name and hides retry.
        loading(null);
    }

    private Button action(int label, Runnable listener) {
        Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextColor(ACCENT);
        // A missing listener gives a disabled button rather than one that does nothing when
        // tapped.
        button.setEnabled(listener != null);
        if (listener != null) button.setOnClickListener(item -> listener.run());
        return button;
    }

    void loading(FloatingChatHeads.Preview preview) {
        setPreview(preview);
        setVisibility(VISIBLE);
        spinner.setVisibility(VISIBLE);
        // The status text depends on whether a preview is known.
        status.setText(preview == null ? R.string.chat_bubble_loading_conversation : R.string.chat_bubble_loading_chat);
        retry.setVisibility(GONE);
    }

    void setPreview(FloatingChatHeads.Preview preview) {
        // Without a preview the title falls back to the app name and the card is hidden.
        heading.setText(preview == null ? getContext().getText(R.string.chat_bubble_app_name) : preview.name);
        message.setText(preview == null ? "" : preview.text);
        message.setVisibility(preview == null ? GONE : VISIBLE);
    }

    /**
     * Leaves the title and the preview as they are, and replaces the spinner with the detail text.
     */
    void showProblem(String detail, boolean canRetry) {
        setVisibility(VISIBLE);
        spinner.setVisibility(GONE);
        status.setText(detail);
        retry.setVisibility(canRetry ? VISIBLE : GONE);
    }

    private int dp(int value) {
        // Converts dp to pixels with the display density and rounds: 16 dp at density 2.5 gives 40
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
