// A small in-memory replacement of Cloud Firestore for this project, not the real library:
// only the members the app calls.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored values: how written values are normalised, read by dotted path and compared.
 * Stored documents are never changed in place (each write builds a new map), so snapshots can
 * share them.
 */
final class Values {

    /** Result of {@link #field} when the path does not exist (a stored null is a value). */
    static final Object MISSING = new Object();

    private Values() {
    }

    /**
     * The stored form of a written value: whole numbers become Long, Float becomes Double, Date
     * becomes Timestamp, maps and lists are copied deeply, the server timestamp becomes now.
     */
    static Object normalise(Object value, Timestamp now) {
        if (value == FieldValue.SERVER_TIMESTAMP) {
            return now;
        } else if (value == FieldValue.DELETE) {
            throw new IllegalArgumentException("FieldValue.delete() can only be a field of update() or a merging set()");
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Date) {
            return new Timestamp((Date) value);
        } else if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            merge(map, (Map<?, ?>) value, now);
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(normalise(element, now));
            }
            return list;
        }
        return value;
    }

    /**
     * Writes the fields of data into target, merging map values into maps already there and
     * removing the fields set to FieldValue.delete(). Nested maps of target must be its own.
     */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> target, Map<?, ?> data, Timestamp now) {
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (value == FieldValue.DELETE) {
                target.remove(key);
            } else if (value instanceof Map) {
                Object existing = target.get(key);
                Map<String, Object> map;
                if (existing instanceof Map && !((Map<?, ?>) value).isEmpty()) {
                    map = (Map<String, Object>) existing;
                } else {
                    map = new LinkedHashMap<>();
                    target.put(key, map);
                }
                merge(map, (Map<?, ?>) value, now);
            } else {
                target.put(key, normalise(value, now));
            }
        }
    }

    /**
     * Sets (or, for FieldValue.delete(), removes) the field at a dotted path, creating the maps
     * on the way.
     */
    @SuppressWarnings("unchecked")
    static void update(Map<String, Object> target, String dottedPath, Object value, Timestamp now) {
        String[] segments = dottedPath.split("\\.");
        Map<String, Object> map = target;
        for (int i = 0; i < segments.length - 1; i++) {
            Object child = map.get(segments[i]);
            if (!(child instanceof Map)) {
                if (value == FieldValue.DELETE) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                map.put(segments[i], child);
            }
            map = (Map<String, Object>) child;
        }
        String last = segments[segments.length - 1];
        if (value == FieldValue.DELETE) {
            map.remove(last);
        } else {
            map.put(last, normalise(value, now));
        }
    }

    /**
     * The value at a dotted path, or {@link #MISSING}.
     */
    static Object field(Map<String, Object> data, String dottedPath) {
        if (data == null) {
            return MISSING;
        }
        Object value = data;
        for (String segment : dottedPath.split("\\.")) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(segment)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(segment);
        }
        return value;
    }

    /**
     * Firestore's order of value types: values of different types never compare equal.
     */
    static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Timestamp) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof DocumentReference) {
            return 5;
        } else if (value instanceof List) {
            return 6;
        } else if (value instanceof Map) {
            return 7;
        }
        return 8;
    }

    /**
     * Orders two values of the same type order. Numbers compare by value, whether Long or Double;
     * lists and maps only by equality.
     */
    static int compare(Object a, Object b) {
        switch (typeOrder(a)) {
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 5:
                return comparePaths(((DocumentReference) a).getPath(), ((DocumentReference) b).getPath());
            default:
                return a == null || a.equals(b) ? 0 : 1;
        }
    }

    /**
     * Compares paths segment by segment, so "a/b" sorts before "a-c/d".
     */
    static int comparePaths(String a, String b) {
        String[] first = a.split("/");
        String[] second = b.split("/");
        for (int i = 0; i < Math.min(first.length, second.length); i++) {
            int result = first[i].compareTo(second[i]);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(first.length, second.length);
    }
}
