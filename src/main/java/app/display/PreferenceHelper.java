/*
 * Static wrappers over the app's default SharedPreferences. A null key makes a getter return its
 * default and makes a setter do nothing. String lists are kept as one string joined with "~~~", so
 * their entries must not contain that separator. JSON objects are stored as text under the key
 * prefixed with "json". Writes use apply(), so later reads see them at once while the disk write
 * happens in the background.
 */
package app.display;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.renritia.activity.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
    /**
     * Returns true only when the value was added. Null arguments and duplicates return false and
     * write nothing.
     */
    public static boolean addToList(String key, String value, List<String> defaultSet) {

        if (key == null) {
            return false;
        }
        if (value == null) {
            return false;
        }

        // When nothing is stored, defaultSet itself comes back and gets added to, so it must be
        // mutable.
        List<String> set = PreferenceHelper.getStringList(key, defaultSet);
        if (set.contains(value)) {
            return false;

        }
        set.add(value);
        PreferenceHelper.putStringList(key, set);
        return true;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        if (key == null) {
            return defaultValue;
        } else {
            return getPreferences().getBoolean(key, defaultValue);
        }
    }

    public static float getFloat(String key, float defaultValue) {
        if (key == null) {
            return defaultValue;
        } else {
            return getPreferences().getFloat(key, defaultValue);
        }
    }

    public static int getInt(String key, int defaultValue) {
        if (key == null) {
            return defaultValue;
        } else {
            return getPreferences().getInt(key, defaultValue);
        }
    }

    public static String getString(String key, String defaultValue) {
        if (key == null) {
            return defaultValue;
        } else {
            return getPreferences().getString(key, defaultValue);
        }
    }

    /**
     * Returns a new ArrayList when text is stored, for example "a~~~b" gives [a, b]. A null key, a
     * missing key or a null stored value gives back defaultSet itself.
     */
    public static List<String> getStringList(String key, List<String> defaultSet) {
        if (key == null) {
            return defaultSet;
        }
        if (!getPreferences().contains(key)) {
            return defaultSet;
        }
        String stored = getPreferences().getString(key, null);
        if (stored == null) {
            return defaultSet;
        }
        // An emptied list is stored as "", which split would turn into one blank entry.
        String[] array = stored.isEmpty() ? new String[0] : stored.split("~~~");
        return new ArrayList<>(Arrays.asList(array));
    }

    /**
     * The stored JSON text of a key written with putJson, or "" when nothing is stored.
     */
    public static String getValue(String key) {
        return getString("json" + key, "");
    }

    public static boolean isFlagSet(String key) {
        return getBoolean(key, false);
    }

    public static boolean contains(String pref) {
        return getPreferences().contains(pref);
    }

    /**
     * Missing text parses as "{}", and unparsable text gives an empty JSONObject instead of an
     * exception.
     */
    public static JSONObject getJson(String key) {
        try {
            return new JSONObject(PreferenceHelper.getString("json" + key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }

    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    public static void putBoolean(String key, boolean value) {
        if (key == null) {
            return;
        }
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        if (key == null) {
            return;
        }
        getPreferences().edit().putFloat(key, value).apply();
    }

    public static void putInt(String key, int value) {
        if (key == null) {
            return;
        }
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        if (key == null) {
            return;
        }
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * A null list writes nothing. An empty list is stored as "", which getStringList reads back as
     * empty.
     */
    public static void putStringList(String key, List<String> set) {
        if (key == null) {
            return;

        }
        if (set == null) {
            return;
        }
        String[] array = set.toArray(new String[set.size()]);
        getPreferences().edit().putString(key, TextUtils.join("~~~", array)).apply();
    }

    /**
     * Only touches preferences that exist. The key is not checked for null, unlike the getters and
     * putters.
     */
    public static void removePreference(String val) {
        SharedPreferences preferences = PreferenceHelper.getPreferences();
        if (preferences.contains(val)) {
            preferences.edit().remove(val).apply();
        }
    }

    public static void clearPreference(String val) {
        PreferenceHelper.removePreference(val);
    }

    /**
     * Returns whether the value was present. List.remove(Object) drops only the first match.
     */
    public static boolean removeFromList(String key, String value, List<String> defaultSet) {
        if (key == null) {
            return false;
        }
        if (value == null) {
            return false;
        }
        List<String> set = PreferenceHelper.getStringList(key, defaultSet);
        boolean removed = set.contains(value);
        if (set.contains(value)) {
            set.remove(value);
        }
        // The list is written back even when nothing was removed, so a missing key gets stored
        // from defaultSet.
        PreferenceHelper.putStringList(key, set);
        return removed;
    }

    /**
     * Uses the same "json" prefix as getJson and getValue.
     */
    public static void putJson(String key, JSONObject value) {
        PreferenceHelper.putString("json" + key, value.toString());
    }
}
