// Stand-in for Minecraft's Fluids, written for this project's callers: the game's fluids.
package net.minecraft.world.level.material;

public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final FlowingFluid WATER = new FlowingFluid(true);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid(false);

    private Fluids() {
    }
}
