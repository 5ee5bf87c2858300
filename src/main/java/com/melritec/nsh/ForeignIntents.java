/*
 * Decides whether a launch counts as a press carrying extras from outside the app, and turns extra
 * values into JSON text. isPress checks flags and action, then uses own to skip the app's own
 * extra keys. json walks a value recursively through write, which dispatches on type and calls
 * string for quoted, escaped text. The two constants carry Android's Intent values, so the checks
 * take plain strings and ints.
 */
package com.melritec.nsh;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * Tells launches that carry extras from outside this app apart from its own.
 */
final class ForeignIntents {
    static final String ACTION_MAIN = "android.intent.action.MAIN";

    static final int FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY = 0x00100000;

    private ForeignIntents() {
    }

    /**
     * True when the launch is not from history, its action is MAIN or not a system one, and it carries
     * at least one extra key that is not the app's own.
     */
    static boolean isPress(String action, int flags, Iterable<String> extraKeys) {
        if ((flags & FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        // A null action passes, as do MAIN and actions such as com.example.GO;
        // android.intent.action.VIEW and other android-prefixed actions are rejected.
        if (action != null && !ACTION_MAIN.equals(action) && action.startsWith("android.")) return false;
        if (extraKeys == null) return false;
        // Null keys are skipped before own, which needs a non-null key. One foreign key is enough:
        // [nsh.a, query] is a press, [nsh.a] alone is not.
        for (var key : extraKeys) if (key != null && !own(key)) return true;
        return false;
    }

    static boolean own(String key) {
        // Both prefixes end in a dot, so a key such as nshx is not counted as the app's own.
        return key.startsWith("com.melritec.nsh.") || key.startsWith("nsh.");
    }

    /** JSON text for strings, booleans, numbers, maps, iterables and arrays; anything else is null. */
    static String json(Object value) {
        var builder = new StringBuilder();
        write(builder, value);
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(StringBuilder builder, Object value) {
        if (value instanceof CharSequence || value instanceof Character) {
            string(builder, value.toString());
        } else if (value instanceof Boolean) {
            builder.append(value);
        } else if (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long) {
            builder.append(((Number) value).longValue());
        } else if (value instanceof Float || value instanceof Double) {
            var number = ((Number) value).doubleValue();
            // JSON has no NaN or infinity literal, so those become null; other values use Java's
            // text, e.g. 1e20 becomes 1.0E20, a valid exponent form.
            if (Double.isNaN(number) || Double.isInfinite(number)) builder.append("null");
            else builder.append(value);
        } else if (value instanceof Map) {
            builder.append('{');
            var first = true;
            for (var entry : ((Map<?, ?>) value).entrySet()) {
                // Entries with non-String keys are skipped, and first flips only after an entry is
                // written, so a skip leaves no stray comma.
                if (!(entry.getKey() instanceof String)) continue;
                if (!first) builder.append(',');
                string(builder, (String) entry.getKey());
                builder.append(':');
                write(builder, entry.getValue());
                first = false;
            }
            builder.append('}');
        } else if (value instanceof Iterable) {
            builder.append('[');
            var first = true;
            for (var item : (Iterable<Object>) value) {
                if (!first) builder.append(',');
                write(builder, item);
                first = false;
            }
            builder.append(']');
        } else if (value instanceof char[]) {
            string(builder, new String((char[]) value));
        } else if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            builder.append('[');
            var length = Array.getLength(value);
            for (var index = 0; index < length; index++) {
                if (index > 0) builder.append(',');
                write(builder, Array.get(value, index));
            }
            builder.append(']');
        } else {
            // Anything else, null and byte arrays included, is written as null.
            builder.append("null");
        }
    }

    private static void string(StringBuilder builder, String value) {
        builder.append('"');
        for (var index = 0; index < value.length(); index++) {
            var character = value.charAt(index);
            switch (character) {
                case '"' -> builder.append("\\\"");
                case '\\' -> builder.append("\\\\");
                case '\b' -> builder.append("\\b");
                case '\f' -> builder.append("\\f");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (character < 0x20) builder.append(String.format("\\u%04x", (int) character));
                    else builder.append(character);
                }
            }
        }
        builder.append('"');
    }
}
