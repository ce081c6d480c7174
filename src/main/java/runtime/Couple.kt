package runtime

import java.io.Serializable

data class Couple<out A, out B>(val first: A, val second: B) : Serializable {

    /**
     * Prints both parts in parentheses, e.g. Couple(1, "a") gives (1, a).
     */
    override fun toString(): String = "($first, $second)"
}

/**
 * Pairs two values, e.g. RC_US to EN_US gives Couple(RC_US, EN_US).
 */
infix fun <A, B> A.to(that: B): Couple<A, B> = Couple(this, that)
