// Stand-in for Flywheel's LightDataCollector, written for this project's callers: writes a section's
// light data from its level.
package dev.engine_room.flywheel.backend.engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.lwjgl.system.MemoryUtil;

public final class LightDataCollector {
    private final BlockAndTintGetter level;

    public LightDataCollector(BlockAndTintGetter level) {
        this.level = level;
    }

    /** The section's 18 x 18 x 18 cells at ptr: solid bits, then block and sky light a byte. */
    public void collectSection(long ptr, long section) {
        int ox = (SectionPos.x(section) << 4) - 1;
        int oy = (SectionPos.y(section) << 4) - 1;
        int oz = (SectionPos.z(section) << 4) - 1;
        MemoryUtil.memSet(ptr, 0, LightStorage.SOLID_SIZE_BYTES);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = 0; y < 18; y++) {
            for (int z = 0; z < 18; z++) {
                for (int x = 0; x < 18; x++) {
                    int cell = x + z * 18 + y * 18 * 18;
                    pos.set(ox + x, oy + y, oz + z);
                    if (level.getBlockState(pos).isSolidRender(level, pos)) {
                        long bits = ptr + (cell >> 3);
                        MemoryUtil.memPutByte(bits, (byte) (MemoryUtil.memGetByte(bits) | 1 << (cell & 7)));
                    }
                    int light = level.getBrightness(LightLayer.BLOCK, pos) | level.getBrightness(LightLayer.SKY, pos) << 4;
                    MemoryUtil.memPutByte(ptr + LightStorage.SOLID_SIZE_BYTES + cell, (byte) light);
                }
            }
        }
    }
}
