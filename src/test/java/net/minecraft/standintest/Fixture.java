package net.minecraft.standintest;

import java.util.function.Supplier;

/** A game-side target for the loader's test mixin. */
public class Fixture implements Supplier<String> {
    @Override
    public String get() {
        return "host";
    }
}
