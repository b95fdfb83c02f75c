// Stand-in for Minecraft's NbtAccounter, written for this project's callers: the bytes a tag being
// read may take; reading past them fails.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public void accountBytes(long bytes) {
        if (bytes > quota - usage) {
            throw new IllegalStateException("NBT tag too big: " + (usage + bytes) + " bytes where " + quota + " are allowed");
        }
        usage += bytes;
    }
}
