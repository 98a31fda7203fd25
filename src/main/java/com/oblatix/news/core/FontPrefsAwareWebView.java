/*
 * A WebView that applies the app's font-size preference plus an optional fontSizeDelta by setting
 * the WebSettings default font size. It uses the same (preference + delta) × 2.7 formula as
 * FontPrefsAwareTextView, but the result is truncated to an int. It reapplies the size on
 * preference changes while attached to a window. Both constructors fill mDisplayMetrics from the
 * default display.
 */
package com.oblatix.news.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class FontPrefsAwareWebView extends WebView implements ApplicationPreferencesHelper.OnFontSizePreferenceChangedListener {

	private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	private float mFontSizeDelta = 0F;

	public  FontPrefsAwareWebView(Context context) {
		super(context);

		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);
		setInitialFontParamsIfPossible(context);
	}

	public FontPrefsAwareWebView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.webViewStyle);
	}

	public FontPrefsAwareWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // Reads the FontPrefsAwareTextView styleable, so the same fontSizeDelta attribute works on
        // both views.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontPrefsAwareTextView, 0, 0);
        mFontSizeDelta = a.getFloat(R.styleable.FontPrefsAwareTextView_fontSizeDelta, 0);
        a.recycle();

		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(mDisplayMetrics);
		setInitialFontParamsIfPossible(context);
	}

	public float getFontSizeDelta() {
		return mFontSizeDelta;
	}

	private void setInitialFontParamsIfPossible(Context context) {
		// Any failure while reading the preference is swallowed, leaving the WebView's default
		// font size.
		try {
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

	/**
	 * The unit argument is ignored. The cast drops the fraction, so 16.2 becomes 16.
	 */
	private void setTextSize(int unit, float fontSize) {
		WebSettings settings = getSettings();
		settings.setDefaultFontSize((int) fontSize);
	}

}
