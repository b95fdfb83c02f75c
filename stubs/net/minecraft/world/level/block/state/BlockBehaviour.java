// Stand-in for Minecraft's BlockBehaviour, written for this project's callers: what a block does,
// and the base of its states. What a block is made of (light, collision, occlusion, sound) comes
// from its Properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.phys.shapes.VoxelShape;

import net.minecraft.world.phys.shapes.Shapes;

import net.minecraft.world.level.block.SupportType;

import net.minecraft.world.level.block.RenderShape;

import net.minecraft.core.Direction;

import java.util.Optional;

import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * States here are a full cube or nothing, and their rendering, light and support answers come from
 * the Properties flags alone, where Minecraft's own states read each block's shapes.
 */
public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** The fluid in a state of this block; a plain block holds none. */
    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Whether light is stopped by the state's shape rather than by the whole block. */
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    /** The block has just been placed in a server's level, where another was. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /**
     * Holds only five settings (light, collision, occlusion, air, sound); Minecraft's Properties
     * has many more, such as strength and friction, which this one does not offer.
     */
    public static class Properties {
        ToIntFunction<BlockState> lightEmission = state -> 0;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        SoundType soundType = SoundType.STONE;

        public static Properties of() {
            return new Properties();
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties noCollission() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        public Properties air() {
            isAir = true;
            return this;
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        private final int lightEmission;
        /** Every state of the owner, to find the one with a changed value. */
        List<BlockState> neighbours;

        protected BlockStateBase(Block owner) {
            this(owner, Map.of());
        }

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
            this.lightEmission = owner.properties.lightEmission.applyAsInt((BlockState) this);
        }

        public Block getBlock() {
            return owner;
        }

        public FluidState getFluidState() {
            return owner.getFluidState((BlockState) this);
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T getValue(Property<T> property) {
            T value = (T) values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property.getName() + " as it does not exist in " + owner);
            }
            return value;
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property.getName() + " as it does not exist in " + owner);
            }
            for (BlockState state : neighbours) {
                boolean match = true;
                for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                    Object wanted = entry.getKey() == property ? value : entry.getValue();
                    if (!wanted.equals(state.getValues().get(entry.getKey()))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return state;
                }
            }
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + owner);
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
        }

        public boolean isAir() {
            return owner.properties.isAir;
        }

        public int getLightEmission() {
            return lightEmission;
        }

        public int getLightEmission(BlockGetter level, BlockPos pos) {
            return getLightEmission();
        }

        public boolean isSolidRender(BlockGetter level, BlockPos pos) {
            // Solid only by flags: occluding, colliding and not air; Minecraft's also needs the
            // occlusion shape to fill the block, which is never checked here.
            return owner.properties.canOcclude && owner.properties.hasCollision && !isAir();
        }

        public boolean propagatesSkylightDown(BlockGetter level, BlockPos pos) {
            // Lets skylight through any state that is not solid render and holds no fluid;
            // Minecraft's default asks whether the shape is a full block instead.
            return !isSolidRender(level, pos) && getFluidState().isEmpty();
        }

        /** How much light the state takes away: all of it when solid, none when skylight passes. */
        public int getLightBlock(BlockGetter level, BlockPos pos) {
            return isSolidRender(level, pos) ? 15 : propagatesSkylightDown(level, pos) ? 0 : 1;
        }

        public boolean useShapeForLightOcclusion() {
            return owner.useShapeForLightOcclusion((BlockState) this);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace((BlockState) this, level, pos, oldState, movedByPiston);
        }

        public boolean blocksMotion() {
            return owner.properties.hasCollision && !isAir();
        }

        public boolean hasBlockEntity() {
            return owner instanceof EntityBlock;
        }

        public SoundType getSoundType() {
            return owner.properties.soundType;
        }

        public RenderShape getRenderShape() {
            return isAir() ? RenderShape.INVISIBLE : owner.getRenderShape((BlockState) this);
        }

        /** The seed of the position's random model variant. */
        public long getSeed(BlockPos pos) {
            long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
            return seed * seed * 42317861L + seed * 11L >> 16;
        }

        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            return hasProperty(property) ? Optional.of(getValue(property)) : Optional.empty();
        }

        /** A full block for what collides, nothing for the rest. */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return blocksMotion() ? Shapes.block() : Shapes.empty();
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return isAir() ? Shapes.empty() : Shapes.block();
        }

        /** The part of the face that hides what lies behind it. */
        public VoxelShape getFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction direction) {
            return isSolidRender(level, pos) ? Shapes.block() : Shapes.empty();
        }

        /** The ambient occlusion a state casts: full blocks darken their neighbours' corners. */
        public float getShadeBrightness(BlockGetter level, BlockPos pos) {
            return isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
        }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            return blocksMotion();
        }

        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            return isFaceSturdy(level, pos, direction, SupportType.FULL);
        }

        /**
         * Ignores the direction and the support type: any colliding, occluding state is sturdy on
         * every face, where Minecraft checks that face's shape against the support type.
         */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction, SupportType support) {
            return blocksMotion() && owner.properties.canOcclude;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(owner.toString());
            if (!values.isEmpty()) {
                text.append('[');
                values.forEach((property, value) -> text.append(text.charAt(text.length() - 1) == '[' ? "" : ",")
                        .append(property.getName()).append('=').append(value));
                text.append(']');
            }
            return text.toString();
        }
    }
}
