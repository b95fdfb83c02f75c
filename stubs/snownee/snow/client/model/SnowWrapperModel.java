// Stand-in for Snow! Real Magic's wrapper model, written for this project's callers: the model its
// snowy blocks are given, around the model they had (wrapped); drawn plainly it is that model.
package snownee.snow.client.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SnowWrapperModel implements BakedModel {
    protected final BakedModel wrapped;

    public SnowWrapperModel(BakedModel wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return wrapped.getQuads(state, side, random);
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return wrapped.getParticleIcon();
    }
}
