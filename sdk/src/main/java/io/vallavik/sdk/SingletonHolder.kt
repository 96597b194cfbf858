package io.vallavik.sdk

/**
 * Base for the companion objects that hand out one instance per process, created on the first
 * [getInstance] call from its argument (later arguments are ignored). The double check under the
 * lock makes concurrent first calls create it once.
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    /**
     * Callers name the argument (`getInstance(context = context)`), so it keeps that name.
     */
    fun getInstance(context: A): T =
        instance ?: synchronized(this) {
            instance ?: creator(context).also { instance = it }
        }
}
