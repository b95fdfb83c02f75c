// Stand-in for Minecraft's PreparableReloadListener, written for this project's callers: a listener
// run on each resource reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Runs the listener's reload against the resources now loaded. */
    void reload(ResourceManager resources);
}
