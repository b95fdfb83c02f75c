/*
 * Keeps a client-side cache of sub-level sections and draws them, both as the outside scene of
 * each dimension and as miniatures inside Planarium tiles. receive() turns each network payload
 * into a Scene of Parts, where each Part holds geometry tags and an interpolated Pose, plus
 * optional bearing Turns and group poses. Meshes are not built when data arrives. draw() builds
 * them lazily, at most two per frame, and only after beginFrame() has reset the budget. All of
 * this static state (the two scene maps, the shared special buffer source and the build counter)
 * is read and written on the render thread without locking.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.LiquidBlockVertexConsumer;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.mini.MiniOutsideLight;
import com.fenrimex.planariumview.integration.create.BearingAngles;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.integration.create.CreateCopies;
import com.fenrimex.planariumview.integration.swinging_lanterns.SwingingLanternsCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideFluids;
import com.fenrimex.planariumview.core.network.SubLevelPayload;
import com.fenrimex.planariumview.core.network.SubLevelTransforms;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;

/** Render-thread cache for sub-level scenes drawn outside and inside Planariums. */
public final class SubLevelView {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Outside scenes keyed by the dimension id in the payload; outside() looks one up through the
     * dimension of the current client level.
     */
    private static final Map<ResourceLocation, Scene> OUTSIDE = new HashMap<>();
    /**
     * Miniature scenes keyed by the payload's dimension id; mini() looks one up through the tile's
     * key location instead.
     */
    private static final Map<ResourceLocation, Scene> MINIATURES = new HashMap<>();
    /**
     * Order in which Mesh.draw issues the uploaded layer buffers; a layer that tessellation fills
     * but that is absent from this list is uploaded yet not drawn by Mesh.draw.
     */
    private static final List<RenderType> LAYERS = List.of(RenderType.solid(), RenderType.cutout(),
            RenderType.cutoutMipped(), RenderType.translucent(), RenderType.tripwire());
    /**
     * Used on X and Z together with the -25.080402010074213 Y shift wherever the giant scale is
     * applied; terrain() applies the inverse pair after unscaling.
     */
    private static final double OFFSET = -0.08040201007421288;
    /**
     * Created lazily with a 256 KiB byte buffer the first time a special pass has no
     * caller-supplied buffers, then reused and flushed at the end of each such pass.
     */
    private static MultiBufferSource.BufferSource specialBuffers;
    /**
     * Caps mesh builds across every scene and part in one frame; parts over the cap draw their
     * stale cached mesh, or nothing if none exists yet.
     */
    private static final int MAXIMUM_BUILDS_PER_FRAME = 2;
    private static int buildsThisFrame;

    /** Resets the per-frame build budget before any section draws. */
    static void beginFrame() {
        // Without this reset the counter stays at the cap after the first busy frame, and no part
        // would build again.
        buildsThisFrame = 0;
    }

    /**
     * Interpolated transform for an anchor, a group or a part; a pose linked to a group follows
     * the group's interpolation plus a fixed local offset.
     */
    private final static class Pose {
        Matrix4d from;
        Matrix4d to;
        /**
         * System.nanoTime() of the latest receive, which is the start of the 100 ms blend.
         */
        long received;
        /**
         * When set, current() ignores from and to and derives the result from this pose.
         */
        Pose group;
        double localX;
        double localY;
        double localZ;

        /**
         * Standalone update with no group, stamped with the current time.
         */
        void receive(Matrix4d matrix) {
            receive(matrix, null, null, System.nanoTime());
        }

        void receive(Matrix4d matrix, Pose group, int[] local, long now) {
            // On the first receive from is a copy of the target, so nothing moves; after that the
            // blend restarts from wherever the pose is at this moment, so a new target arriving
            // mid-transition does not make it jump.
            from = to == null ? new Matrix4d(matrix) : current(now);
            to = matrix;
            received = now;
            this.group = group;
            // Local coordinates are read only when a group is given; subtracting .5 centres the
            // offset, e.g. local {3, 0, 1} gives (2.5, -0.5, 0.5).
            localX = group == null ? 0 : local[0] - .5;
            localY = group == null ? 0 : local[1] - .5;
            localZ = group == null ? 0 : local[2] - .5;
        }

        Matrix4d current() {
            return current(System.nanoTime());
        }

        Matrix4d current(long now) {
            // A grouped pose returns a new matrix from the group and offsets it in the group's
            // local frame.
            if (group != null) return group.current(now).translate(localX, localY, localZ);
            // Identity until the first receive.
            if (to == null) return new Matrix4d();
            // Alpha goes from 0 to 1 over 1e8 ns (100 ms) and is clamped, e.g. 50 ms after a
            // receive it is 0.5, and after 300 ms it stays 1.
            double alpha = Math.max(0, Math.min(1, (now - received) / 1e8));
            // Translation, rotation and scale are split and blended separately so the rotation
            // slerps on the sphere instead of blending matrix entries.
            Vector3d p = from.getTranslation(new Vector3d()).lerp(to.getTranslation(new Vector3d()), alpha);
            Quaterniond q = from.getUnnormalizedRotation(new Quaterniond()).normalize()
                    .slerp(to.getUnnormalizedRotation(new Quaterniond()).normalize(), alpha);
            Vector3d s = from.getScale(new Vector3d()).lerp(to.getScale(new Vector3d()), alpha);
            return new Matrix4d().translationRotateScale(p, q, s);
        }
    }

    /**
     * Interpolated bearing angle, in degrees, for the block entity at pos inside the part with id
     * part.
     */
    private final static class Turn {
        final String part;
        final BlockPos pos;
        float from;
        float to;
        long received;
        /**
         * False until the first receive, so the first angle is taken as it is instead of blending
         * from 0.
         */
        boolean known;

        Turn(String part, BlockPos pos) {
            this.part = part;
            this.pos = pos;
        }

        void receive(float angle, long now) {
            // Starts the new blend from the angle shown right now.
            from = known ? current(now) : angle;
            to = angle;
            known = true;
            received = now;
        }

        float current(long now) {
            double alpha = Math.max(0, Math.min(1, (now - received) / 1e8));
            // wrapDegrees makes the blend take the short way round, e.g. from 350 to 10 the
            // difference is 20, so halfway gives 360, which points the same way as 0.
            return from + Mth.wrapDegrees(to - from) * (float) alpha;
        }
    }

    /**
     * One section of a scene: its geometry tags, its pose, the mesh used outside and up to four
     * miniature meshes keyed by tile.
     */
    private final static class Part implements AutoCloseable {
        final Scene scene;
        final Pose pose = new Pose();
        /**
         * Newest geometry not yet adopted; prepare() moves it into source, which is what meshes
         * are built from.
         */
        CompoundTag pending;
        CompoundTag source;
        /**
         * Identity of the tag colorData was parsed from; Scene.lighting() parses again when the
         * newest tag is a different object.
         */
        CompoundTag colorTag;
        SubLevelLighting.Section colorData;
        /**
         * Set to the scene revision by Scene.changed to request a rebuild; compared with
         * preparedRevision in prepare().
         */
        long revision;
        /**
         * Bumped on each adoption; a mesh whose generation differs is stale, both outside and
         * miniature.
         */
        long generation;
        long preparedRevision = -1;
        Mesh mesh;
        /**
         * Config flags seen at the last adoption, so changing either setting rebuilds every part.
         */
        boolean realLight;
        boolean color;

        /**
         * Access-ordered, so firstEntry() is the least recently used tile; mini() evicts it once
         * more than four tiles are cached.
         */
        final LinkedHashMap<MiniKey, MiniMesh> minis = new LinkedHashMap<>(4, .75f, true);

        Part(Scene scene) {
            this.scene = scene;
        }

        void prepare() {
            // Nothing to do when there is no pending tag and either no source or no change in
            // revision and both light settings; this makes repeated calls per frame cheap.
            if (pending == null && (source == null || preparedRevision == revision
                    && realLight == Config.realLighting() && color == Config.coloredLight())) return;
            if (pending != null) source = pending;
            pending = null;
            realLight = Config.realLighting();
            color = Config.coloredLight();
            preparedRevision = revision;
            generation++;
        }

        Mesh mesh() {
            prepare();
            // Builds only when a source exists and the mesh is missing or stale. On failure the
            // warning is logged and the old mesh is kept, still stale, so a later frame tries
            // again.
            if ((mesh == null || mesh.generation != generation) && source != null) {
                try {
                    Mesh replacement = new Mesh(source, null, null, null,
                            scene.lighting(), scene.projected(this), generation, mesh);
                    // The Mesh constructor may take over the old mesh's rendering world; it is
                    // released only when the replacement built its own.
                    if (mesh != null) mesh.close(mesh.data.fakeRenderingWorld != replacement.data.fakeRenderingWorld);
                    mesh = replacement;
                } catch (RuntimeException e) {
                    LOGGER.warn("[Planarium Panorama] Sub-level section could not be rendered", e);
                }
            }
            return mesh;
        }

        /**
         * Returns the miniature mesh for one tile, rebuilding when the generation, the pocket
         * render data, the measured outside light or the pose changed.
         */
        Mesh mini(PlanariumTile tile) {
            prepare();
            if (source == null || tile.getLevel() == null) return null;
            MiniKey key = MiniKey.of(tile);
            MiniMesh cached = minis.get(key);
            // Game time in ticks; a cached mesh is trusted without measuring light for 20 ticks
            // after its last check.
            long now = tile.getLevel().getGameTime();
            PlanariumRenderer.StructureRenderData pocket =
                    PlanariumRenderer.structureRenderData.get(tile.key);
            // Fast path within 20 ticks of the last check, with the same generation and the same
            // pocket object (compared by identity).
            if (cached != null && cached.mesh.generation == generation && Math.abs(now - cached.checked) < 20
                    && cached.pocket == pocket) return cached.mesh;
            // Measured only with real lighting on; otherwise null, and Arrays.equals then treats
            // null and null as equal.
            int[] environment = Config.realLighting()
                    ? MiniOutsideLight.measure(tile.getLevel(), tile.getBlockPos()) : null;
            // Snapshot of the interpolated pose; it feeds the light projection and is stored to
            // compare on later checks.
            Matrix4d lightPose = pose.current();
            // Keep the cached mesh while the outside light and the pose stay the same
            // within a small tolerance.
            if (cached != null && cached.mesh.generation == generation && cached.pocket == pocket
                    && Arrays.equals(environment, cached.environment)
                    && cached.pose.equals(lightPose, 1.0e-5)) {
                // Refreshing checked extends the fast path by another 20 ticks.
                cached.checked = now;
                return cached.mesh;
            }
            try {
                // Runs before the build, which reads the pocket world's brightness in
                // miniatureLight.
                MiniOutsideLight.apply(pocket, tile.getLevel(), tile.getBlockPos());
                Mesh replacement = new Mesh(source, tile, pocket, lightPose,
                        scene.lighting(), scene.projected(this), generation,
                        cached == null ? null : cached.mesh);
                // As in mesh(), the old world is released only when the replacement did not reuse
                // it.
                if (cached != null) cached.mesh.close(cached.mesh.data.fakeRenderingWorld
                        != replacement.data.fakeRenderingWorld);
                minis.put(key, new MiniMesh(replacement, pocket, environment, lightPose, now));
                // put moves the key to the end, so the entry removed is the least recently used
                // one, and it is closed fully.
                if (minis.size() > 4) minis.remove(minis.firstEntry().getKey()).mesh.close();
                return replacement;
            } catch (RuntimeException e) {
                LOGGER.warn("[Planarium Panorama] Sub-level miniature could not be rendered", e);
                // On failure the stale mesh is kept if there is one, else null, so nothing is
                // drawn.
                return cached == null ? null : cached.mesh;
            }
        }

        Mesh cached(PlanariumTile tile) {
            // Never builds; a null tile selects the outside mesh.
            if (tile == null) return mesh;
            MiniMesh mini = minis.get(MiniKey.of(tile));
            return mini == null ? null : mini.mesh;
        }

        boolean needsBuild(PlanariumTile tile) {
            // Predicts whether mesh() or mini() would build, so draw() can charge the frame budget
            // before doing the work.
            prepare();
            Mesh cached = cached(tile);
            // A current outside mesh needs nothing; a current miniature still rebuilds when its
            // pocket object changed or 20 ticks passed, because mini() measures light again then.
            if (cached != null && cached.generation == generation) {
                if (tile == null) return false;
                MiniMesh mini = minis.get(MiniKey.of(tile));
                return mini.pocket != PlanariumRenderer.structureRenderData.get(tile.key)
                        || Math.abs(tile.getLevel().getGameTime() - mini.checked) >= 20;
            }
            // With no current mesh a build is needed only if there is geometry to build from.
            return source != null;
        }

        /**
         * Closes the outside mesh and every miniature mesh and forgets them; the tags stay.
         */
        @Override
        public void close() {
            if (mesh != null) mesh.close();
            mesh = null;
            minis.values().forEach(value -> value.mesh.close());
            minis.clear();
        }
    }

    /**
     * Everything known about one dimension: the anchor pose, bearing turns, outside fluids, parts
     * by id and shared group poses.
     */
    private final static class Scene {
        final Pose anchor = new Pose();
        final Map<String, Turn> turns = new HashMap<>();
        OutsideFluids fluids;

        final Map<String, Part> parts = new HashMap<>();
        final Map<String, Pose> groups = new HashMap<>();
        /**
         * Bumped on every change; parts copy it into Part.revision to request rebuilds, and
         * lighting() uses it as its cache key.
         */
        long revision;
        /**
         * -1 never equals a revision, so the first call to lighting() always computes.
         */
        long lightingRevision = -1;
        Map<Long, SubLevelLighting.Section> lighting = Map.of();

        /** Marks the parts bordering or near the changed section for a rebuild. */
        void changed(CompoundTag geometry) {
            // Bumped even when geometry is null so that the lighting map is rebuilt.
            revision++;
            if (geometry == null) return;
            int[] origin = geometry.getIntArray("origin");
            Part changed = null;
            // First finds the part whose newest tag has the same origin; when receive() calls
            // this, that is usually the part that was just updated.
            for (Part part : parts.values()) {
                CompoundTag tag = part.pending != null ? part.pending : part.source;
                if (tag != null && Arrays.equals(origin, tag.getIntArray("origin"))) {
                    changed = part;
                    break;
                }
            }
            // A part rebuilds when its section borders the changed origin or when its target pose
            // is near the changed part's target pose, because its light may depend on that
            // section.
            for (Part part : parts.values()) {
                CompoundTag tag = part.pending != null ? part.pending : part.source;
                if (tag != null && (SubLevelLighting.neighbors(origin, tag.getIntArray("origin"))
                        || changed != null && SubLevelLighting.nearby(part.pose.to, changed.pose.to)))
                    part.revision = revision;
            }
        }

        /**
         * Light data of every part, keyed by the packed SectionPos of its origin, rebuilt only
         * when the revision changed since the last call.
         */
        Map<Long, SubLevelLighting.Section> lighting() {
            if (lightingRevision == revision) return lighting;
            Map<Long, SubLevelLighting.Section> next = new HashMap<>();
            for (Part part : parts.values()) {
                CompoundTag tag = part.pending != null ? part.pending : part.source;
                if (tag == null) continue;
                // Compared by identity, so a part whose tag object is unchanged keeps its parsed
                // data.
                if (part.colorTag != tag) {
                    // Light changes may reuse the already-parsed geometry. Avoid a
                    // second structural scan, but never retain a different structure.
                    part.colorData = part.colorData != null
                            && SubLevelLighting.sameContents(part.colorTag, tag)
                            && Arrays.equals(part.colorTag.getIntArray("origin"),
                                    tag.getIntArray("origin"))
                            ? new SubLevelLighting.Section(part.colorData,
                                    tag.getByteArray("light"))
                            : new SubLevelLighting.Section(tag);
                    part.colorTag = tag;
                }
                // If two parts share a section position, whichever comes later in HashMap order
                // wins.
                next.put(SectionPos.of(part.colorData.origin).asLong(), part.colorData);
            }
            // An immutable copy, so meshes that hold the previous map are not affected by the next
            // rebuild.
            lighting = Map.copyOf(next);
            lightingRevision = revision;
            return lighting;
        }

        /**
         * Projects the light of the surrounding parts into this part's frame; own.source must be
         * non-null, which mesh() and mini() check before calling.
         */
        SubLevelLighting.Projected projected(Part own) {
            // Fills colorData for every part with a tag before the frames are collected.
            lighting();
            List<SubLevelLighting.Frame> frames = new ArrayList<>();
            // Parts with no parsed data or no received pose are left out; the frames use copies of
            // the target poses, not the interpolated ones.
            for (Part part : parts.values())
                if (part.colorData != null && part.pose.to != null)
                    frames.add(new SubLevelLighting.Frame(part.colorData,
                            new Matrix4d(part.pose.to)));
            int[] origin = own.source.getIntArray("origin");
            return SubLevelLighting.project(own.source.getByteArray("light"),
                    new BlockPos(origin[0], origin[1], origin[2]), own.pose.to, frames);
        }
    }

    /**
     * Identifies a miniature by dimension and tile position.
     */
    private record MiniKey(ResourceLocation dimension, BlockPos pos) {
        static MiniKey of(PlanariumTile tile) {
            // immutable() keeps the key stable if the tile hands out a mutable position.
            return new MiniKey(tile.getLevel().dimension().location(), tile.getBlockPos().immutable());
        }
    }

    /**
     * A miniature mesh together with the inputs it was built from, which mini() compares to decide
     * whether it can reuse the mesh.
     */
    private final static class MiniMesh {
        final Mesh mesh;
        final PlanariumRenderer.StructureRenderData pocket;
        final int[] environment;
        final Matrix4d pose;
        long checked;

        MiniMesh(Mesh mesh, PlanariumRenderer.StructureRenderData pocket, int[] environment,
                 Matrix4d pose, long checked) {
            this.mesh = mesh;
            this.pocket = pocket;
            this.environment = environment;
            this.pose = pose;
            this.checked = checked;
        }
    }

    private SubLevelView() {
    }

    /**
     * Handles one payload: geometry or light updates, then (if frames are present) poses, groups
     * and bearing turns, and finally removal of parts no longer listed.
     */
    public static void receive(SubLevelPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !Config.enabled()) return;
        // Outside payloads for another dimension are dropped; miniature payloads are kept whatever
        // the player's dimension.
        if (!payload.miniature() && !mc.level.dimension().location().equals(payload.dimension())) return;
        if (!Config.subLevelViews()) {
            // With sub-level views off, only the anchor and fluids of outside scenes are kept, so
            // sky(), outsideFluid() and the terrain transforms still follow the anchor.
            if (!payload.miniature() && payload.scene().contains("anchor", ListTag.TAG_LIST))
                receiveAnchor(OUTSIDE.computeIfAbsent(payload.dimension(), ignored -> new Scene()), payload.scene());
            return;
        }
        Map<ResourceLocation, Scene> scenes = payload.miniature() ? MINIATURES : OUTSIDE;
        Scene scene = scenes.computeIfAbsent(payload.dimension(), ignored -> new Scene());
        CompoundTag tag = payload.scene();
        // 10 is the NBT compound type id and 7 the byte array id.
        if (tag.contains("geometry", 10)) {
            String id = tag.getString("id");
            // New part ids are refused once 256 exist; known ids still update.
            if (scene.parts.size() < 256 || scene.parts.containsKey(id)) {
            Part part = scene.parts.computeIfAbsent(id, ignored -> new Part(scene));
            CompoundTag geometry = tag.getCompound("geometry");
            // Geometry equal to what the part already holds or awaits is ignored, so it causes no
            // rebuild.
            if (!geometry.equals(part.source) && !geometry.equals(part.pending)) {
                part.pending = geometry;
                scene.changed(geometry);
            }
            }
        }
        // A light-only update swaps the light array into a copy of the part's
        // current geometry.
        if (!tag.contains("geometry", 10) && tag.contains("light", 7)) {
            // Applies only to a known part that already has geometry, and only if the light
            // actually differs. The copy gives a new tag object, so lighting() parses again
            // through its cheaper path.
            Part part = scene.parts.get(tag.getString("id"));
            CompoundTag base = part == null ? null : part.pending != null ? part.pending : part.source;
            if (base != null && !Arrays.equals(base.getByteArray("light"), tag.getByteArray("light"))) {
                CompoundTag geometry = base.copy();
                geometry.putByteArray("light", tag.getByteArray("light"));
                part.pending = geometry;
                scene.changed(geometry);
            }
        }
        // Without frames, poses are left alone and no part is removed.
        if (!tag.contains("frames", ListTag.TAG_LIST)) return;
        ListTag frames = tag.getList("frames", ListTag.TAG_COMPOUND);
        // This throw comes after any geometry in the same payload has been applied, but before any
        // pose changes.
        if (frames.size() > 256) throw new IllegalArgumentException("Too many sub-level sections");
        // Ids, groups and bearing keys named in this payload; after the loop anything not named is
        // dropped.
        Set<String> visible = new HashSet<>();
        Set<String> groups = new HashSet<>();
        Set<String> turns = new HashSet<>();
        long now = System.nanoTime();
        // Each payload that carries frames also refreshes the anchor and replaces the fluids.
        receiveAnchor(scene, tag, now);
        for (int i = 0; i < frames.size(); i++) {
            CompoundTag frame = frames.getCompound(i);
            String id = frame.getString("id");
            visible.add(id);
            Pose group = null;
            int[] local = frame.getIntArray("local");
            String groupId = frame.getString("group");
            // A group is used only with a non-empty id, exactly three local coordinates and a
            // group pose; otherwise the part follows its own pose.
            if (!groupId.isEmpty() && local.length == 3 && frame.contains("group_pose", ListTag.TAG_LIST)) {
                group = scene.groups.computeIfAbsent(groupId, ignored -> new Pose());
                // The group pose is read and applied only for the first frame naming it in this
                // payload.
                if (groups.add(groupId))
                    group.receive(SubLevelTransforms.read(frame, "group_pose"), null, null, now);
            }
            // A part that is only named in frames is created without geometry; it draws nothing
            // until geometry arrives.
            scene.parts.computeIfAbsent(id, ignored -> new Part(scene)).pose.receive(
                    SubLevelTransforms.read(frame, "pose"), group, local, now);
            int[] at = frame.getIntArray("bearing_pos");
            // Frames without a float angle or without three coordinates have no bearing.
            if (!frame.contains("bearing_angle", Tag.TAG_FLOAT) || at.length != 3) continue;
            String part = frame.getString("bearing_part");
            // e.g. part "a" at (1, 2, 3) gives "a@1,2,3".
            String key = part + "@" + at[0] + "," + at[1] + "," + at[2];
            if (turns.add(key)) scene.turns.computeIfAbsent(key, ignored ->
                    new Turn(part, new BlockPos(at[0], at[1], at[2])))
                    .receive(frame.getFloat("bearing_angle"), now);
        }
        // A removed part counts as a change, so its neighbours rebuild their light, and its meshes
        // are closed before it is dropped.
        scene.parts.entrySet().removeIf(entry -> {
            if (visible.contains(entry.getKey())) return false;
            Part removed = entry.getValue();
            scene.changed(removed.pending != null ? removed.pending : removed.source);
            entry.getValue().close();
            return true;
        });
        // Groups and turns not named in this payload are dropped too.
        scene.groups.keySet().retainAll(groups);
        scene.turns.keySet().retainAll(turns);
    }

    private static void receiveAnchor(Scene scene, CompoundTag tag) {
        receiveAnchor(scene, tag, System.nanoTime());
    }

    private static void receiveAnchor(Scene scene, CompoundTag tag, long now) {
        scene.anchor.receive(SubLevelTransforms.read(tag, "anchor"), null, null, now);
        // Fluids are replaced with each anchor, or cleared when the tag has none.
        scene.fluids = tag.contains("fluids", ListTag.TAG_LIST)
                ? OutsideFluids.read(tag.getList("fluids", ListTag.TAG_COMPOUND)) : null;
    }

    /**
     * Rotates the sky by the inverse of the interpolated anchor rotation; with no anchor the given
     * matrix itself is returned unchanged.
     */
    public static Matrix4f sky(Matrix4f view) {
        Scene scene = outside();
        if (scene == null || scene.anchor.to == null) return view;
        Quaterniond rotation = SubLevelTransforms.inverseRotation(scene.anchor.current());
        return new Matrix4f(view).rotate(new Quaternionf(rotation));
    }

    public static FluidState outsideFluid(Vec3 camera) {
        Scene scene = outside();
        if (scene == null || scene.anchor.to == null || scene.fluids == null) return null;
        // Converts the camera into planarium-local units, where 0 to 1 on each axis is inside the
        // Planarium, then maps that point through the anchor into sub-level space.
        Vector3d local = new Vector3d(camera.x / ClientView.GIANT + ClientView.ARS_OFFSET,
                (camera.y + ClientView.Y_SHIFT) / ClientView.GIANT + ClientView.ARS_OFFSET,
                camera.z / ClientView.GIANT + ClientView.ARS_OFFSET);
        Matrix4d anchor = scene.anchor.current();
        FluidState fluid = scene.fluids.at(anchor.transformPosition(new Vector3d(local)));
        boolean inPlanarium = local.x >= 0 && local.x < 1 && local.y >= 0 && local.y < 1
                && local.z >= 0 && local.z < 1;
        // Returns null only before, with no scene, anchor or fluids; from here the result comes
        // from the fluid lookup.
        if (!fluid.isEmpty() || !inPlanarium) return fluid;
        // Inside the Planarium with no fluid at the camera, it probes one unit along +X, -X, +Z
        // and -Z in that order and returns the first fluid found, then a point at local height
        // 1.05, just above the top.
        double[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (double[] side : sides) {
            fluid = scene.fluids.at(anchor.transformPosition(new Vector3d(local).add(side[0], 0, side[1])));
            if (!fluid.isEmpty()) return fluid;
        }
        return scene.fluids.at(anchor.transformPosition(new Vector3d(local.x, 1.05, local.z)));
    }

    public static void terrain(PoseStack stack, BlockPos captureCenter) {
        Scene scene = outside();
        if (scene == null || scene.anchor.to == null) return;
        double scale = ClientView.GIANT;
        // With an identity anchor and a capture centre at the origin the steps cancel out to the
        // identity: offset, scale, nothing, scale back, offset back.
        Matrix4d correction = new Matrix4d()
                .translation(OFFSET, -25.080402010074213, OFFSET)
                .scale(scale)
                .mul(scene.anchor.current().invert())
                .translate(captureCenter.getX(), captureCenter.getY(), captureCenter.getZ())
                .scale(1.0 / scale).translate(-OFFSET, 25.080402010074213, -OFFSET);
        stack.mulPose(new Matrix4f(correction));
    }

    /**
     * Like terrain(), but without scaling back, so block coordinates relative to origin land
     * directly at the giant scale.
     */
    static void terrainBlocks(PoseStack stack, BlockPos origin) {
        Scene scene = outside();
        if (scene == null || scene.anchor.to == null) return;
        Matrix4d transform = new Matrix4d()
                .translation(OFFSET, -25.080402010074213, OFFSET)
                .scale(ClientView.GIANT)
                .mul(scene.anchor.current().invert())
                .translate(origin.getX(), origin.getY(), origin.getZ());
        stack.mulPose(new Matrix4f(transform));
    }

    /**
     * Fills, per column {@code x * size + z} around the planarium, the planarium-local top of the
     * outside sub-level blocks over it, between {@code floor} and {@code radius + above} blocks
     * above the planarium; NaN where no block covers the column.
     */
    public static void rainShelter(BlockPos planarium, int radius, double above, int floor, float[] shelter) {
        // Every column is reset first, so no value from an earlier call survives.
        Arrays.fill(shelter, Float.NaN);
        Scene scene = outside();
        // With no scene or with views off, every column stays NaN.
        if (scene == null || !Config.subLevelViews()) return;
        int size = radius * 2 + 1;
        Vector3d top = new Vector3d();
        for (Part part : scene.parts.values()) {
            // Only parts that already have an outside mesh count, using that mesh's blocks, which
            // may be older than the part's pending geometry.
            if (part.mesh == null || part.pose.to == null) continue;
            Matrix4d pose = part.pose.current();
            for (CulledStatePos state : part.mesh.data.statePosCache) {
                if (state.state.isAir()) continue;
                // The top centre of the block, in world space.
                pose.transformPosition(top.set(state.pos.getX() + .5, state.pos.getY() + 1, state.pos.getZ() + .5));
                // e.g. with radius 2 the grid is 5 wide, and a block top at planarium X - 2 falls
                // in column 0 while one at planarium X + 2 falls in column 4.
                int x = Mth.floor(top.x) - planarium.getX() + radius;
                int z = Mth.floor(top.z) - planarium.getZ() + radius;
                float y = (float) (top.y - planarium.getY());
                if (x < 0 || z < 0 || x >= size || z >= size || y < floor || y > radius + above) continue;
                int i = x * size + z;
                // Keeps the highest top found in each column.
                if (Float.isNaN(shelter[i]) || y > shelter[i]) shelter[i] = y;
            }
        }
    }

    static boolean hasAnchor() {
        Scene scene = outside();
        return scene != null && scene.anchor.to != null;
    }

    static BlockPos anchorPosition() {
        Scene scene = outside();
        if (scene == null || scene.anchor.to == null) return null;
        Matrix4d anchor = scene.anchor.current();
        // The translation column of the interpolated anchor, rounded down to the containing block.
        return BlockPos.containing(anchor.m30(), anchor.m31(), anchor.m32());
    }

    private static Scene outside() {
        ClientLevel level = Minecraft.getInstance().level;
        // Depends on the level the client is currently in.
        return level == null ? null : OUTSIDE.get(level.dimension().location());
    }

    public static Matrix4d sourceFrame(BlockPos origin, int radius) {
        Scene scene = outside();
        // With an anchor, sub-level space is mapped back relative to origin; otherwise it falls
        // back to an offset of -radius on each axis, e.g. (-8, -8, -8) for radius 8.
        return scene != null && scene.anchor.to != null && origin != null
                ? scene.anchor.current().invert()
                        .translate(origin.getX(), origin.getY(), origin.getZ())
                : new Matrix4d().translation(-radius, -radius, -radius);
    }

    public static void soundWorlds(BiConsumer<LitRenderingWorld, Matrix4d> consumer) {
        Scene scene = outside();
        if (scene == null || !Config.subLevelViews()) return;
        // One timestamp for all parts, so each world's transform matches the same moment.
        long now = System.nanoTime();
        Matrix4d inverse = scene.anchor.current(now).invert();
        for (Part part : scene.parts.values()) {
            // Only parts with a built outside mesh whose world is a LitRenderingWorld are passed
            // on, each with its pose relative to the anchor.
            if (part.mesh == null || part.pose.to == null
                    || !(part.mesh.data.fakeRenderingWorld instanceof LitRenderingWorld world)) continue;
            consumer.accept(world, new Matrix4d(inverse).mul(part.pose.current(now)));
        }
    }

    public static void drawOutside(RenderLevelStageEvent event, BlockPos captureCenter, boolean special) {
        Scene scene = outside();
        if (scene == null || !Config.subLevelViews()) return;
        PoseStack pose = new PoseStack();
        // The static pass includes the model-view matrix because VertexBuffer drawing is given the
        // full matrix; the special pass starts from the camera-relative translation only.
        if (!special) pose.mulPose(event.getModelViewMatrix());
        Vec3 camera = event.getCamera().getPosition();
        pose.translate(-camera.x, -camera.y, -camera.z);
        pose.translate(OFFSET, -25.080402010074213, OFFSET);
        pose.scale(ClientView.GIANT, ClientView.GIANT, ClientView.GIANT);
        // Without an anchor, sections are placed relative to the capture centre.
        Matrix4d inverse = scene.anchor.to == null
                ? new Matrix4d().translation(-captureCenter.getX(), -captureCenter.getY(), -captureCenter.getZ())
                : scene.anchor.current().invert();
        draw(scene, pose, inverse, event.getProjectionMatrix(), special,
                event.getPartialTick().getGameTimeDeltaPartialTick(false), null, null);
    }

    public static void mini(PlanariumTile tile, float partialTick, PoseStack pose,
                            MultiBufferSource buffers) {
        // A tile with no key, such as one cleared by Mesh.special inside a drawn copy, gets no
        // miniature.
        if (tile.key == null || !Config.subLevelViews()) return;
        Scene scene = MINIATURES.get(tile.key.location());
        if (scene == null) return;
        pose.pushPose();
        try {
            pose.translate(.0025f, .0025f, .0025f);
            pose.scale(ClientView.ARS_SCALE, ClientView.ARS_SCALE, ClientView.ARS_SCALE);
            pose.translate(0, 25.0f, 0);
            // The static pass needs the full model-view matrix times the tile's pose in a fresh
            // stack, while the special pass renders into the caller's stack and buffers; both use
            // an identity inverse, so parts sit in the tile's own space.
            PoseStack model = new PoseStack();
            model.mulPose(RenderSystem.getModelViewMatrix());
            model.mulPose(pose.last().pose());
            draw(scene, model, new Matrix4d(), RenderSystem.getProjectionMatrix(), false, partialTick, null, tile);
            draw(scene, pose, new Matrix4d(), RenderSystem.getProjectionMatrix(), true, partialTick, buffers, tile);
        } finally {
            // Popped even if a draw throws, so the caller's stack stays balanced.
            pose.popPose();
        }
    }

    private static void draw(Scene scene, PoseStack pose, Matrix4d inverse,
                             Matrix4f projection, boolean special, float partialTick,
                             MultiBufferSource supplied, PlanariumTile tile) {
        long now = System.nanoTime();
        // Special passes without supplied buffers share one lazily created immediate buffer
        // source.
        if (special && supplied == null && specialBuffers == null)
            specialBuffers = MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));
        MultiBufferSource buffers = supplied != null ? supplied : specialBuffers;
        // Bearing angles are pushed only in the special pass and only onto meshes that already
        // exist; this never triggers a build.
        if (special) for (Turn turn : scene.turns.values()) {
            Part part = scene.parts.get(turn.part);
            Mesh mesh = part == null ? null : part.cached(tile);
            if (mesh != null) BearingAngles.set(mesh.data.fakeRenderingWorld.blockEntityMap.get(turn.pos),
                    turn.current(now));
        }
        for (Part part : scene.parts.values()) {
            // Parts with no pose yet are skipped, so they do not use the build budget either.
            if (part.pose.to == null) continue;
            boolean rebuild = part.needsBuild(tile);
            Mesh mesh;
            // Over budget, the part draws what it has, even if that is stale or missing.
            if (rebuild && buildsThisFrame >= MAXIMUM_BUILDS_PER_FRAME) {
                mesh = part.cached(tile);
            } else {
                // Only parts that really need a build use up the budget; current parts are free.
                if (rebuild) buildsThisFrame++;
                mesh = tile == null ? part.mesh() : part.mini(tile);
            }
            if (mesh == null) continue;
            pose.pushPose();
            try {
                // The inverse is copied because JOML's mul changes the matrix it is called on, and
                // the same inverse is shared by every part.
                pose.mulPose(new Matrix4f(new Matrix4d(inverse).mul(part.pose.current(now))));
                if (special) mesh.special(pose, buffers, partialTick);
                else mesh.draw(pose.last().pose(), projection);
            } finally {
                pose.popPose();
            }
        }
        // Only the buffer source owned here is flushed; supplied buffers are left for the caller.
        if (special && supplied == null) specialBuffers.endBatch();
    }

    /**
     * One built section: its rendering world, a GPU buffer for each render layer, the translucent
     * sort state and the precomputed light for each block entity.
     */
    private final static class Mesh implements AutoCloseable {
        final PlanariumRenderer.StructureRenderData data;
        /**
         * Packed light per block entity position, read by special() with a fallback for positions
         * that are missing.
         */
        final Map<BlockPos, Integer> entityLight = new HashMap<>();
        ColorCompat.Scope colors;
        /**
         * Scale given to particle copies: the giant scale outside, the miniature scale inside a
         * tile.
         */
        final double particleScale;
        final long generation;
        final net.minecraft.nbt.CompoundTag geometry;
        /**
         * Light setting captured at construction; a later build reuses this mesh's world only when
         * its own setting matches.
         */
        final boolean realLight = Config.realLighting();
        final Map<RenderType, VertexBuffer> buffers = new HashMap<>();
        final Map<RenderType, MeshData.SortState> sorting = new HashMap<>();

        Mesh(net.minecraft.nbt.CompoundTag tag, PlanariumTile tile, PlanariumRenderer.StructureRenderData pocket,
             Matrix4d lightPose, Map<Long, SubLevelLighting.Section> surrounding,
             SubLevelLighting.Projected projected, long generation, Mesh previous) {
            // Builds everything in the constructor; if tessellation or upload fails it releases
            // what it made and rethrows to mesh() or mini().
            this.generation = generation;
            geometry = tag;
            particleScale = tile == null ? ClientView.GIANT : ClientView.ARS_SCALE;
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null) throw new IllegalStateException("No client world");
            StructureTemplate template = new StructureTemplate();
            template.load(level.holderLookup(Registries.BLOCK), tag);
            // The render data starts from an empty template; its block list is filled from the
            // parsed tag on the next line.
            data = LitRenderingWorld.asGiant(() -> new PlanariumRenderer.StructureRenderData(new StructureTemplate(), 0L));
            data.statePosCache = ClientView.statesOf(template);
            // A section holds at most one entry for each block of its 16-block cube.
            if (data.statePosCache.size() > 4096) throw new IllegalArgumentException("Oversized sub-level section");
            StructureTemplate border = new StructureTemplate();
            // Neighbour coordinates are stored from 0 and shifted by -1, so they form a one-block
            // border around 0..15, e.g. stored (0, 5, 5) becomes (-1, 4, 4).
            border.load(level.holderLookup(Registries.BLOCK), tag.getCompound("neighbors"));
            ArrayList<CulledStatePos> neighbors = new ArrayList<>();
            for (CulledStatePos state : ClientView.statesOf(border))
                neighbors.add(new CulledStatePos(state.state, state.pos.offset(-1, -1, -1), null));
            // Border entries that would fall inside the cube are dropped, so the section's own
            // blocks decide those cells.
            neighbors.removeIf(state -> state.pos.getX() >= 0 && state.pos.getX() < 16
                    && state.pos.getY() >= 0 && state.pos.getY() < 16
                    && state.pos.getZ() >= 0 && state.pos.getZ() < 16);
            // Section blocks go in after the border, so on a duplicate position the section block
            // wins in the map below.
            neighbors.addAll(data.statePosCache);
            // Reuse the previous mesh's world when the section contents and the
            // lighting mode are unchanged.
            LitRenderingWorld world = previous != null && previous.realLight == realLight
                    && SubLevelLighting.sameContents(previous.geometry, tag)
                    ? (LitRenderingWorld) previous.data.fakeRenderingWorld
                    : LitRenderingWorld.giant(level, data.statePosCache);
            world.lightOccupiedFromNeighbors();
            // Refill the positions with this section's blocks and its bordering neighbours.
            world.positions.clear();
            for (CulledStatePos state : neighbors) world.positions.put(state.pos, state.state);
            // The light array is 18 per side, the section plus its one-block border; a miniature
            // first has the outside exposure applied to it.
            if (Config.realLighting()) {
                byte[] light = projected.light;
                if (tile != null && pocket != null
                        && pocket.fakeRenderingWorld instanceof LitRenderingWorld fullPocket) {
                    light = miniatureLight(light, fullPocket, lightPose);
                }
                world.setLight(light, 18);
            }
            else world.setLight(null, 18);
            // Reset first so a reused world does not keep an older biome; the tag's biome is set
            // next, and a miniature then uses the tile's own biome instead.
            world.setTintBiome(null);
            if (Config.biomeColors()) {
                ResourceLocation biome = ResourceLocation.tryParse(tag.getString("biome"));
                if (biome != null) level.registryAccess().registryOrThrow(Registries.BIOME)
                        .getHolder(ResourceKey.create(Registries.BIOME, biome)).ifPresent(world::setTintBiome);
            }
            if (tile != null && Config.biomeColors())
                world.setTintBiome(level.getBiome(tile.getBlockPos()));
            data.fakeRenderingWorld = world;
            try {
                int[] origin = tag.getIntArray("origin");
                // A valid three-part origin wraps the world in SubLevelLighting, which sees the
                // surrounding sections and projected light; ColorCompat.end() in the finally block
                // closes this scope.
                ColorCompat.begin(origin.length == 3
                        ? new SubLevelLighting(world, new BlockPos(origin[0], origin[1], origin[2]),
                                surrounding, projected)
                        : world);
                colors = ColorCompat.capture();
                // Each block entity takes, per channel, the highest light of its own cell and its
                // six neighbours, so one inside an unlit occupied cell still picks up light from
                // any open side.
                for (BlockEntity entity : world.blockEntityMap.values()) {
                    BlockPos pos = entity.getBlockPos();
                    int packed = LevelRenderer.getLightColor(world, pos);
                    // Sky light sits in bits 20-23 and block light in bits 4-7, e.g. own light 0
                    // with a neighbour of sky 15 and block 3 packs to (15 << 20) | (3 << 4).
                    int sky = (packed >> 20) & 15;
                    int block = (packed >> 4) & 15;
                    for (Direction side : Direction.values()) {
                        BlockPos next = pos.relative(side);
                        sky = Math.max(sky, world.getBrightness(LightLayer.SKY, next));
                        block = Math.max(block, world.getBrightness(LightLayer.BLOCK, next));
                    }
                    packed = (packed & ~0x00F000F0) | (block << 4) | (sky << 20);
                    // hueAround's bits are added only when no bits outside the two light nibbles
                    // are set and block light is nonzero.
                    if ((packed & ~0x00F000F0) == 0 && (packed & 0x000000F0) != 0)
                        packed |= FaceHueConsumer.hueAround(world, pos);
                    entityLight.put(pos, packed);
                }
                SceneryParticles.readHues(world, data.statePosCache, false, 0, 0);
                // Fills the per-layer builders; build() returns null for a layer that got no
                // vertices, and that layer then gets no GPU buffer.
                tessellate();
                for (Map.Entry<RenderType, BufferBuilder> entry : data.bufferBuilders.entrySet()) {
                    var mesh = entry.getValue().build();
                    if (mesh == null) continue;
                    // The translucent sort state is kept so draw() can reorder quads for the
                    // camera each frame; this first order is by distance to the origin.
                    if (entry.getKey() == RenderType.translucent()) sorting.put(entry.getKey(),
                            mesh.sortQuads(data.getByteBuffer(entry.getKey()), VertexSorting.DISTANCE_TO_ORIGIN));
                    VertexBuffer buffer = new ClippedVertexBuffer();
                    buffers.put(entry.getKey(), buffer);
                    // The buffer must be bound before upload; the finally block unbinds it.
                    buffer.bind();
                    buffer.upload(mesh);
                }
                GiantSprites.collectMini(data);
            } catch (RuntimeException e) {
                // The world is released only if it was not taken over from previous, which still
                // owns it; the exception then goes on to the caller, which keeps the old mesh.
                close(previous == null || previous.data.fakeRenderingWorld != world);
                throw e;
            } finally {
                VertexBuffer.unbind();
                ColorCompat.end();
            }
        }

        /** Applies outside blocking/sky exposure to the miniature's data-authored light. */
        private static byte[] miniatureLight(byte[] stored, LitRenderingWorld pocket,
                                             Matrix4d pose) {
            // Any length other than 18 cubed is returned as it is, without a copy.
            if (stored.length != 18 * 18 * 18) return stored;
            byte[] light = stored.clone();
            Vector3d point = new Vector3d();
            // Each cell is shifted by -0.5 so that cell 0 is the -1 border, moved into the pocket
            // through the light pose, and sampled one block lower; the index runs X, then Y, then
            // Z.
            for (int x = 0; x < 18; x++) for (int y = 0; y < 18; y++) for (int z = 0; z < 18; z++) {
                pose.transformPosition(point.set(x - .5, y - .5, z - .5));
                BlockPos at = BlockPos.containing(point.x, point.y - 1, point.z);
                int index = (x * 18 + y) * 18 + z;
                int value = Byte.toUnsignedInt(light[index]);
                // Sky light is capped by the pocket's sky and block light raised to the pocket's,
                // e.g. stored sky 15, block 3 against pocket sky 8, block 5 gives sky 8, block 5.
                int sky = Math.min(value >> 4, pocket.getBrightness(LightLayer.SKY, at));
                int block = Math.max(value & 15, pocket.getBrightness(LightLayer.BLOCK, at));
                light[index] = (byte) (sky << 4 | block);
            }
            return light;
        }

        /**
         * Turns the section's blocks into vertices in block-local coordinates; the world's
         * positions and lights must already be set, because culling and lighting read them.
         */
        private void tessellate() {
            BlockRenderDispatcher dispatcher = Minecraft.getInstance().getBlockRenderer();
            RandomSource random = RandomSource.create();
            PoseStack pose = new PoseStack();
            for (CulledStatePos state : data.statePosCache) {
                if (state.state.isAir()) continue;
                // Culling is checked against the filled world, which includes the border blocks,
                // so faces toward solid neighbouring sections are skipped.
                PlanariumRenderer.updateCulling(state, data.fakeRenderingWorld);
                if (state.shouldSkipRender()) continue;
                pose.pushPose();
                try {
                    pose.translate(state.pos.getX(), state.pos.getY(), state.pos.getZ());
                    net.minecraft.world.level.material.FluidState fluid = state.state.getFluidState();
                    // A block's fluid is tessellated before the model checks, so fluid still
                    // renders in blocks that are not drawn as models.
                    if (!fluid.isEmpty()) {
                        RenderType layer = ItemBlockRenderTypes.getRenderLayer(fluid);
                        dispatcher.renderLiquid(state.pos, data.fakeRenderingWorld,
                                new LiquidBlockVertexConsumer(builder(layer), pose, state.pos), state.state, fluid);
                    }
                    if (!PlanariumRenderer.isModelRender(state.state)) continue;
                    if (state.state.getRenderShape() != RenderShape.MODEL) continue;
                    BakedModel model = dispatcher.getBlockModel(state.state);
                    for (RenderType layer : model.getRenderTypes(state.state, random, ModelData.EMPTY)) {
                        // While ColorCompat is building, each layer's vertices pass through
                        // FaceHueConsumer for this block.
                        VertexConsumer target = ColorCompat.building()
                                ? new FaceHueConsumer(builder(layer), data.fakeRenderingWorld, state.pos)
                                : builder(layer);
                        PlanariumRenderer.tesselateBlock(state, dispatcher.getModelRenderer(),
                                data.fakeRenderingWorld, model, state.state, state.pos, pose, target,
                                random, state.state.getSeed(state.pos), OverlayTexture.NO_OVERLAY,
                                ModelData.EMPTY, layer);
                    }
                } finally {
                    pose.popPose();
                }
            }
        }

        private BufferBuilder builder(RenderType type) {
            // One builder per layer, created on first use over the render data's byte buffer for
            // that layer.
            return data.bufferBuilders.computeIfAbsent(type,
                    layer -> new BufferBuilder(data.getByteBuffer(layer), layer.mode(), layer.format()));
        }

        void draw(Matrix4f model, Matrix4f projection) {
            // Marks the render data for GiantSprites before the layers draw.
            GiantSprites.markMini(data);
            for (RenderType layer : LAYERS) {
                VertexBuffer buffer = buffers.get(layer);
                if (buffer == null) continue;
                layer.setupRenderState();
                try {
                    buffer.bind();
                    var sort = sorting.get(layer);
                    if (sort != null) {
                        // Inverting the model-view matrix and transforming the origin gives the
                        // camera position in section coordinates, which the translucent quads are
                        // sorted by.
                        Vector3f camera = new Matrix4f(model).invert().transformPosition(new Vector3f());
                        // The layer's byte buffer is cleared before the sorted index buffer is
                        // written into it.
                        data.getByteBuffer(layer).clear();
                        buffer.uploadIndexBuffer(sort.buildSortedIndexBuffer(data.getByteBuffer(layer),
                                VertexSorting.byDistance(camera)));
                    }
                    // Uses the shader selected by the layer's setupRenderState().
                    buffer.drawWithShader(model, projection, RenderSystem.getShader());
                } finally {
                    VertexBuffer.unbind();
                    layer.clearRenderState();
                }
            }
        }

        void special(PoseStack pose, MultiBufferSource buffers, float partialTick) {
            // Tell the particle copies where this section's world is currently shown.
            if (data.fakeRenderingWorld instanceof LitRenderingWorld lit) {
                Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                // Particle copies receive the section's world transform: the pose stack is
                // camera-relative, so the camera translation is put back in front.
                CopyParticles.seen(lit, new Matrix4d().translation(camera.x, camera.y, camera.z)
                        .mul(new Matrix4d(pose.last().pose())), particleScale,
                        data.statePosCache);
            }
            ColorCompat.use(colors);
            try {
                BlockEntityRenderDispatcher dispatcher = Minecraft.getInstance().getBlockEntityRenderDispatcher();
                for (BlockEntity entity : data.fakeRenderingWorld.blockEntityMap.values()) {
                    BlockPos at = entity.getBlockPos();
                    // Only block entities inside the 16-block cube are drawn; border entities only
                    // light and cull.
                    if (at.getX() < 0 || at.getX() > 15 || at.getY() < 0 || at.getY() > 15
                            || at.getZ() < 0 || at.getZ() > 15) continue;
                    // Clearing the copy's key makes mini() return at once for it, so a copied
                    // Planarium draws no miniature of its own.
                    if (entity instanceof PlanariumTile tile) tile.key = null;
                    BlockEntityRenderer renderer = dispatcher.getRenderer(entity);
                    if (renderer == null || SwingingLanternsCompat.skip(renderer)) continue;
                    pose.pushPose();
                    try {
                        pose.translate(at.getX(), at.getY(), at.getZ());
                        // Positions with no precomputed light use this packed default.
                        int light = entityLight.getOrDefault(at, 15728880);
                        CreateCopies.render(renderer, entity, data.fakeRenderingWorld, partialTick,
                                pose, HueKeepingBuffers.of(buffers, light), light,
                                OverlayTexture.NO_OVERLAY);
                    } catch (RuntimeException e) {
                        // A failing block entity renderer is logged at debug level and skipped, so
                        // the rest still draw.
                        LOGGER.debug("[Planarium Panorama] Sub-level block entity skipped", e);
                    } finally {
                        pose.popPose();
                    }
                }
            } finally {
                ColorCompat.end();
            }
        }

        /**
         * Releases everything, including the world's particle tracking.
         */
        @Override
        public void close() {
            close(true);
        }

        /**
         * releaseWorld is false when a replacement mesh took over this world, so CopyParticles
         * keeps tracking it; GPU buffers and byte builders are closed in every case.
         */
        private void close(boolean releaseWorld) {
            if (releaseWorld) CopyParticles.forget(data.fakeRenderingWorld);
            buffers.values().forEach(VertexBuffer::close);
            data.vertexBuffers.values().forEach(VertexBuffer::close);
            data.builders.values().forEach(ByteBufferBuilder::close);
            buffers.clear();
            sorting.clear();
        }
    }

    /** Drops the cached outside scenes; miniatures are kept. */
    public static void clearOutside() {
        // Closes every outside part before dropping the scenes, so no GPU buffers are left
        // unreleased.
        OUTSIDE.values().forEach(scene -> scene.parts.values().forEach(Part::close));
        OUTSIDE.clear();
    }

    /**
     * Outside scenes stay, with their anchors, fluids and turns, but lose their parts and groups;
     * miniature scenes are removed entirely.
     */
    public static void clearStructures() {
        OUTSIDE.values().forEach(scene -> {
            scene.parts.values().forEach(Part::close);
            scene.parts.clear();
            scene.groups.clear();
        });
        MINIATURES.values().forEach(scene -> scene.parts.values().forEach(Part::close));
        MINIATURES.clear();
    }

    /** Drops all cached geometry, including the miniatures. */
    public static void clear() {
        // Outside scenes go first, then every miniature part is closed before the map is cleared.
        clearOutside();
        MINIATURES.values().forEach(scene -> scene.parts.values().forEach(Part::close));
        MINIATURES.clear();
    }
}
