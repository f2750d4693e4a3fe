/*
 * Reads one value from the private "config" preferences and picks the typed getter from the
 * runtime type of the default.
 */
package cn.seldenor.ezcx.client.apublic.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    public static final String FILE_NAME = "config";

    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Only Integer and String defaults trigger a lookup; any other default, null included, is
        // returned without reading.
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        }
        return defaultObject;
    }
}
