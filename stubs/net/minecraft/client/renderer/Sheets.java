// Stand-in for Minecraft's Sheets, written for this project's callers: the block-atlas layers of
// block entities.
package net.minecraft.client.renderer;

public final class Sheets {
    private Sheets() {
    }

    public static RenderType solidBlockSheet() {
        return RenderType.solid();
    }

    public static RenderType cutoutBlockSheet() {
        return RenderType.cutout();
    }
}
