/*
 * Shares one lazily created Gson for all static calls. toBean and toMap parse JSON into a given
 * type or a string map, and the toString overloads serialize, the Type variant serving generic
 * objects whose runtime class lost its type arguments.
 */
package com.neusoft.agiledroid.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonUtil {

    private static Gson gson = null;

    public static Gson getGson() {

        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }

    public static Object toBean(String json, Type type) {

        return getGson().fromJson(json, type);
    }

    public static Map<String, String> toMap(String json) {

        // The anonymous TypeToken subclass keeps Map<String, String> at runtime.
        final Type type = new TypeToken<Map<String, String>>() {
        }.getType();

        return (Map<String, String>) toBean(json, type);
    }

    public static String toString(Object object) {

        return getGson().toJson(object);
    }

    public static String toString(Object object, Type type) {

        return getGson().toJson(object, type);

    }

}
