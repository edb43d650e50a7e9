/*
 * Models a tree of values (dictionaries, sequences, strings, integers and byte arrays) and
 * converts it to and from org.json. Output goes through toJSONValue, where bytes become Base64
 * text or are left out. Input goes through fromJSONValue, which rebuilds objects and arrays
 * recursively. The round trip is not exact: bytes come back as strings, and booleans come back as
 * the integers 1 or 0. Equality and hash codes follow contents.
 */
package com.ixnotec.dragon.toolkit.core.data;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Typed value tree used for command settings, parameters and results: dictionaries, sequences,
 * strings, integers and byte arrays.
 */
public abstract class Data implements Serializable {

    /**
     * The JSON form of this value: JSONObject, JSONArray, String, Integer, or (for bytes, only when
     * includeBytes) a Base64 string; null for bytes left out.
     */
    abstract Object toJSONValue(boolean includeBytes) throws JSONException;

    /**
     * Objects and arrays recurse, whole-number types become Integer, and booleans become 1 or 0.
     * Anything else, such as a Double or JSONObject.NULL, becomes its text through String.valueOf.
     */
    static Data fromJSONValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return Dictionary.createFromJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Sequence seq = new Sequence();
            for (int i = 0; i < array.length(); i++) {
                seq.add(fromJSONValue(array.get(i)));
            }
            return seq;
        }
        if (value instanceof java.lang.Integer || value instanceof Long || value instanceof Short) {
            // intValue narrows a Long, so a number beyond the int range wraps: 4294967297 becomes
            // 1.
            return new Integer(((Number) value).intValue());
        }
        if (value instanceof Boolean) {
            return new Integer(((Boolean) value) ? 1 : 0);
        }
        return new String(java.lang.String.valueOf(value));
    }

    public static class Dictionary extends Data {
        /**
         * LinkedHashMap keeps insertion order for iteration and JSON output. Putting an existing
         * key replaces its value but keeps its place.
         */
        private final Map<java.lang.String, Data> _entries = new LinkedHashMap<java.lang.String, Data>();

        public Dictionary() {
        }

        public void put(java.lang.String key, Data value) {
            _entries.put(key, value);
        }

        public void put(java.lang.String key, java.lang.String value) {
            _entries.put(key, new String(value));
        }

        public void put(java.lang.String key, int value) {
            _entries.put(key, new Integer(value));
        }

        public Data get(java.lang.String key) {
            return _entries.get(key);
        }

        /**
         * Returns null both when the key is absent and when its entry has another type; getInt,
         * getDictionary and getSequence behave the same way.
         */
        public String getString(java.lang.String key) {
            Data d = _entries.get(key);
            return d instanceof String ? (String) d : null;
        }

        public Integer getInt(java.lang.String key) {
            Data d = _entries.get(key);
            return d instanceof Integer ? (Integer) d : null;
        }

        public Dictionary getDictionary(java.lang.String key) {
            Data d = _entries.get(key);
            return d instanceof Dictionary ? (Dictionary) d : null;
        }

        public Sequence getSequence(java.lang.String key) {
            Data d = _entries.get(key);
            return d instanceof Sequence ? (Sequence) d : null;
        }

        /**
         * Returns the map's live entry set.
         */
        public Set<Map.Entry<java.lang.String, Data>> getEntries() {
            return _entries.entrySet();
        }

        /**
         * Writes every entry into json. Byte values are written as Base64 strings when
         * includeBytes, else left out.
         */
        public void putInJSON(JSONObject json, boolean includeBytes) throws JSONException {
            for (Map.Entry<java.lang.String, Data> e : _entries.entrySet()) {
                Object v = e.getValue().toJSONValue(includeBytes);
                // Only left-out bytes give a null value, so those keys are missing from the object
                // rather than written as JSON null.
                if (v != null) {
                    json.put(e.getKey(), v);
                }
            }
        }

        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            try {
                putInJSON(json, true);
            } catch (JSONException e) {
                // Turns the checked exception into an unchecked one, so toJSON and toString need
                // no throws clause.
                throw new IllegalStateException(e);
            }
            return json;
        }

        @Override
        Object toJSONValue(boolean includeBytes) throws JSONException {
            JSONObject json = new JSONObject();
            putInJSON(json, includeBytes);
            return json;
        }

        public static Dictionary createFromJSON(JSONObject json) throws JSONException {
            Dictionary dict = new Dictionary();
            Iterator<java.lang.String> keys = json.keys();
            while (keys.hasNext()) {
                java.lang.String key = keys.next();
                dict.put(key, fromJSONValue(json.get(key)));
            }
            return dict;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the maps, so entry order does not affect equality.
            return o instanceof Dictionary && _entries.equals(((Dictionary) o)._entries);
        }

        @Override
        public int hashCode() {
            return _entries.hashCode();
        }

        @Override
        public java.lang.String toString() {
            return toJSON().toString();
        }
    }

    public static class Sequence extends Data {
        private final List<Data> _items = new ArrayList<Data>();

        public Sequence() {
        }

        public void add(Data item) {
            _items.add(item);
        }

        public void add(java.lang.String item) {
            _items.add(new String(item));
        }

        public Data get(int index) {
            return _items.get(index);
        }

        public int size() {
            return _items.size();
        }

        public Dictionary getDictionary(int index) {
            Data d = _items.get(index);
            return d instanceof Dictionary ? (Dictionary) d : null;
        }

        public String getString(int index) {
            Data d = _items.get(index);
            return d instanceof String ? (String) d : null;
        }

        public Integer getInt(int index) {
            Data d = _items.get(index);
            return d instanceof Integer ? (Integer) d : null;
        }

        public Sequence getSequence(int index) {
            Data d = _items.get(index);
            return d instanceof Sequence ? (Sequence) d : null;
        }

        @Override
        Object toJSONValue(boolean includeBytes) throws JSONException {
            JSONArray array = new JSONArray();
            for (Data d : _items) {
                Object v = d.toJSONValue(includeBytes);
                // Unlike a dictionary, a sequence keeps the slot of left-out bytes as JSON null,
                // so indexes stay aligned. Read back, that slot becomes the text "null".
                array.put(v == null ? JSONObject.NULL : v);
            }
            return array;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Sequence && _items.equals(((Sequence) o)._items);
        }

        @Override
        public int hashCode() {
            return _items.hashCode();
        }

        @Override
        public java.lang.String toString() {
            try {
                return toJSONValue(true).toString();
            } catch (JSONException e) {
                // Falls back to the list's own text form if JSON conversion fails.
                return _items.toString();
            }
        }
    }

    /**
     * This class shadows java.lang.String inside Data, which is why the code spells out
     * java.lang.String in full.
     */
    public static class String extends Data {
        public final java.lang.String value;

        public String(java.lang.String value) {
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeBytes) {
            return value;
        }

        /**
         * Equal to another Data.String or to a java.lang.String with the same text.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof String) {
                // Another Data.String is unwrapped to its text before comparing. A null value
                // equals only null, or a Data.String holding null.
                o = ((String) o).value;
            }
            return value == null ? o == null : value.equals(o);
        }

        @Override
        public int hashCode() {
            // Uses the text's hash code, so instances with equal text hash alike.
            return value == null ? 0 : value.hashCode();
        }

        @Override
        public java.lang.String toString() {
            return value;
        }
    }

    public static class Integer extends Data {
        public final int value;

        public Integer(int value) {
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeBytes) {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Integer && ((Integer) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }

        @Override
        public java.lang.String toString() {
            return java.lang.String.valueOf(value);
        }
    }

    public static class Bytes extends Data {
        public final byte[] value;

        public Bytes(byte[] value) {
            this.value = value;
        }

        @Override
        Object toJSONValue(boolean includeBytes) {
            // NO_WRAP writes the Base64 text on one line, without line breaks.
            return includeBytes ? Base64.encodeToString(value, Base64.NO_WRAP) : null;
        }

        @Override
        public boolean equals(Object o) {
            // Compares array contents rather than identity.
            return o instanceof Bytes && Arrays.equals(((Bytes) o).value, value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(value);
        }
    }
}
