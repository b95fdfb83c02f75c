// Stand-in for Swinging Lanterns, written for this project's callers: the mod's entry. Loading it adds
// its hanging lantern (a block with a block entity that swings) to the game's registries, and the
// lantern's block entity renderer to the game's dispatcher.
package dev.rilith.swinginglanterns;

import java.util.Set;

import dev.rilith.swinginglanterns.client.LanternRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class SwingingLanterns {
    public static final Block LANTERN = Registry.register(BuiltInRegistries.BLOCK, id("lantern"), new Lantern(
            Block.Properties.of().noCollission().noOcclusion().lightLevel(s -> 15)));
    public static final BlockEntityType<LanternBlockEntity> LANTERN_ENTITY = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("lantern"), new BlockEntityType<>(LanternBlockEntity::new, Set.of(LANTERN)));

    static {
        Minecraft.getInstance().getBlockEntityRenderDispatcher().register(LANTERN_ENTITY, new LanternRenderer());
    }

    private SwingingLanterns() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("swinginglanterns", path);
    }

    static final class Lantern extends Block implements EntityBlock {
        Lantern(Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new LanternBlockEntity(pos, state);
        }
    }

    /** A hanging lantern's block entity: its swing, from the time of its level. */
    public static final class LanternBlockEntity extends BlockEntity {
        public LanternBlockEntity(BlockPos pos, BlockState state) {
            super(LANTERN_ENTITY, pos, state);
        }

        /** Its swing in degrees, a slow sway. */
        public float angle(float partialTick) {
            return level == null ? 0.0F : 15.0F * (float) Math.sin((level.getGameTime() + partialTick) / 10.0);
        }
    }
}
