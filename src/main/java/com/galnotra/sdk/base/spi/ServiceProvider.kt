package com.galnotra.sdk.base.spi

/**
 * One registered service: the type it is looked up by, its name, and either the instance or how to
 * make it (a factory, else the no-arg constructor of className), made once on first use.
 */
class ServiceProvider<T>(
    val type: Class<T>,
    val name: String,
    val isDefault: Boolean,
    private val className: String?,
    private val factory: (() -> T)?,
    private var instance: T?,
) {
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun get(): T? {
        if (instance == null) {
            instance = factory?.invoke() ?: className?.let { Class.forName(it).getDeclaredConstructor().newInstance() as T }
        }
        return instance
    }
}
