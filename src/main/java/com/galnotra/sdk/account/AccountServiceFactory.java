/*
 * The account service as the SDK registered it (AccountModuleLoader puts it in ServiceManager).
 */
package com.galnotra.sdk.account;

import com.galnotra.sdk.base.spi.ServiceManager;

public final class AccountServiceFactory {
    private AccountServiceFactory() {
    }

    public static AccountService getInstance() {
        AccountService service = ServiceManager.getInstance().get(AccountService.class);
        if (service == null) {
            throw new IllegalStateException("account service not registered: SDK not initialised");
        }
        return service;
    }
}
