// Stand-in for Create, written for this project's callers: the mod's entry. Loading it registers the
// machines this host places (a creative motor, which turns on its own, its renderer registered with the
// game's dispatcher; a steam whistle, which sounds while powered), the sounds of its ambience and of the
// whistle, and the entity type of contraptions turned by a bearing.
package com.simibubi.create;

import java.util.Set;

import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorRenderer;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Create {
    public static final Block CREATIVE_MOTOR = Registry.register(BuiltInRegistries.BLOCK, id("creative_motor"),
            new CreativeMotorBlock(Block.Properties.of().noOcclusion()));
    public static final BlockEntityType<CreativeMotorBlockEntity> CREATIVE_MOTOR_TILE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("creative_motor"),
            new BlockEntityType<>((at, state) -> new CreativeMotorBlockEntity(Create.CREATIVE_MOTOR_TILE, at, state), Set.of(CREATIVE_MOTOR)));
    public static final EntityType<ControlledContraptionEntity> CONTROLLED_CONTRAPTION = Registry.register(
            BuiltInRegistries.ENTITY_TYPE, id("controlled_contraption"), new EntityType<>(ControlledContraptionEntity::new, 1.0F, 1.0F, false));
    public static final SoundEvent KINETIC_HUM = sound("scape.kinetic_hum");
    public static final SoundEvent COGS = sound("scape.cogs");
    public static final Block STEAM_WHISTLE = Registry.register(BuiltInRegistries.BLOCK, id("steam_whistle"),
            new WhistleBlock(Block.Properties.of().noOcclusion()));
    public static final BlockEntityType<WhistleBlockEntity> STEAM_WHISTLE_TILE = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, id("steam_whistle"),
            new BlockEntityType<>((at, state) -> new WhistleBlockEntity(Create.STEAM_WHISTLE_TILE, at, state), Set.of(STEAM_WHISTLE)));
    public static final SoundEvent WHISTLE = sound("whistle");

    static {
        Minecraft.getInstance().getBlockEntityRenderDispatcher().register(CREATIVE_MOTOR_TILE, new CreativeMotorRenderer());
    }

    private Create() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("create", path);
    }

    private static SoundEvent sound(String path) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id(path), SoundEvent.createVariableRangeEvent(id(path)));
    }
}
