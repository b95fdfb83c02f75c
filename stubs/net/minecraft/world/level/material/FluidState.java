// Stand-in for Minecraft's FluidState, written for this project's callers: the fluid in a block.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.Property;

import net.minecraft.world.level.Level;

import net.minecraft.util.RandomSource;

import net.minecraft.core.particles.ParticleOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class FluidState {
    private final Fluid type;

    /** Height in eighths (8 for a source), and whether a flowing fluid falls. */
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type) {
        this(type, type == Fluids.EMPTY ? 0 : 8, false);
    }

    public FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public int getAmount() {
        return amount;
    }

    public boolean hasProperty(Property<?> property) {
        return property == FlowingFluid.FALLING && type instanceof FlowingFluid;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        if (!hasProperty(property)) throw new IllegalArgumentException("Cannot get property " + property.getName());
        return (T) (Boolean) falling;
    }

    /** The fluid's client tick: its sounds and particles, as its type makes them. */
    public void animateTick(Level level, BlockPos pos, RandomSource random) {
        type.animateTick(level, pos, this, random);
    }

    /** The particle dripping under a block holding this fluid (its type's drops), null for none. */
    public ParticleOptions getDripParticle() {
        return type.getDripParticle();
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    /** How high the fluid stands in its block, 0 to 1. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.getHeight(this, level, pos);
    }

    /** The block state that holds this fluid. */
    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(type).is(tag);
    }
}
