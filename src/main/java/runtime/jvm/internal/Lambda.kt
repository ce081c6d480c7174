/*
 * Base for function objects with a fixed arity, rendered as text by
 * Reflection.renderLambdaToString.
 */
package runtime.jvm.internal

import kotlin.jvm.internal.FunctionBase
import kotlin.jvm.internal.Reflection

abstract class Lambda (
    override val arity: Int
) : FunctionBase<Any?> {
    override fun toString(): String{
        return Reflection.renderLambdaToString(this)
    }
}
