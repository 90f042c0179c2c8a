/*
 * Stand-in for the Firebase Realtime Database client: what a path held when it was read.
 * getValue(Class) gives the stored value where it is of that class, and otherwise fills a new object
 * of the class through its no-argument constructor and setters, as the real client's mapper does.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null && !(value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    public <T> T getValue(Class<T> valueType) {
        return exists() ? convert(value, valueType) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object value, Class<T> type) {
        if (value == null) return null;
        if (value instanceof Number) {
            Number n = (Number) value;
            // A Long outside int range wraps silently here through intValue(), where the real
            // client's mapper throws a DatabaseException.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (type == boolean.class && value instanceof Boolean) return (T) value;
        if (type.isInstance(value)) return (T) value;
        if (!(value instanceof Map)) {
            throw new IllegalStateException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(e.getKey());
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                // Only setters are matched here: keys with no setter are skipped without the real
                // mapper's warning, and public fields are never filled as the real mapper fills
                // them.
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        m.setAccessible(true);
                        m.invoke(object, convert(e.getValue(), m.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't convert to " + type.getName(), e);
        }
    }
}
