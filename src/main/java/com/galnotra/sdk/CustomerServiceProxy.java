/*
 * The service type under which a customer-service module registers itself in ServiceManager.
 */
package com.galnotra.sdk;

public interface CustomerServiceProxy extends CustomerServiceInterface {
}
