/*
 * Static helpers over a context's theme. resolveThemeAttr turns an attribute into the style it
 * references, obtainTheme wraps a context in that style, and the colour getters each read one
 * attribute from the wrapped context.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads styles and colours from the current theme.
 */
final class ThemeUtils
{
	// The style a theme attribute points at, or 0 when the theme doesn't set it.
	static int resolveThemeAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// The true flag follows references, so an attribute that points at another attribute still
		// yields the final resource id.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context obtainTheme(Context context, int style)
	{
		return new ContextThemeWrapper(context, style);
	}

	static int getTextColor(Context themed)
	{
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	// The secondary text colour, or the fallback when the theme has none.
	static int getSecondaryTextColor(Context themed, int fallback)
	{
		// Each call gets its own TypedArray and recycles it after the single read.
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}

	static int getColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		// A theme without the attribute gives 0, so callers that need a fallback use
		// getSecondaryTextColor instead.
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
