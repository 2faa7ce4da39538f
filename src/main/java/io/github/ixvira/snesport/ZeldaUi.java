/*
 * Builds themed widgets and self-drawn views for a gold-on-green menu screen. dp() turns
 * density-independent sizes into pixels and is used by every other helper; plate() supplies the
 * rounded backgrounds that button() swaps on press, while text() and check() style stock widgets.
 * LangButton, Triforce and Backdrop each draw with one reused Paint, setting style, colour and
 * shader before every shape because Paint state carries over between calls. Backdrop is also a
 * container whose padding follows the system window insets, so its children and its drawn frame
 * stay inside them.
 */
package io.github.ixvira.snesport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class ZeldaUi {

    /**
     * Packed ARGB colours with full alpha; GOLD_LO, GOLD and GOLD_HI run from shadow to highlight
     * and are shared by the factories and the drawn views.
     */
    static final int GOLD_LO = 0xffc08820;
    static final int GOLD = 0xfff8d860;
    static final int GOLD_HI = 0xfffff0a0;
    static final int OUTLINE = 0xff2a1a06;
    static final int TEXT = 0xffc8d8b8;
    static final int TEXT_HI = 0xfffffce8;

    private ZeldaUi() {}

    /**
     * Scales by the display density and rounds to the nearest pixel, e.g. 30 dp at density 2.75
     * gives 82.5, which rounds to 83; fractional inputs such as 1.5f are accepted.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns a new drawable on each call, so the idle and pressed states of a button never share
     * one instance.
     */
    private static GradientDrawable plate(Context context, int fill, int outline) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, 30));
        drawable.setStroke(dp(context, 2), outline);
        return drawable;
    }

    static Button button(Context context, CharSequence caption, boolean primary) {
        Button button = new Button(context);
        button.setText(caption);
        button.setAllCaps(true);
        // Clearing the state list animator removes the default press elevation, leaving the
        // background swap as the only press feedback.
        button.setStateListAnimator(null);
        button.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        button.setTextSize(primary ? 22f : 15f);
        button.setTextColor(primary ? GOLD_HI : 0xffe8e0b0);
        button.setLetterSpacing(0.06f);

        GradientDrawable idle = plate(context, primary ? 0xff2b6b47 : 0xff16382a,
                primary ? GOLD_HI : GOLD);
        GradientDrawable pressed = plate(context, 0xff3b8058, GOLD_HI);

        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty set matches
        // every state, so the pressed entry must be added before the idle one.
        drawable.addState(new int[] {android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[] {}, idle);
        button.setBackground(drawable);

        // These are LinearLayout params, so the button is meant to sit in a LinearLayout: full
        // width, 64 or 50 dp tall, with a 20 or 12 dp top margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, primary ? 64 : 50));
        lp.topMargin = dp(context, primary ? 20 : 12);
        button.setLayoutParams(lp);
        return button;
    }

    static TextView text(Context context, CharSequence caption, float sizeSp, int color,
                         boolean bold) {
        TextView view = new TextView(context);
        view.setText(caption);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        if (bold) {
            view.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        return view;
    }

    static CheckBox check(Context context, CharSequence caption, boolean checked) {
        CheckBox box = new CheckBox(context);
        box.setText(caption);
        box.setTextColor(TEXT);
        box.setTextSize(14f);
        box.setChecked(checked);
        box.setButtonTintList(ColorStateList.valueOf(GOLD));
        return box;
    }

    /**
     * Pill-shaped view with a globe and the upper-cased code; it only becomes clickable, so
     * callers attach the listener, and its content description is a fixed string, not the code.
     */
    static final class LangButton extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String code;

        LangButton(Context context, String code) {
            super(context);
            // toUpperCase uses the default locale, e.g. "en" becomes "EN".
            this.code = code.toUpperCase();
            setClickable(true);
            setContentDescription(context.getString(R.string.language));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Always reports 72 by 40 dp and ignores the measure specs, so parent constraints do
            // not shrink it.
            setMeasuredDimension(dp(getContext(), 72), dp(getContext(), 40));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Context context = getContext();
            float width = getWidth();
            float height = getHeight();
            // A radius of half the height makes the ends semicircles; insetting by 2 dp keeps the
            // centred 2 dp stroke from being clipped at the view edge.
            float radius = height / 2f;
            float inset = dp(context, 2);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(isPressed() ? 0xff2e6a48 : 0xff16382a);
            canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                    radius - inset, radius - inset, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            paint.setColor(GOLD);
            canvas.drawRoundRect(inset, inset, width - inset, height - inset,
                    radius - inset, radius - inset, paint);

            // Globe icon left of the language code
            float cx = dp(context, 22);
            float cy = height / 2f;
            float r = dp(context, 8);
            paint.setStrokeWidth(dp(context, 1.5f));
            paint.setColor(TEXT_HI);
            canvas.drawCircle(cx, cy, r, paint);
            canvas.drawLine(cx - r, cy, cx + r, cy, paint);
            canvas.drawLine(cx, cy - r, cx, cy + r, paint);
            // The ellipse at half the circle's width draws the curved meridians over the straight
            // axes.
            canvas.drawOval(cx - r * 0.5f, cy - r, cx + r * 0.5f, cy + r, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextSize(dp(context, 15));
            paint.setColor(GOLD_HI);
            // The text starts at 36 dp, right of the globe spanning 14 to 30 dp; a baseline 5.5 dp
            // below centre roughly centres the 15 dp glyphs.
            canvas.drawText(code, dp(context, 36), cy + dp(context, 5.5f), paint);
        }
    }

    /**
     * Fixed 96 by 84 dp, exactly two 48 by 42 dp pieces wide and tall.
     */
    static final class Triforce extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Triforce(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(dp(getContext(), 96), dp(getContext(), 84));
        }

        /**
         * Draws one triangle with apex (x, y) and base w wide at y + h: fill first, then the
         * shaded sliver, then the outline last so it lies over the shading.
         */
        private void piece(Canvas canvas, float x, float y, float w, float h) {
            Path shape = new Path();
            shape.moveTo(x, y);
            shape.lineTo(x + w / 2f, y + h);
            shape.lineTo(x - w / 2f, y + h);
            shape.close();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(GOLD);
            canvas.drawPath(shape, paint);

            // Sliver from the apex to the right base corner, 12% of w wide at the base and
            // narrowing back to the centre line at 20% of h; with w = 48 it spans base x + 24 to x
            // + 18.24.
            Path lower = new Path();
            lower.moveTo(x, y);
            lower.lineTo(x + w / 2f, y + h);
            lower.lineTo(x + w / 2f - w * 0.12f, y + h);
            lower.lineTo(x, y + h * 0.2f);
            lower.close();
            paint.setColor(GOLD_LO);
            canvas.drawPath(lower, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(getContext(), 1.5f));
            paint.setColor(OUTLINE);
            canvas.drawPath(shape, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float pw = dp(getContext(), 48);
            float ph = dp(getContext(), 42);

            // The lower apexes sit at the top piece's base corners; with cx = 48 dp the pieces
            // span 24 to 72, 0 to 48 and 48 to 96 dp.
            piece(canvas, cx, 0, pw, ph);
            piece(canvas, cx - pw / 2f, ph, pw, ph);
            piece(canvas, cx + pw / 2f, ph, pw, ph);
        }
    }

    static final class Backdrop extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int insetLeft;
        private int insetTop;
        private int insetRight;
        private int insetBottom;

        Backdrop(Context context) {
            super(context);
            // A FrameLayout skips onDraw unless this flag is cleared.
            setWillNotDraw(false);
            // Stores the insets for onDraw, pads the children inside them and redraws so the frame
            // moves; the insets are returned unconsumed.
            setOnApplyWindowInsetsListener((view, insets) -> {
                insetLeft = insets.getSystemWindowInsetLeft();
                insetTop = insets.getSystemWindowInsetTop();
                insetRight = insets.getSystemWindowInsetRight();
                insetBottom = insets.getSystemWindowInsetBottom();
                setPadding(insetLeft, insetTop, insetRight, insetBottom);
                invalidate();
                return insets;
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int width = getWidth();
            int height = getHeight();
            Context context = getContext();

            paint.setStyle(Paint.Style.FILL);
            // The gradient spans the current height, so it is rebuilt each draw, then cleared so
            // later fills use solid colours.
            paint.setShader(new LinearGradient(0, 0, 0, height,
                    0xff0c1c14, 0xff1a3828, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
            paint.setShader(null);

            // Checkerboard overlay
            paint.setColor(0x182e5a40);
            // Tiles alternate by the parity of their column plus row index, e.g. tile (0,0) is
            // filled and (1,0) is not; partial tiles at the far edges are clipped by the canvas.
            int tile = dp(context, 24);
            for (int y = 0; y < height; y += tile) {
                for (int x = 0; x < width; x += tile) {
                    if (((x / tile) + (y / tile)) % 2 == 0) {
                        canvas.drawRect(x, y, x + tile, y + tile, paint);
                    }
                }
            }

            // Three frames at 10, 13 and 16 dp inside the insets, outline colour outermost.
            int[] colors = {OUTLINE, GOLD, GOLD_LO};
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            for (int i = 0; i < colors.length; i++) {
                paint.setColor(colors[i]);
                float inset = dp(context, 10 + i * 3);
                canvas.drawRect(insetLeft + inset, insetTop + inset,
                        width - insetRight - inset, height - insetBottom - inset, paint);
            }

            // Diamond ornaments in the four corners
            paint.setStyle(Paint.Style.FILL);
            float size = dp(context, 9);
            float margin = dp(context, 24);
            // Bit 0 of i picks the right side and bit 1 the bottom, so 0 to 3 give top-left,
            // top-right, bottom-left and bottom-right.
            for (int i = 0; i < 4; i++) {
                float cx = (i & 1) != 0 ? width - insetRight - margin : insetLeft + margin;
                float cy = (i & 2) != 0 ? height - insetBottom - margin : insetTop + margin;
                Path diamond = new Path();
                diamond.moveTo(cx, cy - size);
                diamond.lineTo(cx + size, cy);
                diamond.lineTo(cx, cy + size);
                diamond.lineTo(cx - size, cy);
                diamond.close();
                paint.setColor(GOLD_LO);
                canvas.drawPath(diamond, paint);
                paint.setColor(GOLD);
                // The upper half in GOLD over the darker full diamond gives a two-tone shading.
                Path top = new Path();
                top.moveTo(cx, cy - size);
                top.lineTo(cx + size, cy);
                top.lineTo(cx, cy);
                top.lineTo(cx - size, cy);
                top.close();
                canvas.drawPath(top, paint);
            }
        }
    }
}
