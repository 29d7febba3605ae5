// Stand-in for the host platform: gives one instance per service class.
package kd.bos.workflow.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, k -> {
            try {
                // Builds the class passed in through its no-argument constructor, so an interface
                // ends in IllegalStateException here.
                return k.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make service " + k.getName(), e);
            }
        }));
    }
}
