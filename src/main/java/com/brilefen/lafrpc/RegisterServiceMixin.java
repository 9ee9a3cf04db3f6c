package com.brilefen.lafrpc;

import java.util.HashMap;
import java.util.Map;

/**
 * Services by name, whose @Exported methods the other end calls as "name.method".
 */
public class RegisterServiceMixin {
    private final Map<String, Object> services = new HashMap<>();

    public synchronized void registerService(String name, Object service) {
        services.put(name, service);
    }

    public synchronized Object getService(String name) {
        return services.get(name);
    }

    public synchronized void clearServices() {
        services.clear();
    }
}
