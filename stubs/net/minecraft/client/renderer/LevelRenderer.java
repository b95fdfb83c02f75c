// Stand-in for Minecraft's LevelRenderer, written for this project's callers: the packed light of
// a block, the sky of the client's level (what it was drawn with is kept), and the sections marked
// for a re-render (kept until read).
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();
    private int allChanged;
    private Sky sky;

    /** Sky light in bits 20-23, block light (at least the block's own emission) in bits 4-7. */
    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return getLightColor(level, level.getBlockState(pos), pos);
    }

    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = Math.max(level.getBrightness(LightLayer.BLOCK, pos), state.getLightEmission(level, pos));
        return sky << 20 | block << 4;
    }

    /** Draws the client level's sky by its effects: its colour, the sun and moon at the time of day,
     *  the moon's phase, and the dark cap once the eye is under the horizon. Nothing reaches a
     *  screen here; what it was drawn with is kept (null when the effects have no sky). */
    public void renderSky(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick, Camera camera,
                          boolean isFoggy, Runnable skyFogSetup) {
        ClientLevel level = Minecraft.getInstance().level;
        sky = null;
        if (level.effects().skyType() == DimensionSpecialEffects.SkyType.NONE) return;
        skyFogSetup.run();
        double horizon = level.getLevelData().getHorizonHeight(level);
        sky = new Sky(level.getSkyColor(camera.getPosition(), partialTick), level.getTimeOfDay(partialTick),
                level.getMoonPhase(), horizon, camera.getPosition().y < horizon);
    }

    /** The sky last drawn. */
    public Sky sky() {
        return sky;
    }

    public void setSectionDirty(int x, int y, int z) {
        dirtySections.add(SectionPos.asLong(x, y, z));
    }

    public void setBlocksDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int y = minY >> 4; y <= maxY >> 4; y++) {
                for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                    setSectionDirty(x, y, z);
                }
            }
        }
    }

    public void allChanged() {
        allChanged++;
    }

    /** The sections marked since the last call. */
    public Set<Long> takeDirtySections() {
        Set<Long> taken = new HashSet<>(dirtySections);
        dirtySections.clear();
        return taken;
    }

    public record Sky(Vec3 color, float timeOfDay, int moonPhase, double horizon, boolean darkCap) {
    }
}
