/*
 * Defines the visual themes for ad playback UI: three built-in themes whose drawables are built in
 * code, and CUSTOM, which loads drawables and a style from the host app's resources by fixed
 * names. The progress and background drawables, the skip-button state list, the text color and the
 * text style are each derived from the constant the method is called on. The dp and px conversion
 * helpers are also used by AdsManager for its tablet check.
 */
package ru.prinotix.ads;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;

public enum Appearance {
    DEFAULT,
    RED,
    BLUE,
    CUSTOM;

    /**
     * Multiplies by display density and rounds; 600dp at density 1.5 gives 900px.
     */
    static int dpToPx(Resources res, int dp) {
        float density = res.getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Inverse of dpToPx; 300px at density 1.5 rounds to 200dp.
     */
    static int pxToDp(Resources res, int px) {
        float density = res.getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * A drawable name the app does not define gives id 0 and stops with an exception, rather than
     * returning null.
     */
    private Drawable getCustomDrawable(Context context, String drawableName) {
        int drawableId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        if (drawableId == 0)
            throw new RuntimeException("You must provide " + drawableName + " drawable to use CUSTOM appearance.");
        return context.getResources().getDrawable(drawableId);
    }

    /**
     * Returns the first layer whose id matches, or null if no layer carries that id.
     */
    private Drawable getDrawable(LayerDrawable layers, int drawableId) {
        int layerCount = layers.getNumberOfLayers();
        int id;
        for (int i = 0; i < layerCount; i++) {
            id = layers.getId(i);
            if (id == drawableId)
                return layers.getDrawable(i);
        }
        return null;
    }

    Drawable getProgressDrawable(Context context) {
        if (this == Appearance.CUSTOM) {
            // A prinotix_progress drawable that is no layer list is used whole.
            Drawable progressDrawable = getCustomDrawable(context, "prinotix_progress");
            if (progressDrawable instanceof LayerDrawable) {
                // Only the layer with id android.R.id.progress is used; a layer list without it
                // makes this method return null.
                progressDrawable = getDrawable((LayerDrawable) progressDrawable, android.R.id.progress);
            }
            return progressDrawable;
        } else {
            // CUSTOM never reaches this switch, so the default label only matters for DEFAULT.
            int progressDrawableColor = 0;
            switch (this) {
                case DEFAULT:
                default:
                    progressDrawableColor = 0xffffc800;
                    break;
                case RED:
                    progressDrawableColor = 0xffff3333;
                    break;
                case BLUE:
                    progressDrawableColor = 0xff33b5e5;
                    break;
            }

            ShapeDrawable activeDrawable = new ShapeDrawable(new RectShape());
            activeDrawable.getPaint().setColor(progressDrawableColor);

            // The ClipDrawable shows a left-anchored horizontal slice of the solid rectangle,
            // sized by the drawable's level, so the bar grows from the left.
            return new ClipDrawable(activeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        }
    }

    Drawable getProgressBackgroundDrawable(Context context) {
        if (this == Appearance.CUSTOM) {
            Drawable progressDrawable = getCustomDrawable(context, "prinotix_progress");
            if (progressDrawable instanceof LayerDrawable) {
                // Same prinotix_progress resource as the progress drawable, but the
                // android.R.id.background layer is taken.
                progressDrawable = getDrawable((LayerDrawable) progressDrawable, android.R.id.background);
            }
            return progressDrawable;
        } else {
            ShapeDrawable inactiveDrawable = new ShapeDrawable(new RectShape());
            inactiveDrawable.getPaint().setColor(0xff333333);
            return inactiveDrawable;
        }
    }

    /**
     * Darkens for the disabled state: red is halved, while green and blue are scaled by 0.8 and
     * alpha is kept. For example, 200,100,50 becomes 100,80,40.
     */
    private int shade(int color) {
        float redFactor = 0.5f;
        float factor = 0.8f;
        int red = (int) (Color.red(color) * redFactor);
        int green = (int) (Color.green(color) * factor);
        int blue = (int) (Color.blue(color) * factor);
        int alpha = Color.alpha(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Content is the first layer and the border the second, so the 1dp stroke is drawn on top of
     * the translucent fill.
     */
    private Drawable createButtonDrawable(Context context, boolean isEnabled) {
        int borderColor = 0;
        int contentColor = 0;
        switch (this) {
            case DEFAULT:
            default:
                borderColor = 0xffffffff;
                contentColor = 0x80000000;
                break;
            case RED:
                borderColor = 0xffffffff;
                contentColor = 0x80ff3333;
                break;
            case BLUE:
                borderColor = 0xffffffff;
                contentColor = 0x8033b5e5;
                break;
        }

        ShapeDrawable content = new ShapeDrawable(new RectShape());
        content.getPaint().setColor(isEnabled ? contentColor : shade(contentColor));
        content.getPaint().setStyle(Paint.Style.FILL);

        ShapeDrawable border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(isEnabled ? borderColor : shade(borderColor));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(Appearance.dpToPx(context.getResources(), 1));

        return new LayerDrawable(new Drawable[] {content, border});
    }

    Drawable getSkipButtonDrawable(Context context) {
        if (this == Appearance.CUSTOM) {
            return getCustomDrawable(context, "prinotix_skip_button");
        } else {
            StateListDrawable skipButtonDrawable = new StateListDrawable();
            // A state list uses the first entry whose states match. A disabled button therefore
            // gets the shaded look, and an enabled button that is not pressed gets the normal
            // look.
            skipButtonDrawable.addState(new int[] {- android.R.attr.state_enabled}, createButtonDrawable(context, false));
            skipButtonDrawable.addState(new int[] {- android.R.attr.state_pressed}, createButtonDrawable(context, true));
            return skipButtonDrawable;
        }
    }

    int getDefaultTextColor() {
        int textColor = 0;
        switch (this) {
            case DEFAULT:
            default:
                textColor = 0xffffffff;
                break;
            case RED:
                textColor = 0xffffffff;
                break;
            case BLUE:
                textColor = 0xffffffff;
                break;
        }
        return textColor;
    }

    /**
     * Returns 0 for built-in themes, and for CUSTOM when the app defines no PrinotixTextStyle,
     * since getIdentifier then yields 0.
     */
    int getTextStyle(Context context) {
        int style = 0;
        if (this == Appearance.CUSTOM)
            style = context.getResources().getIdentifier("PrinotixTextStyle", "style", context.getPackageName());
        return style;
    }
}
