// Stand-in for Minecraft's ResourceManagerReloadListener, written for this project's callers: a
// reload listener that works in one step.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resources);

    @Override
    default void reload(ResourceManager resources) {
        onResourceManagerReload(resources);
    }
}
