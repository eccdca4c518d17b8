/*
 * Reads stored flags from a private SharedPreferences file and keeps one instance per file name in
 * a static map. Construction uses APP.appContext, so APP.onCreate must have run first.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.SimpleArrayMap;

import com.brateria.visualchart.APP;

@SuppressLint("ApplySharedPref")
public final class SpUtils {

    public static SimpleArrayMap<String, SpUtils> instances = new SimpleArrayMap<>();
    public SharedPreferences prefs;

    public SpUtils(String name) {
        prefs = APP.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SpUtils getInstance() {
        SpUtils spUtils = instances.get("spUtils");
        // The first call creates and caches the instance, and later calls reuse it.
        if (null == spUtils) {
            spUtils = new SpUtils("spUtils");
            instances.put("spUtils", spUtils);
        }
        return spUtils;
    }
    

    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return prefs.getBoolean(key, false);
    }

}
