/*
 * Stand-in for the in-house com.utility library, which no registry serves: JSON parsing with Gson.
 */
package com.utility;

import com.google.gson.Gson;

public class DataUtils {

    /** Null when the text is not JSON of that type. */
    public static <T> T parserObject(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }
}
