package com.ixlevan.android.utils;

import java.lang.reflect.Method;

/**
 * Looks up methods by name for the callers that reach platform or subclass methods by reflection.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * A public method of the class or of its supertypes.
     */
    public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        return clazz.getMethod(name, parameterTypes);
    }

    /**
     * A method of any visibility declared by the class or by one of its superclasses, made
     * accessible.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return getMethod(clazz, name, parameterTypes);
    }
}
