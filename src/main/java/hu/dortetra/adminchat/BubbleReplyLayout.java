/*
 * Wraps a conversation view in a full-screen FrameLayout whose translucent black background dims
 * whatever lies behind it. The constructor that takes the view gives it a rounded light background
 * and adds it centered. onMeasure then resets its layout size on every pass so it fits the
 * available space. The public constructors pass no conversation and produce only the dimmed
 * background.
 */
package hu.dortetra.adminchat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** Centers the chat view in a bounded, rounded panel over a dimmed surround. */
public final class BubbleReplyLayout extends FrameLayout {
    private final View conversation;

    public BubbleReplyLayout(Context context) {
        this(context, null);
    }

    public BubbleReplyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleReplyLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, null);
    }

    /** Tapping the surround collapses the bubble, or finishes any other host activity. */
    BubbleReplyLayout(Activity activity, View conversation) {
        this(activity, null, 0, conversation);
        setOnClickListener(ignored -> {
            if (activity instanceof ChatBubbleActivity bubble) bubble.collapse();
            else activity.finish();
        });
    }

    private BubbleReplyLayout(Context context, AttributeSet attrs, int defStyle, View conversation) {
        super(context, attrs, defStyle);
        this.conversation = conversation;
        // An alpha of 51 out of 255 makes the surround about 20% black.
        var scrim = Color.argb(51, 0, 0, 0);
        setBackgroundColor(scrim);
        if (conversation == null) return;
        // Because the panel is clickable it consumes its own taps, so only taps on the surround
        // reach this layout's click listener.
        conversation.setClickable(true);
        var shape = new GradientDrawable();
        shape.setColor(ChatBubbleSurface.BACKGROUND);
        shape.setCornerRadius(dp(22));
        conversation.setBackground(shape);
        // Content is clipped to the rounded background, so children do not draw over the corners.
        conversation.setClipToOutline(true);
        addView(conversation, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (conversation != null) {
            var width = MeasureSpec.getSize(widthMeasureSpec);
            var height = MeasureSpec.getSize(heightMeasureSpec);
            // Cap the conversation size and leave a margin around it.
            var bubbleWidth = Math.max(1, Math.min(dp(400), width - dp(24)));
            var compactHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.55f);
            // The height is the smallest of 480dp, 55% of the screen height and the available
            // height minus 24dp; for example, a 1600-pixel screen gives a compact height of 880.
            var bubbleHeight = Math.max(1, Math.min(Math.min(dp(480), compactHeight), height - dp(24)));
            var parameters = (LayoutParams) conversation.getLayoutParams();
            parameters.width = bubbleWidth;
            parameters.height = bubbleHeight;
        }
        // The child's parameters are changed before the FrameLayout measures it, so this same pass
        // already uses the new size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
