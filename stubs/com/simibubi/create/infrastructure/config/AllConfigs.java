// Stand-in for Create's AllConfigs, written for this project's callers: the client's ambience options
// (on, and a volume cap), read through get().
package com.simibubi.create.infrastructure.config;

import java.util.function.Supplier;

public final class AllConfigs {
    private static final Client CLIENT = new Client();

    private AllConfigs() {
    }

    public static Client client() {
        return CLIENT;
    }

    public static final class Client {
        public final Value<Boolean> enableAmbientSounds = new Value<>(true);
        public final Value<Float> ambientVolumeCap = new Value<>(0.1F);
    }

    /** An option's value. */
    public static final class Value<T> implements Supplier<T> {
        private volatile T value;

        Value(T value) {
            this.value = value;
        }

        @Override
        public T get() {
            return value;
        }
    }
}
