package com.mivorio.dev809073.app926648;

import android.content.Context;

/**
 * The app's label, for texts such as "Listening to <app>".
 */
final class AccentResolver
{
	static int resolve(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	static String resolve(Context context, int labelRes)
	{
		return context.getString(labelRes);
	}
}
