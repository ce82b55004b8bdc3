/*
 * Reads and writes single values and the cached user in one private SharedPreferences file,
 * "ppa.db". Writes commit synchronously. Reads fall back to false, -1 or null when a key is
 * missing.
 */
package com.elrevia.ppa.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevia.ppa.domain.User;

public class PrefsUtils {

    public static void putValue(Context context, String key, Object o) {
        SharedPreferences preferences = context.getSharedPreferences("ppa.db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only Boolean, Integer, String and Long are stored. Any other type, or null, writes
        // nothing, but commit still runs.
        if (o instanceof Boolean) {
            editor.putBoolean(key, (Boolean) o);
        } else if (o instanceof Integer) {
            editor.putInt(key, (Integer) o);
        } else if (o instanceof String) {
            editor.putString(key, (String) o);
        } else if (o instanceof Long) {
            editor.putLong(key, (Long) o);
        }
        editor.commit();
    }

    /**
     * The type is matched by simple class name. The stored value must have that type, or
     * SharedPreferences throws ClassCastException. Unsupported classes return null.
     */
    public static <T> T getValue(Context context, Class<T> clazz, String key) {
        SharedPreferences preferences = context.getSharedPreferences("ppa.db", Context.MODE_PRIVATE);
        Object o = null;

        if (clazz.getSimpleName().equals(Boolean.class.getSimpleName())) {
            // Missing keys give false for Boolean, -1 for Integer and Long, and null for String.
            o = preferences.getBoolean(key, false);
        } else if (clazz.getSimpleName().equals(Integer.class.getSimpleName())) {
            o = preferences.getInt(key, -1);
        } else if (clazz.getSimpleName().equals(String.class.getSimpleName())) {
            o = preferences.getString(key, null);
        } else if (clazz.getSimpleName().equals(Long.class.getSimpleName())) {
            o = preferences.getLong(key, -1);
        } else if (clazz.getSimpleName().equals(Boolean.class.getSimpleName())) {
            o = preferences.getBoolean(key, false);
        }

        return (T) o;
    }

    public static void removeValue(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences("ppa.db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /**
     * 获取缓存用户对象
     */
    public static User getUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ppa.db", Context.MODE_PRIVATE);
        long uid = sharedPreferences.getLong("uid", -1);
        User user = null;
        // A uid of -1, which is also the value when the key is missing, means no cached user, so
        // null is returned.
        if (-1 != uid) {
            user = new User();
            user.setUid(uid);
            user.setToken(sharedPreferences.getString("token", null));
            user.setPhone(sharedPreferences.getString("mobilePhone", null));
            user.setHeadPic(sharedPreferences.getString("HeadPortrait", null));
            // Reminder settings default to 0 when they have not been stored.
            user.setPeriodRemind(sharedPreferences.getInt("periodRemind", 0));
            user.setOvulateRemind(sharedPreferences.getInt("ovulateRemind", 0));
        }

        return user;
    }
}
