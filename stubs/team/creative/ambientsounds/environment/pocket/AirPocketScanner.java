// Stand-in for AmbientSounds, written for this project's callers: scans the air pocket around an
// origin in a level (the air reached from it, up to 4096 blocks within 16 of it), counting the
// biomes its air lies in and the blocks bounding it, and hands the pocket to its consumer.
package team.creative.ambientsounds.environment.pocket;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import team.creative.ambientsounds.engine.AmbientEngine;

public class AirPocketScanner {
    private static final int LIMIT = 4096;
    private static final int RANGE = 16;

    /** The scanned pocket: its biomes and bounding blocks by id, with their counts. */
    public record AirPocket(Map<String, Integer> biomes, Map<String, Integer> blocks) {
    }

    public AirPocketScanner(AmbientEngine engine, Level level, BlockPos origin, Consumer<AirPocket> consumer) {
        Map<String, Integer> biomes = new HashMap<>();
        Map<String, Integer> blocks = new HashMap<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        seen.add(origin);
        while (!queue.isEmpty() && seen.size() < LIMIT) {
            BlockPos at = queue.poll();
            BlockState state = level.getBlockState(at);
            if (!state.isAir()) {
                blocks.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1, Integer::sum);
                continue;
            }
            var biome = level.getBiomeManager().getBiome(at);
            if (biome != null) biome.unwrapKey().ifPresent(k -> biomes.merge(k.location().toString(), 1, Integer::sum));
            for (Direction side : Direction.values()) {
                BlockPos next = at.relative(side);
                if (next.distManhattan(origin) <= RANGE && seen.add(next)) queue.add(next);
            }
        }
        consumer.accept(new AirPocket(biomes, blocks));
    }
}
