/*
 * Wraps a Java class as a KClass. Equality and hashing compare boxed classes, so references to int
 * and Integer are equal and hash alike.
 */
package runtime.jvm.internal

import runtime.jvm.javaObjectType
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

class ClassReference(override val jClass: Class<*>) : KClass<Any>, ClassBasedDeclarationContainer {

    override fun equals(other: Any?): Boolean = (other is ClassReference) && (this.javaObjectType  == other.javaObjectType )

    override fun hashCode(): Int = javaObjectType.hashCode()

    override fun toString(): String = "$jClass (Kotlin reflection is not available)"
}
