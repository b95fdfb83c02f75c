/*
 * Gives blocks of moving sub-levels the jar light of the place their pose puts them in. tick
 * builds a Snapshot each client tick holding the bodies inside INTERIOR, a padded box for each
 * body, a copy of each pose and a sampled copy of the jar light table. The table is sampled at
 * most every 20 ticks. packedLight and colors read that snapshot through one volatile read, so
 * each call sees one consistent state. When the level, the light, the color revision or a body's
 * pose changes, remesh marks the body's non-empty sections dirty through reflection so they are
 * rebuilt. clear resets all shared state and bumps the color epoch.
 */
package com.fenrimex.planariumview.client.jar;

import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;

/**
 * Lumière de la jarre pour les sous-niveaux Sable. Chaque bloc d'un sous-niveau reçoit la lumière
 * de la position qu'il occupe dans la jarre, d'après la pose du sous-niveau. Les sections concernées
 * sont remaillées par Sable lui-même quand la lumière, les couleurs ou la pose changent.
 */
public final class SubLevelLight {

    private SubLevelLight() {}

    /**
     * One body as seen this tick. The box is the body's block bounds grown by one block on every
     * side, and the pose is a copy, so later changes to the body's transform leave the frame
     * unchanged.
     */
    private record Frame(SubLevelCompat.Body body, AABB storage, Matrix4d pose) {}

    /**
     * Published whole through the volatile field. light stays null until the first sample in a
     * level, and frames may be empty.
     */
    private record Snapshot(ClientLevel level, List<Frame> frames, byte[] light) {}

    private static final AABB INTERIOR = new AABB(-1, 0, -1, 33, 34, 33);

    private static volatile Snapshot snapshot;
    /**
     * Pose each body was last remeshed with, so a body that has not moved is not remeshed again;
     * emptied whenever the light or the colors change, which forces every body to be remeshed.
     */
    private static final java.util.Map<UUID, Matrix4d> remeshed = new java.util.HashMap<>();
    /**
     * Long.MIN_VALUE means "never sampled" and forces a sample on the next tick that has bodies.
     */
    private static long lastSample = Long.MIN_VALUE;
    private static int revision = -1;
    private static int colorRevision = -1;
    private static boolean colored;
    /**
     * Every Colors entry records the epoch it was built under, so bumping this drops cached colors
     * without waiting for the map to be cleared.
     */
    private static volatile int colorEpoch;

    /**
     * A cache entry stays valid only while the original array instance, epoch, JarColor revision
     * and body id all match.
     */
    private record Colors(short[] original, int epoch, int revision, java.util.UUID body, short[] result) {}

    /**
     * Keyed by SectionPos.asLong of the section coordinates.
     */
    private static final java.util.Map<Long, Colors> colorSections = new java.util.concurrent.ConcurrentHashMap<>();
    private static java.lang.reflect.Method renderData;
    private static java.lang.reflect.Method setDirty;
    /**
     * Set on the first reflective failure; from then on remesh does nothing.
     */
    private static boolean remeshFailed;

    /** Appelé à chaque tick client. */
    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // When jar lighting is off or the player is outside a known jar, the previous bodies are
        // remeshed so they lose the jar light, but only if the level is still the same.
        if (!SkySync.inKnownJar(level) || !Config.realLighting() || !Config.enabled()) {
            Snapshot previous = snapshot;
            clear();
            if (previous != null && previous.level == level) {
                for (Frame frame : previous.frames) remesh(frame.body);
            }
            return;
        }
        // While paused, all state is kept as it is.
        if (mc.isPaused() || !SubLevelCompat.available()) return;

        Snapshot previous = snapshot;
        // A new level drops the remembered poses and forces a fresh light sample.
        boolean changedLevel = previous == null || previous.level != level;
        if (changedLevel) {
            remeshed.clear();
            lastSample = Long.MIN_VALUE;
        }

        List<SubLevelCompat.Body> currentBodies = SubLevelCompat.bodies(level, INTERIOR);
        // body.max is an inclusive block coordinate, so +1 makes it exclusive; inflate adds one
        // block of margin. Example: min (0,0,0) and max (3,3,3) give a box from -1 to 5.
        List<Frame> current = currentBodies.stream().map(body -> new Frame(body,
            new AABB(body.min().getX(), body.min().getY(), body.min().getZ(),
                body.max().getX() + 1, body.max().getY() + 1, body.max().getZ() + 1).inflate(1.0),
            new Matrix4d(body.transform()))).toList();
        byte[] light = changedLevel ? null : previous.light;
        // La lumière de la jarre est relue au plus une fois toutes les 20 ticks.
        boolean sample = lastSample == Long.MIN_VALUE || level.getGameTime() - lastSample >= 20;
        boolean changed = revision != JarLight.revision();
        boolean colorChanged = colorRevision != JarColor.revision() || colored != Config.jarColoredLight();
        // No sample is taken without bodies, and lastSample is left as is, so the first tick with
        // bodies samples at once.
        if (sample && !currentBodies.isEmpty()) {
            byte[] next = readLight(level);
            // A null previous table never equals the new one, so the first sample always counts as
            // a change.
            changed |= !Arrays.equals(light, next);
            light = next;
            lastSample = level.getGameTime();
        }
        snapshot = new Snapshot(level, current, light);

        if (!changedLevel) {
            java.util.List<java.util.UUID> currentIds = currentBodies.stream()
                .map(SubLevelCompat.Body::id).toList();
            // Bodies that left the interior are remeshed once so they drop the jar light.
            for (Frame frame : previous.frames) if (!currentIds.contains(frame.body.id())) remesh(frame.body);
        }
        if (changed || colorChanged) remeshed.clear();
        revision = JarLight.revision();
        colorRevision = JarColor.revision();
        colored = Config.jarColoredLight();
        // Sampling ticks also enter this block, so the color cache is refreshed and poses are
        // checked again at least every 20 ticks even when nothing else changed.
        if (sample || changed || colorChanged || changedLevel) {
            colorEpoch++;
            colorSections.clear();
            remeshed.keySet().retainAll(currentBodies.stream().map(SubLevelCompat.Body::id).toList());
            for (SubLevelCompat.Body body : currentBodies) {
                Matrix4d appliedPose = remeshed.get(body.id());
                // A body whose pose matches the last remeshed pose within 1e-5 is skipped.
                if (appliedPose != null && appliedPose.equals(body.transform(), 1.0e-5)) continue;
                remesh(body);
                remeshed.put(body.id(), new Matrix4d(body.transform()));
            }
        }
    }

    /** Couleurs stockées d'une section de sous-niveau, transformées selon la lumière colorée de la jarre. */
    static short[] colors(short[] original, int sx, int sy, int sz) {
        // Uses the first frame whose box touches the section; the section spans 16 blocks per
        // axis, for example sx = 1 covers x from 16 to 32.
        Snapshot current = snapshot;
        if (current == null || current.level != Minecraft.getInstance().level || !Config.jarColoredLight()) {
            return original;
        }
        AABB section = new AABB(sx * 16.0, sy * 16.0, sz * 16.0,
            sx * 16.0 + 16, sy * 16.0 + 16, sz * 16.0 + 16);
        for (Frame frame : current.frames) {
            if (!frame.storage.intersects(section)) continue;
            long key = SectionPos.asLong(sx, sy, sz);
            int epoch = colorEpoch;
            int jarColorRevision = JarColor.revision();
            Colors cached = colorSections.get(key);
            // original is compared by identity, so a new array from the caller is always
            // recolored.
            if (cached != null && cached.original == original && cached.epoch == epoch
                    && cached.revision == jarColorRevision && cached.body.equals(frame.body.id())) {
                return cached.result;
            }
            short[] result = SubLevelColors.apply(original, sx, sy, sz, frame.pose, JarColor.cells());
            colorSections.put(key, new Colors(original, epoch, jarColorRevision, frame.body.id(), result));
            return result;
        }
        return original;
    }

    private static byte[] readLight(ClientLevel level) {
        // One byte per jar cell: sky light in the high nibble, block light in the low nibble.
        // Example: sky 15 and block 3 give 0xF3.
        byte[] result = new byte[JarLight.TABLE_SIZE * JarLight.TABLE_HEIGHT * JarLight.TABLE_SIZE];
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < JarLight.TABLE_SIZE; x++) for (int y = 0; y < JarLight.TABLE_HEIGHT; y++) {
            for (int z = 0; z < JarLight.TABLE_SIZE; z++) {
                cursor.set(x, y, z);
                result[JarLight.tableIndex(x, y, z)] = (byte) (level.getBrightness(LightLayer.SKY, cursor) << 4
                    | level.getBrightness(LightLayer.BLOCK, cursor));
            }
        }
        return result;
    }

    /** Lumière utilisée pour les blocs rendus par la PoseStack d'un sous-niveau. */
    public static int packedLight(int packed, BlockPos pos) {
        // Hors de la table de la jarre, un bloc de sous-niveau prend la lumière de sa position transformée.
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        Snapshot current = snapshot;
        // Positions already inside the jar table, and any call while disabled or without a
        // snapshot for this level, go straight to JarLight at their own position.
        if (current == null || current.level != Minecraft.getInstance().level
            || JarLight.tableIndex(x, y, z) >= 0 || !Config.enabled() || !Config.realLighting()) {
            return JarLight.packedLight(packed, x, y, z);
        }
        for (Frame frame : current.frames) {
            // The block centre is tested and transformed, so a block maps to the cell its centre
            // lands in.
            if (!frame.storage.contains(x + 0.5, y + 0.5, z + 0.5)) continue;
            org.joml.Vector3d world = frame.pose.transformPosition(
                new org.joml.Vector3d(x + 0.5, y + 0.5, z + 0.5));
            BlockPos at = BlockPos.containing(world.x, world.y, world.z);
            int index = JarLight.tableIndex(at.getX(), at.getY(), at.getZ());
            // If the first frame holding the block maps it outside the table, the search stops and
            // the untransformed position is used.
            if (index < 0) break;
            if (current.light != null) {
                // Bloc : la plus forte des deux lumières ; ciel : la plus faible.
                int physical = Byte.toUnsignedInt(current.light[index]);
                int block = Math.max((packed >> 4) & 0x0F, physical & 0x0F);
                int sky = Math.min((packed >> 20) & 0x0F, physical >> 4);
                // Example: packed block 2 and sky 15 with a sampled byte 0x3A give block max(2,10)
                // = 10 and sky min(15,3) = 3; both nibbles are replaced in place.
                packed = (packed & ~0x00F000F0) | (block << 4) | (sky << 20);
            }
            // JarLight then adjusts the result for the transformed position.
            return JarLight.packedLight(packed, at.getX(), at.getY(), at.getZ());
        }
        return JarLight.packedLight(packed, x, y, z);
    }

    private static void remesh(SubLevelCompat.Body body) {
        if (remeshFailed) return;
        try {
            // Both methods are resolved once, on first use.
            if (renderData == null) {
                renderData = Class.forName("dev.ryanhcode.sable.sublevel.ClientSubLevel")
                    .getMethod("getRenderData");
                setDirty = Class.forName("dev.ryanhcode.sable.sublevel.render.SubLevelRenderData")
                    .getMethod("setDirty", int.class, int.class, int.class, boolean.class);
            }
            Object data = renderData.invoke(body.handle());
            // A body without render data has nothing to rebuild.
            if (data == null) return;
            // Marque à refaire chaque section non vide du sous-niveau.
            for (LevelChunk chunk : body.chunks()) {
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    // Sections holding only air are skipped.
                    if (!sections[i].hasOnlyAir()) {
                        setDirty.invoke(data, chunk.getPos().x,
                            chunk.getSectionYFromSectionIndex(i), chunk.getPos().z, false);
                    }
                }
            }
        } catch (ReflectiveOperationException | LinkageError e) {
            remeshFailed = true;
            LogUtils.getLogger().warn(
                "[Planarium Panorama] Sable light refresh unavailable", e);
        }
    }

    /** Oublie l'état courant et invalide le cache des couleurs. */
    public static void clear() {
        // Bumping colorEpoch on top of clearing the map means an entry written afterwards under
        // the old epoch is never reused.
        snapshot = null;
        remeshed.clear();
        lastSample = Long.MIN_VALUE;
        revision = -1;
        colorRevision = -1;
        colorEpoch++;
        colorSections.clear();
    }
}
