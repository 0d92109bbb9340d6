/*
 * Stores the premium flag and last known price in default shared preferences, so PremiumManager
 * can restore them without a network.
 */
package it.mm.android.securememo.premium;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PremiumPrefs {

    /**
     * One editor is made in the constructor and reused, and each setter applies it at once, which
     * writes in the background.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PremiumPrefs(Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();
    }

    public boolean isPremium(){
        return prefs.getBoolean("is_premium", false);
    }

    protected String getPrice(){
        return prefs.getString("price", "");
    }

    protected void setPremium(boolean premium){
        editor.putBoolean("is_premium", premium);
        editor.apply();
    }

    protected void setPrice(String price){
        editor.putString("price", price);
        editor.apply();
    }

}
