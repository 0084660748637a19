/*
 * Reads and writes boolean switches kept in a per-user JSON string in SharedPreferences, keyed by
 * the current user's id. The string holds a "preference" object; when it is missing,
 * ApplicationUtil fills in defaults before the switch is read or written. getSetting returns false
 * on any parse error or missing key, while setSetting writes the whole string back with apply.
 */
package com.synenix.live.util;

import android.content.SharedPreferences;

import com.synenix.live.AppUser;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettingManager {
    /**
     * Taken from AppUser on first use and reused by every later call.
     */
    private static SharedPreferences settings;

    public static boolean getSetting(String key) {
        boolean setting = false;
        if (null == settings) {
            settings = AppUser.getInstance().getSettings();
        }
        String settingString = settings.getString(String.valueOf(AppUser.getInstance().getUser().getId()), new String("{}"));

        try {
            JSONObject settingJObj = new JSONObject(settingString);
            String preference = settingJObj.optString("preference", null);
            // optString with a null fallback yields null only when "preference" is absent, which
            // triggers the defaults.
            if (null == preference) {
                ApplicationUtil.initSystemDefaultSettingPreference(settingJObj);
                preference = settingJObj.optString("preference");
            }
            JSONObject preferenceJObj = new JSONObject(preference);
            // getBoolean throws when the key is missing or not a boolean, so the catch leaves the
            // result false.
            setting = preferenceJObj.getBoolean(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return setting;
    }

    public static void setSetting(String key, boolean onOff) {
        if (null == settings) {
            settings = AppUser.getInstance().getSettings();
        }
        String settingString = settings.getString(String.valueOf(AppUser.getInstance().getUser().getId()), "{}");
        SharedPreferences.Editor editor = settings.edit();
        try {
            JSONObject settingJObj = new JSONObject(settingString);
            String preference = settingJObj.optString("preference", null);
            if (null == preference) {
                // Defaults filled in here are saved along with the change; getSetting never saves
                // them.
                ApplicationUtil.initSystemDefaultSettingPreference(settingJObj);
                preference = settingJObj.optString("preference");
            }
            JSONObject preferenceJObj = new JSONObject(preference);
            preferenceJObj.put(key, onOff);
            settingJObj.put("preference", preferenceJObj);
            editor.putString(String.valueOf(AppUser.getInstance().getUser().getId()), settingJObj.toString());
            // apply writes to disk asynchronously, while the in-memory preferences change at once.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
