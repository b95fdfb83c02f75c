// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's services by type.
package org.orecruncher.dsurround.lib.di;

import java.util.HashMap;
import java.util.Map;

public final class ContainerManager {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    private ContainerManager() {
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T resolve(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
