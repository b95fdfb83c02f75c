package com.fenrimex.planariumview.mixin.common;

import com.fenrimex.planariumview.server.PlayerSoundCause;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A sound played for a player (the player hears it already and is left out of the broadcast) is
 * marked as caused by that player while the level plays it, so the outside sounds do not relay it.
 */
@Mixin(ServerLevel.class)
public abstract class PlayerSoundCauseMixin {
    @WrapMethod(method = "playSeededSound(Lnet/minecraft/world/entity/player/Player;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V")
    private void planariumview$atPosition(final Player player, final double x, final double y, final double z,
                                          final Holder<SoundEvent> sound, final SoundSource source, final float volume,
                                          final float pitch, final long seed, final Operation<Void> original) {
        PlayerSoundCause.play(player != null, () -> original.call(player, x, y, z, sound, source, volume, pitch, seed));
    }

    @WrapMethod(method = "playSeededSound(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V")
    private void planariumview$atEntity(final Player player, final Entity entity, final Holder<SoundEvent> sound,
                                        final SoundSource source, final float volume, final float pitch, final long seed,
                                        final Operation<Void> original) {
        PlayerSoundCause.play(player != null, () -> original.call(player, entity, sound, source, volume, pitch, seed));
    }
}
