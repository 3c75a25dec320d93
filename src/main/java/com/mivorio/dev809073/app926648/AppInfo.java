package com.mivorio.dev809073.app926648;

import android.content.Context;

/**
 * The app's label, for texts such as "Listening to <app>".
 */
final class AppInfo
{
	static int getLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String getLabel(Context context, int labelRes)
	{
		return context.getString(labelRes);
	}
}
