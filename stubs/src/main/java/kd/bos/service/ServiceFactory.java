/*
 * Stand-in for the platform's kd.bos.service.ServiceFactory, written from its callers: a service is
 * the implementation registered for its type under META-INF/services.
 */
package kd.bos.service;

import java.util.ServiceLoader;

public class ServiceFactory {

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return ServiceLoader.load(type).findFirst()
                .orElseThrow(() -> new IllegalStateException("no service registered for " + type.getName()));
    }
}
