/*
 * Draws a flat button by rebuilding its whole background as a two-state StateListDrawable whenever
 * a colour changes. Every constructor runs init, which sizes the shadow (4 dp) and the corner
 * radius (6 dp) before the first refresh, and each colour setter runs refresh again. In each state
 * the background is a LayerDrawable: a shadow shape inset from the top by the shadow height, under
 * a face shape whose insets decide whether the shadow strip shows.
 */
package com.selvilia.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A flat button: a rounded face in the button colour over a strip of the shadow colour. When
 * pressed, the face moves down onto the shadow.
 */
public class FButton extends Button {

    /**
     * Default face and shadow colours, used until setButtonColor or setShadowColor replaces them.
     */
    private int mButtonColor = Color.parseColor("#1abc9c");
    private int mShadowColor = Color.parseColor("#16a085");
    private int mShadowHeight;
    private float mCornerRadius;

    public FButton(Context context) {
        super(context);
        init();
    }

    public FButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // These two must be set before refresh, because layers and shape read them; until then
        // both fields are 0.
        mShadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setTextColor(Color.WHITE);
        refresh();
    }

    public void setButtonColor(int buttonColor) {
        mButtonColor = buttonColor;
        refresh();
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
        refresh();
    }

    private void refresh() {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state set that matches, and the empty set matches
        // every state, so the pressed entry has to be added first.
        background.addState(new int[]{android.R.attr.state_pressed}, layers(mShadowHeight, 0));
        background.addState(new int[]{}, layers(0, mShadowHeight));
        setBackground(background);
    }

    private Drawable layers(int faceTop, int faceBottom) {
        // Worked example on a 48 px high button with a 4 px shadow: the shadow covers 4–48 px. At
        // rest the face covers 0–44 px, so a 4 px strip shows below it; when pressed the face
        // covers 4–48 px and hides the strip.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{shape(mShadowColor), shape(mButtonColor)});
        layers.setLayerInset(0, 0, mShadowHeight, 0, 0);
        layers.setLayerInset(1, 0, faceTop, 0, faceBottom);
        return layers;
    }

    private GradientDrawable shape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(mCornerRadius);
        shape.setColor(color);
        return shape;
    }
}
