/*
 * Gives the boxed Java class for a KClass. A primitive class such as int maps to
 * java.lang.Integer, and any other class is returned unchanged.
 */
package runtime.jvm

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

// Primitive classes are mapped to their boxed counterparts
@Suppress("UNCHECKED_CAST")
val <T : Any> KClass<T>.javaObjectType: Class<T>
        get() {
            // The receiver must implement ClassBasedDeclarationContainer; otherwise this cast
            // throws ClassCastException.
            val jClass = (this as ClassBasedDeclarationContainer).jClass
            return when (jClass) {
                java.lang.Boolean.TYPE -> java.lang.Boolean::class.java
                java.lang.Character.TYPE -> java.lang.Character::class.java
                java.lang.Byte.TYPE -> java.lang.Byte::class.java
                java.lang.Short.TYPE -> java.lang.Short::class.java
                java.lang.Integer.TYPE -> java.lang.Integer::class.java
                java.lang.Float.TYPE -> java.lang.Float::class.java
                java.lang.Long.TYPE -> java.lang.Long::class.java
                java.lang.Double.TYPE -> java.lang.Double::class.java
                else -> jClass
            } as Class<T>
        }
