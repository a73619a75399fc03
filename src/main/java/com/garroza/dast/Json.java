package com.garroza.dast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes the socket's JSON frames. The readers never throw: a missing key or a value of
 * another kind yields the caller's default.
 */
final class Json {

    /**
     * Strict, so text that isn't JSON throws. Integral numbers come back as Long, so an id sent as
     * 7 goes back as 7; nulls are written, not dropped.
     */
    private static final Gson GSON = new GsonBuilder()
            .setStrictness(Strictness.STRICT)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls()
            .disableHtmlEscaping()
            .create();

    private Json() {
    }

    /** Objects become maps in their order, arrays lists; other values as they are. */
    static Object parse(String text) {
        return GSON.fromJson(text, Object.class);
    }

    static String write(Map<String, Object> m) {
        return GSON.toJson(m);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : Map.of();
    }

    @SuppressWarnings("unchecked")
    static List<Object> array(Object v) {
        return v instanceof List ? (List<Object>) v : List.of();
    }

    static String str(Map<String, Object> m, String key, String dflt) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : dflt;
    }

    static int integer(Map<String, Object> m, String key, int dflt) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).intValue() : dflt;
    }

    static boolean bool(Map<String, Object> m, String key, boolean dflt) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : dflt;
    }
}
