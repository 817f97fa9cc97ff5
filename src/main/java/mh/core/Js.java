/*
 * Helpers around org.json that swallow JSONException: building objects from key/value pairs,
 * parsing that falls back to an empty object or array on null, blank or invalid text, and
 * flattening an object into a string map.
 */
package mh.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Js {
    private Js() {
    }

    static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        // Arguments are taken as pairs and a trailing odd value is ignored; obj("a", 1, "b")
        // yields {"a":1}.
        for (int i = 0; i + 1 < values.length; i += 2) put(object, String.valueOf(values[i]), values[i + 1]);
        return object;
    }

    static JSONObject put(JSONObject object, String key, Object value) {
        // Null is stored as JSONObject.NULL, so the key is still present.
        try { object.put(key, value == null ? JSONObject.NULL : value); } catch (JSONException ignored) { }
        return object;
    }
    static JSONObject parse(String value) {
        if (value == null || value.trim().isEmpty()) return new JSONObject();
        try { return new JSONObject(value); } catch (JSONException error) { return new JSONObject(); }
    }

    static JSONArray parseArray(String value) {
        if (value == null || value.trim().isEmpty()) return new JSONArray();
        try { return new JSONArray(value); } catch (JSONException error) { return new JSONArray(); }
    }

    static Map<String, String> strings(String value) {
        // A LinkedHashMap keeps the order in which keys() returns the keys; non-string values are
        // turned into text by optString.
        Map<String, String> result = new LinkedHashMap<>();
        JSONObject object = parse(value);
        for (Iterator<String> iterator = object.keys(); iterator.hasNext();) {
            String key = iterator.next();
            result.put(key, object.optString(key, ""));
        }
        return result;
    }
}
