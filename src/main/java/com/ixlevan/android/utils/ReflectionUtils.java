package com.ixlevan.android.utils;

import java.lang.reflect.Method;

/**
 * Looks up methods that exist only on some platform versions.
 */
public class ReflectionUtils {

    /**
     * A public method of the class or its supertypes, else a declared one of the class or a
     * superclass (made accessible).
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        try {
            return clazz.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
                try {
                    Method method = c.getDeclaredMethod(name, parameterTypes);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {
                    // look in the superclass
                }
            }
            throw e;
        }
    }
}
