/*
 * A TextView whose size follows the app's font-size preference plus an optional per-view
 * fontSizeDelta from XML, which defaults to 0. The size in sp is (preference + delta) × 2.7. It is
 * applied when the view is built and again on every preference change while the view is attached
 * to a window.
 */
package com.oblatix.news.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class FontPrefsAwareTextView extends TextView implements ApplicationPreferencesHelper.OnFontSizePreferenceChangedListener {

	private float mFontSizeDelta = 0F;

	public FontPrefsAwareTextView(Context context) {
		super(context);
		setInitialFontParamsIfPossible(context);
	}

	public FontPrefsAwareTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public FontPrefsAwareTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontPrefsAwareTextView, 0, 0);
        mFontSizeDelta = a.getFloat(R.styleable.FontPrefsAwareTextView_fontSizeDelta, 0);
        a.recycle();
		setInitialFontParamsIfPossible(context);
	}

	public float getFontSizeDelta() {
		return mFontSizeDelta;
	}

	private void setInitialFontParamsIfPossible(Context context) {
		// Any failure while reading the preference is swallowed, leaving the view's default text
		// size.
		try {
			// A preference of 5 and a delta of 1 give (5 + 1) × 2.7 = 16.2 sp.
			setTextSize(TypedValue.COMPLEX_UNIT_SP, (ApplicationPreferencesHelper.getCurrentFontSize(context) + mFontSizeDelta) * 2.7f);
		} catch (Exception ex) {
			// Do nothing
		}
	}

	public void onFontSizePreferenceChanged(int newFontSize) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, (newFontSize + mFontSizeDelta) * 2.7f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listening only while attached means a detached view gets no updates.
		ApplicationPreferencesHelper.registerOnFontSizePreferenceChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ApplicationPreferencesHelper.unregisterOnFontSizePreferenceChangedListener(this);
	}

}
