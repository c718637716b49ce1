/*
 * Plays a short launch animation: a dark clickable frame, so touches stop at it, holds a centred
 * 262dp SurfaceView whose 288-pixel square buffer is drawn on its own thread. That thread posts
 * one still frame as soon as the surface exists, then waits until startAnimation releases a latch
 * and redraws roughly every 32 ms until 1240 ms. Each frame depends only on elapsed time: the ring
 * is stroked, a comet runs along ring, bridge and handset, the handset fills in and a glint sweeps
 * the rim. Paint, scratch path, point array and matrix are reused by that one thread without
 * locking.
 */
package hu.dortetra.adminchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;

final class StartupIntroView extends FrameLayout implements SurfaceHolder.Callback {
    private static final int BACKGROUND = 0xFF080C16;
    /**
     * Drawing resolution is fixed; the compositor scales the buffer to the view's 262dp, and
     * drawFrame maps a 354-unit design box onto it.
     */
    private static final int BUFFER_SIZE = 288;
    /**
     * Phase ends in milliseconds after startAnimation: ring until 620, comet on the bridge until
     * 695, handset outline until 1050, last frame at 1240.
     */
    private static final float RING_END = 620.0f;
    private static final float BRIDGE_END = 695.0f;
    private static final float HANDSET_END = 1050.0f;
    private static final float DRAW_END = 1240.0f;

    private final Paint brush = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path ring = ringPath();
    private final Path handset = handsetPath();
    private final PathMeasure ringMeasure = new PathMeasure(ring, false);
    private final PathMeasure handsetMeasure = new PathMeasure(handset, false);
    private final PathMeasure bridgeMeasure = new PathMeasure(bridgePath(), false);
    private final PathMeasure rimMeasure = new PathMeasure(rimPath(), false);
    /**
     * Scratch output of range; each call overwrites it, so a returned segment must be drawn before
     * the next range call.
     */
    private final Path segment = new Path();
    private final Matrix lightPosition = new Matrix();
    private final float[] point = new float[2];
    private final CountDownLatch animationReady = new CountDownLatch(1);

    private final Shader rimColor = new LinearGradient(
            227.0f, 165.0f, 279.0f, 338.0f,
            new int[]{0xFFA2FCFF, 0xFF19DFFF, 0xFF08ACFF, 0xFF1185FF},
            new float[]{0.0f, 0.26f, 0.66f, 1.0f},
            Shader.TileMode.CLAMP);
    private final Shader handsetColor = new LinearGradient(
            218.0f, 215.0f, 281.0f, 307.0f,
            new int[]{0xFF92F9FF, 0xFF18DDFA, 0xFF0B8AFB},
            new float[]{0.0f, 0.38f, 1.0f},
            Shader.TileMode.CLAMP);
    private final Shader roomGlow = new RadialGradient(
            256.0f, 251.0f, 175.0f,
            new int[]{0x310077FF, 0x180778F8, 0x000778F8},
            new float[]{0.0f, 0.5f, 1.0f},
            Shader.TileMode.CLAMP);
    private final Shader cometGlow = new RadialGradient(
            0.0f, 0.0f, 17.0f,
            new int[]{0xF0EDFFFF, 0x9926CAFF, 0x0026CAFF},
            new float[]{0.0f, 0.28f, 1.0f},
            Shader.TileMode.CLAMP);

    /**
     * Names the one thread allowed to draw; a render loop whose thread no longer matches exits, so
     * a thread left from an earlier surface stops by itself.
     */
    private volatile Thread renderer;

    StartupIntroView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(true);
        setBackgroundColor(BACKGROUND);
        brush.setStrokeCap(Paint.Cap.ROUND);
        brush.setStrokeJoin(Paint.Join.ROUND);
        SurfaceView surface = new SurfaceView(context);
        // Draws the surface above the window's other content rather than behind it.
        surface.setZOrderOnTop(true);
        surface.getHolder().setFixedSize(BUFFER_SIZE, BUFFER_SIZE);
        surface.getHolder().addCallback(this);
        int size = Math.round(262.0f * context.getResources().getDisplayMetrics().density);
        addView(surface, new LayoutParams(size, size, Gravity.CENTER));
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // A new thread per surface; any previous one is no longer the renderer and stops at its
        // next check.
        renderer = new Thread(() -> render(holder), "ChatelekIntro");
        renderer.start();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the field first ends the loop even if the interrupt arrives while the thread is
        // neither sleeping nor waiting.
        Thread active = renderer;
        renderer = null;
        if (active != null) active.interrupt();
    }

    void startAnimation() {
        animationReady.countDown();
    }

    /**
     * The first frame at time 0 shows the background, the glow and the comet head near the ring's
     * start, so something is on screen before the latch opens. The latch wait has no timeout; only
     * startAnimation or the interrupt from surfaceDestroyed ends it.
     */
    private void render(SurfaceHolder holder) {
        Thread current = Thread.currentThread();
        if (renderer != current || !renderFrame(holder, 0.0f)) return;
        try {
            animationReady.await();
            long start = SystemClock.uptimeMillis();
            while (renderer == current && !current.isInterrupted()) {
                long frame = SystemClock.uptimeMillis();
                // Clamping makes the last frame land exactly on DRAW_END, after which the loop
                // returns.
                float time = Math.min(DRAW_END, frame - start);
                if (!renderFrame(holder, time) || time >= DRAW_END) return;
                // Aims at a 32 ms frame period: a frame that took 10 ms sleeps 22 ms, one that
                // took 40 ms still sleeps the 2 ms minimum.
                Thread.sleep(Math.max(2L, 32L - (SystemClock.uptimeMillis() - frame)));
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the exception cleared.
            current.interrupt();
        }
    }

    private boolean renderFrame(SurfaceHolder holder, float time) {
        try {
            // lockCanvas yields null while the surface cannot be drawn; that case and any runtime
            // exception end rendering through a false result, and the finally posts the canvas
            // even if drawing threw.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) return false;
            try {
                drawFrame(canvas, time);
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void drawFrame(Canvas canvas, float time) {
        // Each phase maps time to 0..1 and eases it; at 155 ms the ring ratio is 0.25, smooth
        // gives 0.15625 and ease gives 0.1325 + 0.0734, about 0.206 of the ring drawn.
        float ringProgress = ease(ratio(time, 0.0f, RING_END));
        float bridgeProgress = ease(ratio(time, RING_END, BRIDGE_END));
        float handsetProgress = ease(ratio(time, BRIDGE_END, HANDSET_END));
        float fill = smooth(ratio(time, 915.0f, 1190.0f));
        // With the 288-pixel buffer the scale is 288/354, about 0.81; after the two translations
        // the design point (256,252) sits at the canvas centre.
        float scale = Math.min(canvas.getWidth(), canvas.getHeight()) / 354.0f;
        canvas.drawColor(BACKGROUND);
        canvas.save();
        canvas.translate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
        canvas.scale(scale, scale);
        canvas.translate(-256.0f, -252.0f);

        fill(roomGlow, 0xFFFFFFFF);
        canvas.drawCircle(256.0f, 251.0f, 175.0f, brush);

        if (ringProgress > 0.0f) {
            // A finished phase draws the stored path itself rather than the scratch segment.
            Path progress = ringProgress >= 1.0f ? ring : range(ringMeasure, 0.0f, ringProgress);
            // Three passes from wide and faint to narrow and gradient-coloured give the ring a
            // halo.
            stroke(canvas, progress, 23.0f, 0x30068DFF, null);
            stroke(canvas, progress, 17.5f, 0x660EADFF, null);
            stroke(canvas, progress, 13.5f, 0xFFFFFFFF, rimColor);
        }

        // The fill fades in from 915 to 1190 ms and is painted before the outline so the outline
        // stays on top.
        if (fill > 0.0f) {
            fill(handsetColor, withAlpha(0xFFFFFFFF, fill));
            canvas.drawPath(handset, brush);
        }

        if (handsetProgress > 0.0f) {
            stroke(canvas, handsetProgress >= 1.0f ? handset : range(handsetMeasure, 0.0f, handsetProgress),
                    2.2f, 0xFF83EFFF, null);
        }

        // Before 620 ms the head follows the ring, kept at least 0.006 along so a short tail shows
        // at time 0; then it crosses the bridge at 0.87 weight and fades from full to 0.45 weight
        // along the handset; after 1050 ms no comet is drawn.
        if (time < RING_END) {
            drawComet(canvas, ringMeasure, Math.max(0.006f, ringProgress), 1.0f);
        } else if (time < BRIDGE_END) {
            drawComet(canvas, bridgeMeasure, bridgeProgress, 0.87f);
        } else if (time < HANDSET_END) {
            drawComet(canvas, handsetMeasure, handsetProgress, 1.0f - 0.55f * handsetProgress);
        }
        drawRimGlint(canvas, ratio(time, 690.0f, 1045.0f));
        canvas.restore();
    }

    private void drawComet(Canvas canvas, PathMeasure measure, float progress, float weight) {
        float length = measure.getLength();
        // Tail lengths are fixed in design units, 34 for the outer stroke and 20 for the core,
        // converted to path fractions and cut at 0 near the start.
        float tailStart = Math.max(0.0f, progress - 34.0f / length);
        Path tail = range(measure, tailStart, progress);
        // The tail is drawn here, before the next range call overwrites the shared segment.
        stroke(canvas, tail, 7.0f, withAlpha(0xFF31C7FF, 0.46f * weight), null);
        stroke(canvas, range(measure, Math.max(tailStart, progress - 20.0f / length), progress),
                3.5f, withAlpha(0xFFB8FCFF, 0.76f * weight), null);

        // getPosTan fails on a path of zero length, in which case only the tail is drawn.
        if (!measure.getPosTan(length * progress, point, null)) return;
        lightPosition.setTranslate(point[0], point[1]);
        // The glow shader is centred on the origin, so the local matrix moves it onto the head.
        cometGlow.setLocalMatrix(lightPosition);
        fill(cometGlow, withAlpha(0xFFFFFFFF, weight));
        canvas.drawCircle(point[0], point[1], 17.0f, brush);
        fill(null, withAlpha(0xFFEDFFFF, weight));
        canvas.drawCircle(point[0], point[1], 2.35f, brush);
    }

    private void drawRimGlint(Canvas canvas, float value) {
        if (value <= 0.0f || value >= 1.0f) return;
        float eased = ease(value);
        // Opacity follows a sine over the window from 690 to 1045 ms, peaking at 1 when value is
        // 0.5, around 868 ms; the lit span reaches 0.11 of the rim length on each side of the
        // eased position.
        float alpha = (float) Math.sin(value * Math.PI);
        Path glint = range(rimMeasure, Math.max(0.0f, eased - 0.11f), Math.min(1.0f, eased + 0.11f));
        stroke(canvas, glint, 16.0f, withAlpha(0xFF7EEAFF, alpha * 0.55f), null);
        stroke(canvas, glint, 6.0f, withAlpha(0xFFF4FFFF, alpha), null);
    }

    private Path range(PathMeasure measure, float start, float end) {
        // rewind empties the path but keeps its storage, so no path is allocated per frame; start
        // and end are fractions of the path length.
        segment.rewind();
        float length = measure.getLength();
        measure.getSegment(length * start, length * end, segment, true);
        return segment;
    }

    private void stroke(Canvas canvas, Path path, float width, int color, Shader effect) {
        // The brush is shared, so every call sets style, width, shader and colour; a null effect
        // clears a shader left by an earlier fill.
        brush.setStyle(Paint.Style.STROKE);
        brush.setStrokeWidth(width);
        brush.setShader(effect);
        brush.setColor(color);
        canvas.drawPath(path, brush);
    }

    /**
     * Only configures the brush; the caller draws the shape afterwards.
     */
    private void fill(Shader effect, int color) {
        brush.setStyle(Paint.Style.FILL);
        brush.setShader(effect);
        brush.setColor(color);
    }

    private static int withAlpha(int color, float value) {
        // Replaces the alpha byte with the fraction scaled to 0..255: 0xFF31C7FF at 0.46 gets
        // alpha round(117.3) = 117, giving 0x7531C7FF.
        return (color & 0x00FFFFFF) | (Math.round(value * 255.0f) << 24);
    }

    private static float ratio(float value, float start, float end) {
        // Clamps to 0..1, so times before the window give 0 and times after it give 1.
        return Math.max(0.0f, Math.min(1.0f, (value - start) / (end - start)));
    }

    private static float ease(float value) {
        // Blends 53% linear with 47% smoothstep; both give 0 and 1 at the ends and 0.5 at the
        // midpoint, so the blend does too.
        return value * 0.53f + smooth(value) * 0.47f;
    }

    private static float smooth(float value) {
        // Smoothstep 3v^2 - 2v^3, with zero slope at 0 and 1.
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * Closed outline in design coordinates that starts and ends at (255,167), where the bridge
     * also starts, with a pointed corner at (176,335).
     */
    private static Path ringPath() {
        Path result = new Path();
        result.moveTo(255.0f, 167.0f);
        result.cubicTo(303.0f, 167.0f, 340.0f, 205.0f, 340.0f, 251.0f);
        result.cubicTo(340.0f, 298.0f, 301.0f, 337.0f, 254.0f, 337.0f);
        result.cubicTo(237.0f, 337.0f, 223.0f, 330.0f, 214.0f, 325.0f);
        result.lineTo(176.0f, 335.0f);
        result.quadTo(182.0f, 316.0f, 185.0f, 299.0f);
        result.cubicTo(175.0f, 284.0f, 173.0f, 268.0f, 173.0f, 251.0f);
        result.cubicTo(173.0f, 204.0f, 207.0f, 167.0f, 255.0f, 167.0f);
        result.close();
        return result;
    }

    /**
     * Closed handset shape whose start point (224,208) is where the bridge ends, so the comet
     * moves on without a jump.
     */
    private static Path handsetPath() {
        Path result = new Path();
        result.moveTo(224.0f, 208.0f);
        result.cubicTo(215.0f, 209.0f, 206.0f, 220.0f, 206.0f, 231.0f);
        result.cubicTo(205.0f, 253.0f, 225.0f, 281.0f, 249.0f, 297.0f);
        result.cubicTo(263.0f, 306.0f, 277.0f, 311.0f, 288.0f, 306.0f);
        result.cubicTo(296.0f, 303.0f, 303.0f, 295.0f, 301.0f, 288.0f);
        result.cubicTo(300.0f, 284.0f, 297.0f, 282.0f, 293.0f, 279.0f);
        result.lineTo(286.0f, 274.0f);
        result.cubicTo(280.0f, 270.0f, 276.0f, 271.0f, 271.0f, 276.0f);
        result.cubicTo(266.0f, 282.0f, 260.0f, 279.0f, 254.0f, 275.0f);
        result.cubicTo(247.0f, 270.0f, 240.0f, 263.0f, 237.0f, 256.0f);
        result.cubicTo(234.0f, 251.0f, 236.0f, 247.0f, 241.0f, 243.0f);
        result.cubicTo(247.0f, 238.0f, 247.0f, 234.0f, 244.0f, 228.0f);
        result.lineTo(237.0f, 215.0f);
        result.cubicTo(234.0f, 210.0f, 230.0f, 207.0f, 224.0f, 208.0f);
        result.close();
        return result;
    }

    private static Path bridgePath() {
        Path result = new Path();
        result.moveTo(255.0f, 167.0f);
        result.cubicTo(273.0f, 168.0f, 248.0f, 199.0f, 224.0f, 208.0f);
        return result;
    }

    /**
     * Open arc over the top of the ring from (184,209) to (328,208), used only for the glint.
     */
    private static Path rimPath() {
        Path result = new Path();
        result.moveTo(184.0f, 209.0f);
        result.cubicTo(197.0f, 183.0f, 224.0f, 167.0f, 255.0f, 167.0f);
        result.cubicTo(285.0f, 167.0f, 314.0f, 183.0f, 328.0f, 208.0f);
        return result;
    }
}
