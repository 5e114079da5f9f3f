/*
 * Opens a private SharedPreferences file named after the package plus "_preferences", always
 * through the application context, so any Context reaches one store.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference store; every screen reads and writes through it.
 */
public abstract class AppPrefs {

    public static SharedPreferences getPreferences(Context context) {
        Context app = context.getApplicationContext();
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
