// Stand-in for Create Aeronautics, written for this project's callers: the mod's entry. Loading it
// registers the machines this host places (a hot air burner, a propeller, a portable engine), their
// sounds, the hot air ember particle with its provider, and the machines' block entity renderers.
package dev.eriksonn.aeronautics;

import dev.eriksonn.aeronautics.content.blocks.hot_air.burner.HotAirBurnerBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.eriksonn.aeronautics.content.blocks.propeller.small.BasePropellerBlockEntity;
import dev.eriksonn.aeronautics.index.AeroSoundEvents;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class Aeronautics {
    public static final BlockEntityType<HotAirBurnerBlockEntity> HOT_AIR_BURNER = machine("hot_air_burner",
            (type, at, state) -> new HotAirBurnerBlockEntity(type, at, state));
    public static final BlockEntityType<BasePropellerBlockEntity> PROPELLER = machine("propeller",
            (type, at, state) -> new BasePropellerBlockEntity(type, at, state));
    public static final BlockEntityType<PortableEngineBlockEntity> PORTABLE_ENGINE = machine("portable_engine",
            (type, at, state) -> new PortableEngineBlockEntity(type, at, state));
    public static final ParticleType<?> HOT_AIR_EMBER = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            ResourceLocation.fromNamespaceAndPath("aeronautics", "hot_air_ember"), new ParticleType<>(false));

    static {
        // The sounds registered with the mod, as it loads.
        AeroSoundEvents.HOT_AIR_BURNER_HEAT.event();
        Minecraft mc = Minecraft.getInstance();
        // An ember glows and rises, slowing as it cools.
        mc.particleEngine.register(HOT_AIR_EMBER, (o, x, y, z, vx, vy, vz) -> new TextureSheetParticle(mc.level, x, y, z,
                vx * 0.1, vy * 0.1, vz * 0.1) {
        });
        for (BlockEntityType<?> type : Set.of(HOT_AIR_BURNER, PROPELLER, PORTABLE_ENGINE)) {
            mc.getBlockEntityRenderDispatcher().register(type, (blockEntity, partialTick, pose, buffers, light, overlay) -> {
            });
        }
    }

    private Aeronautics() {
    }

    private interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<T> type, BlockPos at, BlockState state);
    }

    /** A machine's block and its block entity type, both under the mod's id. */
    private static <T extends BlockEntity> BlockEntityType<T> machine(String name, Factory<T> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("aeronautics", name);
        BlockEntityType<T>[] type = new BlockEntityType[1];
        Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Machine(Block.Properties.of().noOcclusion(),
                (at, state) -> factory.create(type[0], at, state)));
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id,
                new BlockEntityType<>((at, state) -> factory.create(type[0], at, state), Set.of(block)));
        return type[0];
    }

    private static final class Machine extends Block implements EntityBlock {
        private final BlockEntityType.BlockEntitySupplier<?> entity;

        Machine(Properties properties, BlockEntityType.BlockEntitySupplier<?> entity) {
            super(properties);
            this.entity = entity;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return entity.create(pos, state);
        }
    }
}
