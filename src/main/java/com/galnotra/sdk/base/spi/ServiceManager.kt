package com.galnotra.sdk.base.spi

import java.util.concurrent.CopyOnWriteArrayList

/** The SDK's service registry: modules put their services here, callers look them up by type. */
class ServiceManager private constructor() {
    private val providers = CopyOnWriteArrayList<ServiceProvider<*>>()

    /** A later provider of the same type and name replaces the earlier one. */
    fun put(provider: ServiceProvider<*>) {
        providers.removeAll { it.type == provider.type && it.name == provider.name }
        providers.add(provider)
    }

    /** The default provider of the type, else the one registered last; null when none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(type: Class<T>): T? {
        val ofType = providers.filter { it.type == type }
        return (ofType.firstOrNull { it.isDefault } ?: ofType.lastOrNull())?.get() as T?
    }

    companion object {
        private val instance = ServiceManager()

        @JvmStatic
        fun getInstance(): ServiceManager = instance
    }
}

/** A property delegate for a registered service; reading it without one registered throws. */
inline fun <reified T> inject(): Lazy<T> = lazy {
    ServiceManager.getInstance().get(T::class.java) ?: throw IllegalStateException("no ${T::class.java.name} registered")
}

inline fun <reified T> injectOrNull(): Lazy<T?> = lazy { ServiceManager.getInstance().get(T::class.java) }
