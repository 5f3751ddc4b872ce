package com.galnotra.sdk.base.psp

import com.galnotra.sdk.CustomerServiceInterface
import com.galnotra.sdk.CustomerServiceProxy
import com.galnotra.sdk.base.spi.ServiceManager

object CustomServiceFactory {
    /** The customer service a module registered (the PSP module), null when none is loaded. */
    @JvmStatic
    fun getInstance(): CustomerServiceInterface? = ServiceManager.getInstance().get(CustomerServiceProxy::class.java)
}
