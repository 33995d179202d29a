package com.elvotia.core.sync

/**
 * Consumer that ignores the given list
 */
internal object NoOpListConsumer :  (List<*>) -> Unit {

    /**
     * Accepts any list, including an empty one, and does nothing.
     */
    override fun invoke(list: List<*>) {
        /* NOOP */
    }

}
