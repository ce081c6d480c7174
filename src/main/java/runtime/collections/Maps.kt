/*
 * Builds read-only maps from Couple pairs. pairMapOf sizes a LinkedHashMap with mapCapacity and
 * fills it in argument order through pairsInto and putPairs. With no pairs it returns the shared
 * EmptyMap.
 */
package runtime.collections

import runtime.Couple

fun<K, V> emptyPairMap() : Map<K, V> = EmptyMap as Map<K, V>

fun <K, V> pairMapOf(vararg pairs: Couple<K, V>) : Map<K, V> {
    val out : Map<K, V>
    if (pairs.size > 0) {
        out = pairsInto(pairs, LinkedHashMap<K, V>(mapCapacity(pairs.size)))
    } else {
        out = emptyPairMap()
    }

    return out
}

// Initial hash map capacity for the given number of entries
fun mapCapacity(expectedSize: Int) : Int {
    val out : Int
    if (expectedSize < 3) {
        // Sizes below 3 get one extra slot, so 2 gives 3.
        out = expectedSize + 1
    } else {
        out =
            if (expectedSize < 1073741824)
                // Capacity is the size plus a third; for example, 9 gives 12, which holds 9
                // entries at HashMap's default 0.75 load factor without resizing.
                expectedSize / 3 + expectedSize
            else
                java.lang.Integer.MAX_VALUE
    }
    return out
}

fun <K, V, M : MutableMap<in K, in V>> pairsInto(pairs: Array<out Couple<K, V>>, destination: M): M {
    destination.putPairs(pairs)
    return destination
}

fun <K, V> MutableMap<in K, in V>.putPairs(pairs: Array<out Couple<K, V>>) {
    for (pair in pairs) {
        // A repeated key keeps its last value but stays at its first insertion position in a
        // LinkedHashMap.
        put(pair.first, pair.second)
    }
}

/**
 * The one shared empty map.
 */
internal object EmptyMap : Map<Any?, Nothing>, java.io.Serializable {
    override val size: Int get() = 0
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = emptySet()
    override val keys: Set<Any?> get() = emptySet()
    override val values: Collection<Nothing> get() = emptyList()
    override fun isEmpty(): Boolean = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null
    /**
     * Equals any empty map, consistent with the hash code 0 that the Map contract gives an empty
     * map.
     */
    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"
}
