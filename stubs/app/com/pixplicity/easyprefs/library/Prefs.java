// Stand-in for EasyPrefs' Prefs: static getters and putters over one SharedPreferences, chosen
// once by Prefs.Builder (from the Application).
package com.pixplicity.easyprefs.library;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private static SharedPreferences preferences;

    private Prefs() {
    }

    private static SharedPreferences preferences() {
        if (preferences == null) {
            throw new IllegalStateException("Prefs is not set up: build a Prefs.Builder first");
        }
        return preferences;
    }

    public static int getInt(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static final class Builder {
        private Context context;
        private int mode = Context.MODE_PRIVATE;
        private String prefsName;
        private boolean useDefaultSharedPreference;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** The mode for Context.getSharedPreferences, e.g. Context.MODE_PRIVATE. */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        /** The preferences file name; the package name when not set. */
        public Builder setPrefsName(String prefsName) {
            this.prefsName = prefsName;
            return this;
        }

        /** True uses the app's default preferences; name and mode are then not used. */
        public Builder setUseDefaultSharedPreference(boolean useDefaultSharedPreference) {
            this.useDefaultSharedPreference = useDefaultSharedPreference;
            return this;
        }

        /** Makes the chosen preferences the ones every Prefs call reads and writes. */
        @SuppressWarnings("deprecation")
        public void build() {
            if (context == null) {
                throw new IllegalStateException("Prefs.Builder needs a context");
            }
            if (useDefaultSharedPreference) {
                preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
            } else {
                String name = prefsName != null ? prefsName : context.getPackageName();
                preferences = context.getSharedPreferences(name, mode);
            }
        }
    }
}
