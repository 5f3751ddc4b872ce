package com.galnotra.sdk.base.spi

import com.galnotra.sdk.context.SDKContext

/**
 * A module of the SDK (customer service, ...). SDKRuntime.init loads every loader named in
 * META-INF/services/com.galnotra.sdk.base.spi.ModuleLoader.
 */
interface ModuleLoader {
    fun load(context: SDKContext)
}
