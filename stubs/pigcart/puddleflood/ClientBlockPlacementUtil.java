// Stand-in for Puddles & Floods' ClientBlockPlacementUtil, written for this project's callers: the
// client's puddles. Each tick, while it rains, a few random surfaces around the player where rain
// falls on a flat, sturdy top get a puddle; while it doesn't, puddles found at random dry up.
package pigcart.puddleflood;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import pigcart.puddleflood.config.ConfigManager;

public final class ClientBlockPlacementUtil {
    private static final int TRIES = 4;

    private ClientBlockPlacementUtil() {
    }

    public static void tick(Level level) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int i = 0; i < TRIES; i++) {
            if (level.isRaining()) {
                BlockState surface = getRandomHeightmapPos(level, at);
                if (surface.isAir() && isFlatSurface(level, at)
                        && level.getBiome(at).value().getPrecipitationAt(at) == Biome.Precipitation.RAIN) {
                    level.setBlock(at, PuddleFlood.PUDDLE.getStateAt(at, level), 3);
                }
            } else if (getRandomPosition(level, at, ConfigManager.config.range).is(PuddleFlood.PUDDLE)) {
                level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
            }
        }
    }

    /** Whether a puddle may lie at pos: the block below has a sturdy top. */
    public static boolean isFlatSurface(Level level, BlockPos pos) {
        return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
    }

    /** A random column within range of the player, at its rain height (the first free block). */
    public static BlockState getRandomHeightmapPos(Level level, BlockPos.MutableBlockPos destination) {
        Vec3 center = Minecraft.getInstance().player.position();
        int range = ConfigManager.config.range;
        int x = (int) level.random.triangle(center.x, range);
        int z = (int) level.random.triangle(center.z, range);
        destination.set(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z), z);
        return level.getBlockState(destination);
    }

    public static BlockState getRandomPosition(Level level, BlockPos.MutableBlockPos destination, int range) {
        Vec3 center = Minecraft.getInstance().player.position();
        destination.set((int) level.random.triangle(center.x, range), (int) level.random.triangle(center.y, range),
                (int) level.random.triangle(center.z, range));
        return level.getBlockState(destination);
    }
}
