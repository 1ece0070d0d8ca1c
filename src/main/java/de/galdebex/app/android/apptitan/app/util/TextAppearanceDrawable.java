/*
 * Draws a block of text whose size, typeface, style and colour come from the theme's
 * textAppearance, falling back to 15 px, black and the default typeface. Each change to text, size
 * or typeface rebuilds a StaticLayout as wide as the text's widest line, and that layout's size
 * becomes the bounds reported as intrinsic size. Text colour follows the drawable's state through
 * a ColorStateList. Once the framework assigns bounds, the intrinsic size reports those bounds
 * until the next rebuild.
 */
package de.galdebex.app.android.apptitan.app.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

/**
 * Drawable that renders (multi-line) text styled by the theme's text appearance.
 */
public class TextAppearanceDrawable extends Drawable {

    /**
     * Order matters: indices 0 to 3 in the constructor's switch refer to these positions.
     */
    private static final int TEXT_VIEW_ATTRS[] = {
            android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle,
            android.R.attr.textColor
    };
    /**
     * Single entry, so the theme's textAppearance is read at index 0.
     */
    private static final int TEXT_APPEARANCE_ATTRS[] = {
            android.R.attr.textAppearance
    };

    // Class configuration
    private ColorStateList textColors;
    private TextPaint paint;
    private Resources resources;
    private Rect bounds;
    private Path textPath;
    // Text data
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    private CharSequence text = "";
    private StaticLayout layout;

    public TextAppearanceDrawable(Context context) {
        // Initialization
        resources = context.getResources();
        bounds = new Rect();
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.density = this.resources.getDisplayMetrics().density;
        paint.setDither(true);

        // Obtain attributes
        TypedArray theme = context.getTheme().obtainStyledAttributes(TEXT_APPEARANCE_ATTRS);
        // This is -1 when the theme sets no textAppearance, and then all the defaults below apply.
        int textAppearanceId = theme.getResourceId(0, -1);
        theme.recycle();

        // Load a textAppearance
        TypedArray appearance = null;
        if (textAppearanceId != -1) {
            appearance = context.obtainStyledAttributes(textAppearanceId, TEXT_VIEW_ATTRS);
        }

        // Load from text appearance
        int textSize = 15;
        int typefaceIndex = -1;
        int styleIndex = -1;
        ColorStateList colors = null;

        if (appearance != null) {
            final int N = appearance.getIndexCount();
            // getIndex returns positions in TEXT_VIEW_ATTRS, so only attributes the appearance
            // actually defines are visited and the rest keep their defaults.
            for (int i = 0; i < N; i++) {
                int attr = appearance.getIndex(i);

                switch (attr) {
                    case 0:
                        textSize = appearance.getDimensionPixelSize(attr, textSize);
                        break;

                    case 1:
                        typefaceIndex = appearance.getInt(attr, typefaceIndex);
                        break;

                    case 2:
                        styleIndex = appearance.getInt(attr, styleIndex);
                        break;

                    case 3:
                        colors = appearance.getColorStateList(attr);
                        break;
                }
            }

            appearance.recycle();
        }

        // Apply theme
        if (colors == null) {
            colors = ColorStateList.valueOf(Color.BLACK);
        }
        this.setTextColorList(colors);
        this.applyTextSize(textSize);
        Typeface tf = null;
        // Typeface values 1, 2 and 3 map to the three built-in families; anything else leaves tf
        // null for applyStyle to resolve.
        switch (typefaceIndex) {
            case 1: // SANS
                tf = Typeface.SANS_SERIF;
                break;
            case 2: // SERIF
                tf = Typeface.SERIF;
                break;
            case 3: // MONOSPACE
                tf = Typeface.MONOSPACE;
                break;
        }
        this.applyStyle(tf, styleIndex);
    }

    /**
     * With a text path set, no layout is kept and the bounds are emptied, so intrinsic sizes
     * report -1 and draw uses the path instead.
     */
    private void rebuildLayout() {
        if (textPath != null) {
            layout = null;
            bounds.setEmpty();
        } else {
            // Build layout
            float desiredWidth = Layout.getDesiredWidth(this.text, this.paint);
            // The width is the desired width, so lines break only at explicit line breaks; for
            // "ab\nabcd" the layout is as wide as "abcd". Spacing factors 1 and 0 keep normal line
            // height.
            this.layout = new StaticLayout(this.text, this.paint, (int) desiredWidth, this.alignment, 1f, 0f, false);

            // Update bounds
            this.bounds.set(0, 0, this.layout.getWidth(), this.layout.getHeight());
        }

        // Mark as changed (layout requirement changed)
        this.invalidateSelf();
    }

    private boolean updateColorForState(int[] stateSet) {
        // White is used when no colour matches the state.
        int color = this.textColors.getColorForState(stateSet, Color.WHITE);
        if (this.paint.getColor() != color) {
            this.paint.setColor(color);
            return true;
        }
        return false;
    }

    private void applyTextSize(float textSize) {
        // Sizes are compared in pixels, so setting an equal size skips the rebuild.
        if (textSize != this.paint.getTextSize()) {
            this.paint.setTextSize(textSize);
            this.rebuildLayout();
        }
    }

    public void setTextSize(float textSize) {
        // Example: 14 sp on a device with a scaled density of 2 becomes 28 px.
        setTextSizeDimension(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    public void setTextColor(int color) {
        this.setTextColorList(ColorStateList.valueOf(color));
    }

    void setTextSizeDimension(int unit, float textSize) {
        float sizeInPixels = TypedValue.applyDimension(unit,
                textSize, this.resources.getDisplayMetrics());
        this.applyTextSize(sizeInPixels);
    }

    void setTextColorList(ColorStateList colors) {
        this.textColors = colors;
        // Applies the new list at once for the drawable's current state.
        this.updateColorForState(this.getState());
    }

    /**
     * Sets the specified typeface on the paint and builds the new layout
     *
     * @param tf
     */
    public void setTypeface(Typeface tf) {
        // This is an identity comparison, so a distinct but equal Typeface instance still triggers
        // a rebuild.
        if (this.paint.getTypeface() != tf) {
            this.paint.setTypeface(tf);
            this.rebuildLayout();
        }
    }

    /**
     * Style bits the typeface cannot supply are faked on the paint. Example: style BOLD_ITALIC (3)
     * on a font whose own style is BOLD (1) leaves need = 2, so the text is skewed by -0.25 and
     * not fake-bolded. A style of 0 or -1 clears both effects.
     */
    void applyStyle(Typeface tf, int style) {
        if (style > 0) {
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            } else {
                tf = Typeface.create(tf, style);
            }
            this.setTypeface(tf);
            // now compute what (if any) algorithmic styling is needed
            int typefaceStyle = tf != null ? tf.getStyle() : 0;
            int need = style & ~typefaceStyle;
            this.paint.setFakeBoldText((need & Typeface.BOLD) != 0);
            this.paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            this.paint.setFakeBoldText(false);
            this.paint.setTextSkewX(0);
            this.setTypeface(tf);
        }
    }

    public void setText(CharSequence text) {
        // Null becomes an empty string so getDesiredWidth and StaticLayout always get text.
        this.text = text == null ? "" : text;
        this.rebuildLayout();
    }

    @Override
    public void draw(Canvas canvas) {
        if (textPath == null) {
            // The layout is drawn from the canvas origin; the drawable's bounds do not offset it.
            this.layout.draw(canvas);
        } else {
            canvas.drawTextOnPath(text.toString(), textPath, 0.0f, 0.0f, paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        // -1 is the Drawable convention for no intrinsic size.
        return this.bounds.isEmpty() ? -1 : this.bounds.bottom - this.bounds.top;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.bounds.isEmpty() ? -1 : this.bounds.right - this.bounds.left;
    }

    @Override
    public int getOpacity() {
        return this.paint.getAlpha();
    }

    @Override
    public boolean isStateful() {
        // Views push state changes only to stateful drawables, so this is true only when the
        // colour list varies by state.
        return this.textColors.isStateful();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Overwrites the text-derived bounds, so the intrinsic size then reports the assigned
        // bounds.
        this.bounds.set(bounds);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        return this.updateColorForState(stateSet);
    }

    @Override
    public void setAlpha(int alpha) {
        if (this.paint.getAlpha() != alpha) {
            this.paint.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (this.paint.getColorFilter() != cf) {
            this.paint.setColorFilter(cf);
        }
    }
}
