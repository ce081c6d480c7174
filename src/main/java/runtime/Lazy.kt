package runtime

/**
 * Returns a lazy value locked on its own instance; initializer runs on first read.
 */
fun <T> createLazy(initializer: () -> T): Lazy<T> = SynchronizedLazy(initializer)

/**
 * Marks a lazy value whose initializer has not run yet.
 */
internal object UninitializedValue
