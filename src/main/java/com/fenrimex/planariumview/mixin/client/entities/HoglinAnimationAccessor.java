package com.fenrimex.planariumview.mixin.client.entities;

import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and writes the private attack animation counter of a hoglin or zoglin. */
@Mixin({Hoglin.class, Zoglin.class})
public interface HoglinAnimationAccessor {

    // Applied to both classes, so each must declare an int field with exactly this name.
    @Accessor("attackAnimationRemainingTicks")
    int planariumview$getAttackAnimationRemainingTicks();

    @Accessor("attackAnimationRemainingTicks")
    void planariumview$setAttackAnimationRemainingTicks(int ticks);
}
