// Stand-in for NeoForge's ChunkRenderTypeSet, written for this project's callers: the layers a
// block model draws in.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final List<RenderType> types;

    private ChunkRenderTypeSet(List<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        return new ChunkRenderTypeSet(List.of(types));
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
