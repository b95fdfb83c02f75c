// Stand-in for Minecraft's PackSource, written for this project's callers: where a pack comes from.
package net.minecraft.server.packs.repository;

public interface PackSource {
    PackSource BUILT_IN = new PackSource() {
        @Override
        public String toString() {
            return "built-in";
        }
    };
}
