/*
 * Lets code outside Particle call its size setter and reach its velocity, gravity, physics flag,
 * ground flag and positions. The current position is read-only here. Ground state and the previous
 * x and z are write-only, and the previous y can be both read and written.
 */
package com.fenrimex.planariumview.mixin.client;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Particle.class)
public interface ParticleAccessor {
    @Invoker("setSize") void planariumview$setSize(float width, float height);

    /**
     * Per-tick velocity on each axis, which move applies each tick.
     */
    @Accessor("xd") double planariumview$getXd();
    @Accessor("xd") void planariumview$setXd(double v);
    @Accessor("yd") double planariumview$getYd();
    @Accessor("yd") void planariumview$setYd(double v);
    @Accessor("zd") double planariumview$getZd();
    @Accessor("zd") void planariumview$setZd(double v);

    @Accessor("gravity") float planariumview$getGravity();
    @Accessor("gravity") void planariumview$setGravity(float v);
    @Accessor("hasPhysics") boolean planariumview$getHasPhysics();
    @Accessor("hasPhysics") void planariumview$setHasPhysics(boolean v);
    @Accessor("onGround") void planariumview$setOnGround(boolean v);
    @Accessor("x") double planariumview$getX();
    @Accessor("y") double planariumview$getY();
    @Accessor("z") double planariumview$getZ();

    @Accessor("yo") double planariumview$getYo();
    /**
     * The previous-tick position that rendering interpolates from by partial tick. Writing it
     * together with the current position changes what is drawn between ticks.
     */
    @Accessor("xo") void planariumview$setXo(double v);
    @Accessor("yo") void planariumview$setYo(double v);
    @Accessor("zo") void planariumview$setZo(double v);
}
