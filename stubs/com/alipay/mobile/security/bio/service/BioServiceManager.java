// Replacement for the ZOLOZ SDK's service registry, which is not served. The SDK host makes an
// instance current with its services through createInstance.
package com.alipay.mobile.security.bio.service;

public class BioServiceManager {
    private static BioServiceManager currentInstance;
    private final Object[] services;

    private BioServiceManager(Object[] services) {
        this.services = services;
    }

    public static synchronized BioServiceManager createInstance(Object... services) {
        currentInstance = new BioServiceManager(services);
        return currentInstance;
    }

    public static synchronized BioServiceManager getCurrentInstance() {
        return currentInstance;
    }

    public <T> T getBioService(Class<T> type) {
        for (Object service : services) {
            if (type.isInstance(service)) {
                return type.cast(service);
            }
        }
        return null;
    }
}
