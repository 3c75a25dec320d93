/*
 * Launches an email through IntentHelper.sendEmail, with the recipient, subject and body read from
 * string resources through the application context.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.content.res.Resources;

public class Email31858 {
    public void runIntent(Context context) {
        Resources r = context.getApplicationContext().getResources();
        IntentHelper.sendEmail(context,
                r.getString(R.string.Email31858_address),
                r.getString(R.string.Email31858_subject),
                r.getString(R.string.Email31858_text)
        );
    }
}
