// The host's contraptions, with Create installed (a part of the stand-in host, loaded only then):
// contraption X1 Y1 Z1 X2 Y2 Z2 [LEVEL] assembles the box's blocks into a contraption turned by a
// bearing, the block under the box's first corner.
package standin.host.create;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;

import java.io.PrintStream;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Looks up the level by its dimension path (overworld when none is given), orders the two corners
 * into min and max, then copies each non-air block into a new contraption at its offset from min
 * and sets that spot to air, runs light updates, and spawns the entity at min.
 */
public final class Contraptions implements Consumer<String[]> {
    /** The bearing's speed, degrees a tick. */
    private static final float SPEED = 2.0F;
    private final MinecraftServer server;
    private final PrintStream out;

    public Contraptions(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    @Override
    public void accept(String[] w) {
        String name = w.length > 7 ? w[7] : "overworld";
        ServerLevel level = null;
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().location().getPath().equals(name)) level = candidate;
        }
        if (level == null) throw new IllegalArgumentException("unknown level " + name);
        BlockPos a = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
        BlockPos b = new BlockPos(Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6]));
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        Contraption contraption = new Contraption();
        for (BlockPos at : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(at);
            if (state.isAir()) continue;
            BlockPos local = at.subtract(min);
            contraption.getBlocks().put(local, new StructureTemplate.StructureBlockInfo(local, state, null));
            level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        }
        level.getLightEngine().runLightUpdates();
        level.addFreshEntity(ControlledContraptionEntity.create(level, min, contraption, SPEED));
        out.println(String.format(Locale.ROOT, "  contraption: %d blocks turning %.0f° a tick on the bearing at %d %d %d",
                contraption.getBlocks().size(), SPEED, min.getX(), min.getY() - 1, min.getZ()));
    }
}
