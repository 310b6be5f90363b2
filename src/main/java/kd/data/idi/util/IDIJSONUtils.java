/*
 * Thin fastjson wrappers that read and write the config beans.
 */
package kd.data.idi.util;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * JSON of the inspection configs, over fastjson. Empty input gives null.
 */
public class IDIJSONUtils {

    public static <T> T cast(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        // fastjson maps JSON keys onto bean properties, so a key must match a property name such
        // as successText to be filled.
        return JSON.parseObject(json, clazz);
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * Expects a JSON array; an empty string gives null rather than an empty list.
     */
    public static <T> List<T> jsonCastToList(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, clazz);
    }
}
