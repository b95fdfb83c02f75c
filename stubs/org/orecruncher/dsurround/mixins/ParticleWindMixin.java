// Stand-in for Dynamic Surroundings, written for this project's callers: the mod's mixin that lets
// the wind blow every particle (IWindBlown), pushing its motion.
package org.orecruncher.dsurround.mixins;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.Vec3;

import org.orecruncher.dsurround.mixinutils.IWindBlown;
import org.orecruncher.dsurround.mixinutils.MixinHelpers;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(Particle.class)
public abstract class ParticleWindMixin implements IWindBlown {
    @Shadow @Final protected ClientLevel level;
    @Shadow protected double xd;
    @Shadow protected double zd;

    @Override
    public void dsurround$blowInWind(float exposure) {
        Vec3 push = MixinHelpers.wind(level, exposure);
        xd += push.x;
        zd += push.z;
    }
}
