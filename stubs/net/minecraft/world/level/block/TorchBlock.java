// Stand-in for Minecraft's TorchBlock, written for this project's callers (the host registers the
// torch with it): a torch, whose flame and smoke rise from its tip on the client.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TorchBlock extends Block {
    protected final SimpleParticleType flameParticle;

    public TorchBlock(SimpleParticleType flameParticle, Properties properties) {
        super(properties);
        this.flameParticle = flameParticle;
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        double x = pos.getX() + 0.5, y = pos.getY() + 0.7, z = pos.getZ() + 0.5;
        level.addParticle(ParticleTypes.SMOKE, x, y, z, 0.0, 0.0, 0.0);
        level.addParticle(flameParticle, x, y, z, 0.0, 0.0, 0.0);
    }
}
