package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market331075 {
    public void runIntent(Context context) {
        Resources r = context.getApplicationContext().getResources();
        String sublink = r.getString(R.string.Market331075_sublink);

        if (IntentHelper.isAmazonStore()) {
            String appId = IntentHelper.extractAmazonId(sublink);
            // An empty ID means none could be taken from the sublink, so a toast is shown instead.
            if (appId.length() > 0) {
                String browserLink = "http://www.amazon.com/gp/mas/dl/" + appId;
                String amazonLink = "amzn://apps/" + appId;
                IntentHelper.openStoreLink(context, amazonLink, browserLink);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentHelper.isPlayStoreAvailable()) {
            String link = IntentHelper.getPlayStoreLink(context, sublink);
            // The same link serves as both the store and browser target; a null or empty link
            // opens nothing.
            if (link != null && !link.equals(""))
                IntentHelper.openStoreLink(context, link, link);
        }
        else {
            String fullLink = "market://" + sublink;
            String browserLink;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                browserLink = "http://play.google.com/store/apps/" + sublink;
            else if (sublink.startsWith("dev?"))
                browserLink = "https://play.google.com/store/apps/" + sublink;
            else
                browserLink = "http://play.google.com/store/" + sublink;
            IntentHelper.openStoreLink(context, fullLink, browserLink);
        }
    }
}
