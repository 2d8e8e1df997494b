package com.dorlelia.gustavilimabz;

import android.content.Context;

/**
 * The app's name, for the text that is shared when nothing plays.
 */
final class AppNames {

    private AppNames() {
    }

    static int getDefaultNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getDefaultName(Context context, int nameId) {
        // A labelRes of 0 means there is no label resource, so the label is loaded through the
        // package manager.
        return nameId > 0 ? context.getString(nameId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
