package com.daltaria.pdfo.data.event

/**
 * A value for LiveData that should be handled once, such as a one-off result.
 */
open class Event<T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * Gives the content on the first call and null on every later one.
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }
}
