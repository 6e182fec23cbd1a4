// Stand-in for the host platform: the services the host registered, by name.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.permission.api.PermissionService;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        // The host always has its permission service; this one starts with no data rules.
        register("PermissionService", new PermissionService());
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static Object getService(String name) {
        return SERVICES.get(name);
    }

    /**
     * A service asked for by its type is the one registered under the type's simple name.
     */
    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type.getSimpleName()));
    }
}
