/*
 * Opens a particle's protected size method and its velocity, gravity, physics, ground and position
 * fields to outside code, so that code can resize, push or move the particle.
 */
package com.fenrimex.planariumview.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Particle.class)
public interface ParticleAccessor {

    /**
     * An invoker calls setSize itself instead of writing width and height, so everything else that
     * method updates stays in step.
     */
    @Invoker("setSize")
    void planariumview$setSize(float width, float height);

    @Accessor("xd")
    double planariumview$getXd();

    @Accessor("xd")
    void planariumview$setXd(double xd);

    @Accessor("yd")
    double planariumview$getYd();

    @Accessor("yd")
    void planariumview$setYd(double yd);

    @Accessor("zd")
    double planariumview$getZd();

    @Accessor("zd")
    void planariumview$setZd(double zd);

    @Accessor("gravity")
    float planariumview$getGravity();

    @Accessor("gravity")
    void planariumview$setGravity(float gravity);

    @Accessor("hasPhysics")
    boolean planariumview$getHasPhysics();

    @Accessor("hasPhysics")
    void planariumview$setHasPhysics(boolean value);

    @Accessor("onGround")
    void planariumview$setOnGround(boolean value);

    @Accessor("x")
    double planariumview$getX();

    @Accessor("y")
    double planariumview$getY();

    @Accessor("z")
    double planariumview$getZ();

    @Accessor("yo")
    double planariumview$getYo();

    /**
     * Particles are drawn between their previous and current positions by partial tick, so setting
     * xo, yo and zo together with a jump keeps the particle from sliding across the frame.
     */
    @Accessor("xo")
    void planariumview$setXo(double value);

    @Accessor("yo")
    void planariumview$setYo(double value);

    @Accessor("zo")
    void planariumview$setZo(double value);
}
