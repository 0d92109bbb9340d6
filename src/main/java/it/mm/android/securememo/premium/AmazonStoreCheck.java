package it.mm.android.securememo.premium;

import android.content.Context;

/**
 * Tells whether this install came from the Amazon Appstore.
 */
public class AmazonStoreCheck {

    public static boolean isAmazonStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return "com.amazon.venezia".equals(installer);
    }
}
