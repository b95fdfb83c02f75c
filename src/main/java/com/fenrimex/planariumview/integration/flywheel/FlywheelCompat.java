/*
 * Feeds the jar's interior light into Flywheel, reached by reflection, for the fixed block of
 * sections from -1 to 2 around the origin. boostSection writes block light directly into one of
 * Flywheel's native light sections. refresh asks Flywheel's visualization manager to re-read block
 * light for those sections, then removes and re-adds every block entity in the loaded chunks
 * nearby. A reflective failure in either method sets missing, but only refresh checks it.
 */
package com.fenrimex.planariumview.integration.flywheel;

import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.core.config.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.lwjgl.system.MemoryUtil;

/**
 * Optional Flywheel support. Flywheel is reached only by reflection; when it is missing, the
 * compat stands down.
 */
public final class FlywheelCompat {
    private FlywheelCompat() {
    }

    /**
     * Resolved together on the first refresh call and reused afterwards.
     */
    private static Method get;
    private static Method blockEntities;
    private static Method queueRemove;
    private static Method queueAdd;
    private static boolean missing;

    /**
     * Byte offset of the light data after the section's solid data; it stays -1 until first read.
     */
    private static int solidBytes = -1;
    private static Method onLightUpdate;

    /**
     * Raises the block light in one of Flywheel's light sections to the jar's interior light level
     * where that is brighter.
     *
     * @param ptr address of the section's light data
     * @param section packed section position
     */
    public static void boostSection(long ptr, long section) {
        if (!Config.outsideLight()) {
            return;
        }
        int sx = net.minecraft.core.SectionPos.x(section);
        int sy = net.minecraft.core.SectionPos.y(section);
        int sz = net.minecraft.core.SectionPos.z(section);
        // Sections outside -1 to 2 on any axis are left as Flywheel computed them.
        if (sx < -1 || sx > 2 || sy < -1 || sy > 2 || sz < -1 || sz > 2)
            return;

        try {
            if (solidBytes < 0) {
                solidBytes = Class.forName("dev.engine_room.flywheel.backend.engine.LightStorage")
                        .getField("SOLID_SIZE_BYTES").getInt(null);
            }
            long base = ptr + solidBytes;
            // 18x18x18 light bytes: the section plus a one-block border, block light in the low nibble.
            for (int y = -1; y < 17; y++) {
                for (int z = -1; z < 17; z++) {
                    for (int x = -1; x < 17; x++) {
                        int light = JarLight.interiorLevel((sx << 4) + x, (sy << 4) + y, (sz << 4) + z);
                        if (light <= 0)
                            continue;

                        // x varies fastest, then z, then y, each shifted by one for the border.
                        // Corner (-1,-1,-1) maps to base, and (16,16,16) maps to 17 + 17*18 +
                        // 17*324 = 5831, which is 18³ - 1.
                        long address = base + (x + 1) + (z + 1) * 18L + (y + 1) * 18L * 18;
                        int value = MemoryUtil.memGetByte(address) & 0xFF;
                        // Only raises the low nibble and keeps the high nibble, so light is never
                        // lowered.
                        if ((value & 0xF) < light)
                            MemoryUtil.memPutByte(address, (byte) ((value & 0xF0) | light));
                    }
                }
            }
        } catch (Throwable e) {
            missing = true;
        }
    }

    public static void refresh(ClientLevel level) {
        if (missing || level == null)
            return;

        try {
            if (get == null) {
                Class<?> manager = Class.forName("dev.engine_room.flywheel.api.visualization.VisualizationManager");
                get = manager.getMethod("get", net.minecraft.world.level.LevelAccessor.class);
                blockEntities = manager.getMethod("blockEntities");
                Class<?> visuals = blockEntities.getReturnType();
                queueRemove = visuals.getMethod("queueRemove", Object.class);
                queueAdd = visuals.getMethod("queueAdd", Object.class);
            }
            Object manager = get.invoke(null, level);
            if (manager == null)
                return;

            try {
                if (onLightUpdate == null) {
                    onLightUpdate = manager.getClass().getMethod("onLightUpdate",
                            net.minecraft.core.SectionPos.class,
                            net.minecraft.world.level.LightLayer.class);
                }
                // Covers 4×3×4 = 48 sections; y starts at 0 here, while boostSection accepts -1.
                for (int sx = -1; sx <= 2; sx++) for (int sy = 0; sy <= 2; sy++) for (int sz = -1; sz <= 2; sz++) {
                    onLightUpdate.invoke(manager, net.minecraft.core.SectionPos.of(sx, sy, sz),
                            net.minecraft.world.level.LightLayer.BLOCK);
                }
            } catch (Throwable ignored) {
                // without onLightUpdate only the re-queue below runs
            }

            Object visuals = blockEntities.invoke(manager);
            List<BlockEntity> found = new ArrayList<>();
            for (int cx = -1; cx <= 2; cx++) {
                for (int cz = -1; cz <= 2; cz++) {
                    // getChunkNow returns only chunks that are already loaded, so unloaded chunks
                    // are skipped.
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null)
                        found.addAll(chunk.getBlockEntities().values());
                }
            }
            for (BlockEntity blockEntity : found) {
                // Removing and then re-adding each block entity makes Flywheel rebuild its visual
                // with the new light.
                queueRemove.invoke(visuals, blockEntity);
                queueAdd.invoke(visuals, blockEntity);
            }
        } catch (Throwable e) {
            missing = true;
        }
    }
}
