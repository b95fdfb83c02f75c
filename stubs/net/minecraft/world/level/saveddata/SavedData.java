// Stand-in for Minecraft's SavedData, written for this project's callers: data a level saves, marked
// dirty when it must be written again.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        dirty = true;
    }
}
