package com.melritec.nsh;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The boundary where JSON text becomes data: objects become maps, arrays lists, and org.json's null
 * sentinel a plain {@code null}.
 */
final class Json {
    private Json() {
    }

    /** What {@code json} turns into, or null where absent, and where it did not parse, which is logged
        rather than raised. */
    static Object parse(String json) {
        if (json == null) return null;
        try {
            // Only the first value is read. Empty text fails to parse and gives null, and the
            // literal "null" also gives null, so the two cannot be told apart.
            return plain(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            Log.e("nsh", "invalid component JSON: " + e);
            return null;
        }
    }

    private static Object plain(Object value) throws JSONException {
        // The sentinel is replaced at every depth, so map values and list items can be plain null.
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONObject) {
            var object = (JSONObject) value;
            // Keys keep the order in which keys() yields them.
            var map = new LinkedHashMap<String, Object>();
            for (var keys = object.keys(); keys.hasNext(); ) {
                var key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            var array = (JSONArray) value;
            var list = new ArrayList<>(array.length());
            for (var i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        return value;
    }

    /** A value back into JSON text. */
    static String stringify(Object value) {
        var wrapped = JSONObject.wrap(value);
        if (wrapped == null) return "null";
        // wrap hands a String back unquoted; quote adds the quotes and escapes, so a becomes "a".
        if (wrapped instanceof String) return JSONObject.quote((String) wrapped);
        return wrapped.toString();
    }
}
