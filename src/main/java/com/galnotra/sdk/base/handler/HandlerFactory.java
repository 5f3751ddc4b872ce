/*
 * Caches handlers by class in one static map and creates each with its no-argument constructor
 * under the class lock, so later get calls for a class return the same instance.
 */
package com.galnotra.sdk.base.handler;

import java.util.HashMap;
import java.util.Map;

/** One instance per handler class, made on first use. */
public final class HandlerFactory {
    private static final Map<Class<?>, Object> HANDLERS = new HashMap<>();

    private HandlerFactory() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(Class<T> clazz) {
        Object handler = HANDLERS.get(clazz);
        if (handler == null) {
            try {
                handler = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Nothing is cached on failure, so every later call retries and throws again.
                throw new IllegalStateException("cannot create " + clazz.getName(), e);
            }
            HANDLERS.put(clazz, handler);
        }
        return (T) handler;
    }
}
