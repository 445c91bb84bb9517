// Stand-in for firebase-database: a small local realtime tree (see README).
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.*;
import java.util.*;

/**
 * Java values to tree nodes and back. Beans are written from public getters getX()/isX() and
 * public fields (null ones left out, @Exclude skipped) and read through a no-argument constructor,
 * then setX(..) or else a field of that name (any access, name case ignored); unknown keys are
 * ignored. Numbers convert between Long/Double and int/long/double/float; other mismatches throw.
 */
final class ValueMapper {
    private ValueMapper() {
    }

    /** Keys that are 32-bit integers first, in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v == (int) v ? (int) v : null;
    }

    static TreeMap<String, Object> newNode() { return new TreeMap<>(KEY_ORDER); }

    /** Order of orderByChild/orderByValue: null, false, true, numbers, strings, maps. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v == null ? 0 : v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    // ---- Java -> node ----

    /** Long, Double (whole ones become Long, as the server keeps them), String, Boolean or a TreeMap; null if empty. */
    static Object toNode(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new DatabaseException("Cannot store " + d);
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        // Firebase rejects Number types other than Integer, Long, Float and Double. Here each
        // becomes a Long, e.g. BigDecimal 2.9 gives 2.
        if (v instanceof Number) return ((Number) v).longValue();
        // Firebase rejects Character. For an Enum it stores name(), which differs from toString()
        // when that is overridden.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        TreeMap<String, Object> node = newNode();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object key = e.getKey();
                if (!(key instanceof String) || ((String) key).contains("/") || !Query.normalize((String) key).equals(key)) {
                    throw new DatabaseException("Invalid key in map: " + key);
                }
                putChild(node, (String) key, e.getValue());
            }
        } else if (v instanceof Collection || v.getClass().isArray()) {
            // Arrays are stored like lists here. Firebase refuses to serialize arrays and asks for
            // Lists.
            int i = 0;
            if (v instanceof Collection) for (Object item : (Collection<?>) v) putChild(node, String.valueOf(i++), item);
            else for (; i < Array.getLength(v); i++) putChild(node, String.valueOf(i), Array.get(v, i));
        } else {
            beanToNode(v, node);
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) node.put(key, child);
    }

    private static boolean skip(int modifiers, AnnotatedElement e) {
        return (modifiers & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || e.isAnnotationPresent(Exclude.class);
    }

    private static void beanToNode(Object bean, Map<String, Object> node) {
        try {
            for (Method m : bean.getClass().getMethods()) {
                String n = m.getName();
                Class<?> r = m.getReturnType();
                if (skip(m.getModifiers(), m) || m.getParameterCount() > 0 || m.isBridge() || m.getDeclaringClass() == Object.class) continue;
                int start = n.startsWith("get") && r != void.class ? 3 : n.startsWith("is") && (r == boolean.class || r == Boolean.class) ? 2 : 0;
                if (start == 0 || n.length() == start) continue;
                putChild(node, Character.toLowerCase(n.charAt(start)) + n.substring(start + 1), m.invoke(bean));
            }
            for (Field f : bean.getClass().getFields()) {
                if (!skip(f.getModifiers(), f)) putChild(node, f.getName(), f.get(bean));
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot read " + bean.getClass().getName(), e);
        }
    }

    // ---- node -> Java ----

    /** HashMap, or ArrayList when the keys are exactly 0..n-1; leaves as they are. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int i = 0;
        boolean list = true;
        // Only keys exactly 0..n-1 give a list. Firebase also makes one from mostly filled integer
        // keys, with null in the gaps, e.g. keys 0, 1, 3.
        for (Object k : map.keySet()) list &= k.equals(String.valueOf(i++));
        List<Object> items = new ArrayList<>();
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            if (list) items.add(toPlain(e.getValue()));
            else out.put((String) e.getKey(), toPlain(e.getValue()));
        }
        return list ? items : out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) { return (T) convert(node, (Type) type); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object node, Type type) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (node == null) return null;
        if (raw == String.class || raw == Boolean.class || raw == boolean.class) {
            if ((raw == String.class ? String.class : Boolean.class).isInstance(node)) return node;
        } else if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (node instanceof Number) return convertNumber((Number) node, raw);
        } else if (raw.isEnum()) {
            if (node instanceof String) return Enum.valueOf((Class) raw, (String) node);
        } else if (Map.class.isAssignableFrom(raw) && node instanceof Map) {
            Map<String, Object> out = raw.isInterface() || raw == HashMap.class ? new HashMap<>() : (Map<String, Object>) newInstance(raw);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                out.put((String) e.getKey(), convert(e.getValue(), args.length == 2 ? args[1] : Object.class));
            }
            return out;
        } else if (Collection.class.isAssignableFrom(raw) && raw.isAssignableFrom(ArrayList.class) && node instanceof Map) {
            List<Object> out = new ArrayList<>();
            for (Object v : ((Map<?, ?>) node).values()) out.add(convert(v, args.length == 1 ? args[0] : Object.class));
            return out;
        } else {
            Object plain = toPlain(node);
            if (raw.isInstance(plain)) return plain; // Object, Serializable, ...
            if (node instanceof Map) return toBean((Map<?, ?>) node, raw);
        }
        throw new DatabaseException("Failed to convert value of type " + node.getClass().getName() + " to " + raw.getName());
    }

    private static Object convertNumber(Number n, Class<?> c) {
        // Out-of-range values wrap here, e.g. 4294967297 gives 1. Firebase throws when a value is
        // outside the int range.
        if (c == int.class || c == Integer.class) return n.intValue();
        if (c == long.class || c == Long.class) return n.longValue();
        if (c == double.class || c == Double.class) return n.doubleValue();
        if (c == float.class || c == Float.class) return n.floatValue();
        // Firebase refuses short and byte. Here they are narrowed, e.g. 300 as a byte gives 44.
        if (c == short.class || c == Short.class) return n.shortValue();
        if (c == byte.class || c == Byte.class) return n.byteValue();
        if (c.isInstance(n)) return n;
        throw new DatabaseException("Failed to convert a number to " + c.getName());
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " needs a no-argument constructor", e);
        }
    }

    private static Object toBean(Map<?, ?> node, Class<?> c) {
        Object bean = newInstance(c);
        try {
            for (Map.Entry<?, ?> e : node.entrySet()) {
                String key = ((String) e.getKey()).toLowerCase(Locale.ROOT);
                if (!setBySetter(bean, key, e.getValue())) setField(bean, key, e.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot fill " + c.getName(), e);
        }
        return bean;
    }

    private static boolean setBySetter(Object bean, String key, Object node) throws ReflectiveOperationException {
        DatabaseException failure = null;
        for (Method m : bean.getClass().getMethods()) {
            if (m.getParameterCount() != 1 || skip(m.getModifiers(), m) || !m.getName().toLowerCase(Locale.ROOT).equals("set" + key)) continue;
            try {
                Object v = convert(node, m.getGenericParameterTypes()[0]);
                if (v != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(bean, v);
                return true;
            } catch (DatabaseException e) {
                failure = e; // another overload may fit
            }
        }
        if (failure != null) throw failure;
        return false;
    }

    private static void setField(Object bean, String key, Object node) throws IllegalAccessException {
        for (Class<?> k = bean.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (skip(f.getModifiers(), f) || Modifier.isFinal(f.getModifiers()) || !f.getName().toLowerCase(Locale.ROOT).equals(key)) continue;
                Object v = convert(node, f.getGenericType());
                if (v == null && f.getType().isPrimitive()) return;
                f.setAccessible(true);
                f.set(bean, v);
                return;
            }
        }
    }

    // ---- JSON (persistence) ----

    static Object toJson(Object node) throws JSONException {
        if (!(node instanceof Map)) return node;
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) json.put((String) e.getKey(), toJson(e.getValue()));
        return json;
    }

    static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            TreeMap<String, Object> node = newNode();
            for (Iterator<String> it = ((JSONObject) json).keys(); it.hasNext(); ) {
                String key = it.next();
                Object child = fromJson(((JSONObject) json).opt(key));
                if (child != null) node.put(key, child);
            }
            return node.isEmpty() ? null : node;
        }
        return json == JSONObject.NULL ? null : json instanceof Number ? toNode(json) : json;
    }
}
