package singleton.holder

/**
 * Holder for global singletons.
 */
object Singletons {

    /**
     * Default singleton instance.
     */
    object DefaultSingleton
}
