package com.fenrimex.planariumview.client.mini.entities;

import com.google.common.collect.ImmutableList;
import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.mini.MiniParticles;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.scenery.entities.AmbientEffects;
import com.fenrimex.planariumview.client.scenery.entities.AquaticEffects;
import com.fenrimex.planariumview.client.scenery.entities.GiantEntities;
import com.fenrimex.planariumview.client.scenery.entities.MobAnimationTimeline;
import com.fenrimex.planariumview.client.scenery.entities.MobAppearance;
import com.fenrimex.planariumview.client.scenery.entities.MobEffects;
import com.fenrimex.planariumview.client.scenery.entities.MobEventAnimations;
import com.fenrimex.planariumview.client.scenery.entities.MobShadows;
import com.fenrimex.planariumview.client.scenery.entities.OutsideAquatic;
import com.fenrimex.planariumview.client.scenery.entities.OutsideWings;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntityTypes;
import com.fenrimex.planariumview.core.network.entities.MiniLivePayload;
import com.fenrimex.planariumview.core.network.entities.MiniWatchPayload;
import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.fenrimex.planariumview.mixin.client.entities.SceneryEntityAccessor;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Client-side entities of a Planarium miniature.
 *
 * <p>Static decorations and animated mob copies are built from the pocket's
 * {@link MiniEntitiesPayload} snapshot inside the tile's rendering world and
 * drawn scaled into the miniature; a live stream ({@link MiniLivePayload})
 * moves and animates the mobs of the nearest watched miniature.</p>
 */
public final class MiniEntities {
    /**
     * Copy positions are offset by this origin: apply subtracts it from live coordinates, and the
     * snapshot tags are shifted by it.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 1, 0);
    // Latest snapshot per pocket dimension.
    private static final Map<ResourceLocation, CompoundTag> RECEIVED = new HashMap<>();
    // Static decorations and animated mob copies, cached per structure render
    // data and rebuilt when their snapshot list, world or settings change.
    private static final Map<PlanariumRenderer.StructureRenderData, Built> BUILT =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<PlanariumRenderer.StructureRenderData, Mobs> MOBS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final RandomSource RANDOM = RandomSource.create();

    // A scene drawn within this many client ticks keeps animating.
    private static final int ANIMATED_TICKS = 20;
    // At most this many miniatures stay animated at once.
    private static final int MAX_MINIS = 4;
    /**
     * Compared with squared distances: 64 is a range of 8 blocks.
     */
    private static final double RANGE_SQUARED = 64.0;
    private static long ticks;

    private record Built(ListTag source, Object world, boolean fakeLighting,
                         boolean coloredLighting, List<Entity> entities,
                         Map<Entity, Integer> lights) {}

    /** Animated mob copies of one miniature scene, shared across the tiles showing it. */
    private static final class Mobs {
        final ResourceLocation pocket;
        final Level world;
        ListTag source;
        boolean fakeLighting;
        boolean coloredLighting;
        int mobLimit;
        boolean vehicles;
        final Map<UUID, MiniMob> mobs = new LinkedHashMap<>();
        /**
         * Far enough in the past that the scene starts outside every drawn-recently window.
         */
        long drawnAt = Long.MIN_VALUE / 2;
        double distanceSquared = Double.POSITIVE_INFINITY;
        boolean selected;
        // Nearest tile that drew this scene; sent as the live-view target (see updateWatch).
        BlockPos tilePos;

        Mobs(ResourceLocation pocket, Level world) {
            this.pocket = pocket;
            this.world = world;
        }
    }

    /** One mob copy: a live instance of the tag's entity, ticked every client tick. */
    private static final class MiniMob {
        final UUID id;
        final Entity entity;
        UUID mount;
        final OutsideWings wings = new OutsideWings();
        Integer light;
        float look;
        /**
         * A random start staggers the first glances of copies created together.
         */
        int lookTimer = RANDOM.nextInt(60);
        // versions last applied; -1 forces the first apply
        int appliedData = -1;
        int appliedEquipment = -1;
        int appliedEntityEvents;
        LiveMob eventSource;
        // True while live animation may have left poses behind; calm() resets them.
        boolean animated;
        // Kept from an older snapshot only while its live mirror still exists.
        boolean orphan;
        // The live timeline has ended: the copy is no longer drawn.
        boolean gone;

        MiniMob(UUID id, Entity entity) {
            this.id = id;
            this.entity = entity;
        }

        void tickLive(LiveMob state) {
            // With no tile position, no particles are spawned.
            tickLive(state, null, System.nanoTime());
        }

        /** One tick driven by the live mirror: appearance, environment,
         *  animation timeline, position and particles. */
        void tickLive(LiveMob state, BlockPos tile, long now) {
            Entity mob = entity;
            mob.tickCount++;
            // Appearance is only reapplied when its version changed.
            if (state.data.length > 0 && state.dataVersion != appliedData) {
                appliedData = state.dataVersion;
                MobAppearance.data(mob, state.data, mob.registryAccess());
            }
            if (state.equipment.length > 0 && state.equipmentVersion != appliedEquipment
                    && mob instanceof LivingEntity living) {
                appliedEquipment = state.equipmentVersion;
                MobAppearance.equipment(living, state.equipment, mob.registryAccess());
            }

            // Per-tick velocity, treating the two samples as four ticks apart as the 200 ms blend
            // in apply does.
            float vx = (state.x - state.px) / 4F;
            float vy = (state.y - state.py) / 4F;
            float vz = (state.z - state.pz) / 4F;
            boolean inWater = (state.flags & 2) != 0;
            // Without a server environment, one is derived from the flags and the sample velocity.
            OutsideAquatic.apply(mob, state.environment != null ? state.environment
                    : new MobEnvironment(inWater, (state.flags & 4) != 0, inWater,
                            (state.flags & 1) != 0, vx, vy, vz, null));
            if (mob instanceof LivingEntity living) {
                // Walk speed is the horizontal per-tick speed times four, capped at 1. Example: vx
                // = 0.1 and vz = 0 give 0.4.
                living.walkAnimation.update(Math.min(
                        net.minecraft.util.Mth.sqrt(vx * vx + vz * vz) * 4F, 1F), 0.4F);
                wings.tick(living);
                if (state.environment == null || state.environment.squid() == null) {
                    tentacles(living);
                }
                // The timeline advances in whole ticks of the eased clock.
                state.timeline.advance((int) Math.floor(state.time(now)));
                state.timeline.apply(living);
                MobEventAnimations.tick(living, entityEvents(state));
                animated = true;
                state.apply(mob, now);
                int ink = state.timeline.takeInk();
                // Particles need a tile position, a timeline still running and particles enabled
                // in the config.
                if (tile != null && !state.timeline.ended() && Config.sceneryParticles()) {
                    effects(living, tile, ink);
                }
                // Death puff once the timeline asks for it.
                if (state.timeline.takePoof() && tile != null && Config.sceneryParticles()) {
                    MiniParticles.mobDeath(tile, mob.getX(), mob.getY(), mob.getZ(),
                            mob.getBbWidth(), mob.getBbHeight());
                }
                // An ended timeline hides the copy.
                if (state.timeline.ended()) {
                    // Once gone is set, render skips the copy.
                    gone = true;
                }
            }
        }

        /** Entity events not yet applied for this source; ignored once
         *  they are 10 or more ticks old. */
        List<Integer> entityEvents(LiveMob state) {
            // A new LiveMob restarts its own version count, so the applied counter must restart
            // too or its first burst could be skipped.
            if (eventSource != state) {
                eventSource = state;
                appliedEntityEvents = 0;
            }
            state.collectEntityEvents();
            // Events are returned once per version, and only while fewer than 10 ticks separate
            // the newest sample from their arrival; otherwise the list is empty.
            List<Integer> events = appliedEntityEvents != state.entityEventsVersion
                    && state.tick - state.entityEventsTick
                    < 10 ? state.entityEvents : List.of();
            appliedEntityEvents = state.entityEventsVersion;
            return events;
        }

        /** Potion, ambient and aquatic particles, plus squid ink bursts. */
        private static void effects(LivingEntity mob, BlockPos tile, int ink) {
            AquaticEffects.Sink sink = (type, x, y, z, vx, vy, vz) -> MiniParticles
                    .mobParticle(tile, type, x, y, z, vx, vy, vz);
            MobEffects.Emission potion = MobEffects.sample(mob, mob.getRandom());
            if (potion != null) {
                MiniParticles.mobParticle(tile, potion.options(), potion.x(), potion.y(),
                        potion.z(), 1.0, 1.0, 1.0);
            }
            AmbientEffects.sample(mob, mob.getRandom(), sink);
            AquaticEffects.sample(mob, mob.getYRot(), mob.getXRot(), mob.getRandom(), sink);
            if (ink > 0 && mob instanceof Squid squid) {
                for (int i = 0; i < ink; i++) {
                    AquaticEffects.ink(squid, squid.yBodyRot, mob.getRandom(), sink);
                }
            }
        }

        /** Resets poses left behind by live animation. */
        void calm() {
            if (!animated) {
                return;
            }
            animated = false;
            if (entity instanceof LivingEntity living) {
                MobAnimationTimeline.calm(living);
                MobEventAnimations.calm(living);
            }
            // Clears the on-fire flag as well as the poses.
            entity.setSharedFlagOnFire(false);
        }

        /** Squid swim phase on a 50-tick cycle driven by tickCount. */
        private static void tentacles(LivingEntity mob) {
            if (mob instanceof Squid squid) {
                // Cycle position 0..1 every 50 ticks; angle = sin(t²·π)·π/4. Example: tick 25
                // gives t = 0.5 and about 0.555 rad.
                float t = (mob.tickCount % 50) / 50F;
                squid.oldTentacleAngle = squid.tentacleAngle;
                squid.tentacleAngle = net.minecraft.util.Mth.sin(
                        t * t * net.minecraft.util.Mth.PI) * net.minecraft.util.Mth.PI * 0.25F;
            }
        }

        void tick() {
            // Without a live mirror, leftover live animation is reset first.
            calm();
            // Non-living entities only count ticks; they have no head, wings or walk animation.
            if (!(entity instanceof LivingEntity mob)) {
                entity.tickCount++;
                return;
            }
            mob.tickCount++;
            // Previous rotations are set to the current ones so the renderer draws no leftover
            // turn.
            mob.yRotO = mob.getYRot();
            mob.xRotO = mob.getXRot();
            mob.yBodyRotO = mob.yBodyRot;
            mob.yHeadRotO = mob.yHeadRot;
            // ambient head glances
            if (--lookTimer <= 0) {
                // The next glance comes in 40 to 139 ticks. One time in three the head looks
                // straight ahead; otherwise it turns up to 50 degrees either way.
                lookTimer = 40 + RANDOM.nextInt(100);
                look = RANDOM.nextInt(3) == 0 ? 0F : (RANDOM.nextFloat() * 2F - 1F) * 50F;
            }
            // The head turns at most 3 degrees per tick toward the glance target.
            mob.yHeadRot = net.minecraft.util.Mth.approachDegrees(mob.yHeadRot, mob.yBodyRot + look, 3F);
            wings.tick(mob);
            tentacles(mob);
            // Without a live mirror, any walk speed left over decays toward zero.
            if (mob.walkAnimation.speed() > 0.01F) {
                mob.walkAnimation.update(0F, 0.4F);
            }
        }
    }

    /**
     * Live state of one pocket's moving mobs, keyed by UUID; {@code ids} maps
     * the server's entity ids to those UUIDs for animation events.
     */
    private static final class LiveScene {
        final Map<UUID, LiveMob> mobs = new HashMap<>();
        final Map<Integer, UUID> ids = new HashMap<>();
        long receivedAt;
    }

    private static final class LiveMob {
        // two newest samples, for render-time interpolation
        float px, py, pz, pBody, pHead, pPitch;
        float x, y, z, body, head, pitch;
        int flags;
        long at;
        // server tick of the newest sample
        int tick;
        // server tick the mob dropped out of the stream, or -1 while present
        int heldSince = -1;
        // latest server-side environment and appearance
        MobEnvironment environment;
        byte[] data = new byte[0];
        byte[] equipment = new byte[0];
        int dataVersion;
        int equipmentVersion;
        final MobAnimationTimeline timeline = new MobAnimationTimeline();
        // latest burst of entity events, its version and the tick it arrived
        List<Integer> entityEvents = List.of();
        int entityEventsVersion;
        int entityEventsTick;

        /** Captures the newest burst from the timeline's event channel. */
        void collectEntityEvents() {
            List<Integer> latest = timeline.takeEntityEvents();
            if (!latest.isEmpty()) {
                entityEvents = latest;
                entityEventsVersion++;
                entityEventsTick = tick;
            }
        }

        /** Timeline clock: four ticks behind the newest sample, eased forward with wall time. */
        double time(long now) {
            // The clock runs four ticks behind the newest sample and catches up by one tick per 50
            // ms of wall time, capped at four. Example: tick 100 sampled 100 ms ago gives 100 - 4
            // + 2 = 98; after 200 ms or more it stays at 100.
            return tick - 4 + Mth.clamp((now - at) / 50_000_000D, 0D, 4D);
        }

        /** True while the timeline plays an exit. */
        boolean departing() {
            return timeline.departing();
        }

        /** Freezes at the newest sample while the mob is absent from the stream. */
        void hold(long now, int serverTick) {
            // Only the first absent packet sets heldSince, so the hold time counts from when the
            // mob left the stream.
            if (heldSince < 0) {
                heldSince = serverTick;
            }
            // Setting both samples to the newest freezes the blend in apply at that spot.
            px = x;
            py = y;
            pz = z;
            pBody = body;
            pHead = head;
            pPitch = pitch;
            at = now;
            tick = serverTick;
        }

        void accept(MiniLivePayload.Entry entry, long now, boolean first) {
            // On first sight both samples are set to the entry, so the copy appears in place and
            // does not blend from zero.
            if (first) {
                x = entry.x();
                y = entry.y();
                z = entry.z();
                body = entry.bodyYaw();
                head = entry.headYaw();
                pitch = entry.pitch();
            }
            px = x;
            py = y;
            pz = z;
            pBody = body;
            pHead = head;
            pPitch = pitch;
            x = entry.x();
            y = entry.y();
            z = entry.z();
            body = entry.bodyYaw();
            head = entry.headYaw();
            pitch = entry.pitch();
            flags = entry.flags();
            heldSince = -1;
            environment = entry.environment();
            // change-gated: an absent slot keeps the cached bytes
            if (entry.data() != null && entry.data().length > 0) {
                data = entry.data();
                dataVersion++;
            }
            if (entry.equipment() != null && entry.equipment().length > 0) {
                equipment = entry.equipment();
                equipmentVersion++;
            }
            at = now;
        }

        void apply(Entity entity, long now) {
            // Blends from the previous to the newest sample over 200 ms, which is four ticks,
            // matching the four-tick lag in time(). Example: 100 ms after the sample, a = 0.5 and
            // the copy sits halfway.
            float a = Mth.clamp((now - at) / 200_000_000F, 0F, 1F);
            double ex = Mth.lerp(a, px, x) - ORIGIN.getX();
            double ey = Mth.lerp(a, py, y) - ORIGIN.getY();
            double ez = Mth.lerp(a, pz, z) - ORIGIN.getZ();
            entity.setPos(ex, ey, ez);
            // The old positions are set equal to the current one, so the renderer's own
            // partial-tick blend cannot pull the copy back toward an earlier spot.
            entity.xo = ex;
            entity.yo = ey;
            entity.zo = ez;
            entity.xOld = ex;
            entity.yOld = ey;
            entity.zOld = ez;
            float b = Mth.rotLerp(a, pBody, body);
            float h = Mth.rotLerp(a, pHead, head);
            float p = Mth.lerp(a, pPitch, pitch);
            entity.setYRot(b);
            entity.yRotO = b;
            if (entity instanceof LivingEntity living) {
                living.yBodyRot = b;
                living.yBodyRotO = b;
                living.yHeadRot = h;
                living.yHeadRotO = h;
            }
            entity.setXRot(p);
            entity.xRotO = p;
        }
    }

    private static final Map<ResourceLocation, LiveScene> LIVE = new HashMap<>();
    // Used for pockets with no received snapshot.
    private static final CompoundTag EMPTY_SNAPSHOT = new CompoundTag();
    static { EMPTY_SNAPSHOT.put("entities", new ListTag()); EMPTY_SNAPSHOT.put("mobs", new ListTag()); }

    private MiniEntities() {}

    /** Merges a live snapshot into its pocket's scene. */
    public static void receiveLive(MiniLivePayload payload) {
        long now = System.nanoTime();
        LiveScene scene = LIVE.computeIfAbsent(payload.pocketDim(), ignored -> new LiveScene());
        // A reset drops the pending animation of every mob.
        if (payload.resetAnimations()) {
            scene.mobs.values().forEach(m -> m.timeline.resetPending());
        }
        Set<UUID> seen = new HashSet<>();
        for (MiniLivePayload.Entry entry : payload.entries()) {
            // A mob returning after a stream gap has stale last-two samples;
            // treat it as newly entering so it never slides in from a stale spot.
            LiveMob mob = scene.mobs.get(entry.id());
            // A scene silent for over a second (1e9 ns) also counts as first, because its last-two
            // samples are stale.
            boolean first = mob == null || now - scene.receivedAt > 1_000_000_000L;
            if (first) {
                mob = new LiveMob();
                scene.mobs.put(entry.id(), mob);
            }
            mob.accept(entry, now, first);
            mob.tick = payload.tick();
            if (entry.living() != null) {
                mob.timeline.snapshot(payload.tick(), entry.living());
            }
            if (entry.entityId() >= 0) {
                scene.ids.put(entry.entityId(), entry.id());
            }
            seen.add(entry.id());
        }
        // Animation events, applied after the snapshots.
        for (MobAnimations.Event event : payload.events()) {
            UUID mobId = scene.ids.get(event.entityId());
            LiveMob mob = mobId == null ? null : scene.mobs.get(mobId);
            if (mob != null) {
                mob.timeline.event(event);
            }
        }
        // Absent mobs go at once unless departing; a departing one goes after
        // being held for more than 40 server ticks.
        scene.mobs.entrySet().removeIf(e -> !seen.contains(e.getKey())
                && (!e.getValue().departing()
                || e.getValue().heldSince >= 0
                        && payload.tick() - e.getValue().heldSince
                                > 40));
        for (Map.Entry<UUID, LiveMob> entry : scene.mobs.entrySet()) {
            if (!seen.contains(entry.getKey())) {
                entry.getValue().hold(now, payload.tick());
            }
        }
        // Dropping values through the view removes id mappings whose UUID left the scene, so later
        // events for them find nothing.
        scene.ids.values().retainAll(scene.mobs.keySet());
        scene.receivedAt = now;
    }

    /** The pocket's live scene, or null when live view is off or the stream went stale. */
    private static LiveScene live(ResourceLocation pocket, long now) {
        if (!Config.miniatureLiveView()) {
            return null;
        }
        LiveScene scene = LIVE.get(pocket);
        return scene == null || now - scene.receivedAt > 1_000_000_000L ? null : scene;
    }

    /** Registers the client-tick driver for miniature mob animation. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick());
    }

    /** Stores one pocket snapshot payload. */
    public static void receive(MiniEntitiesPayload payload) {
        CompoundTag scene = payload.entities();
        // Type 10 is the NBT compound element type. An all-empty snapshot removes the entry, so
        // render falls back to EMPTY_SNAPSHOT.
        if (scene.getList("entities", 10).isEmpty() && scene.getList("mobs", 10).isEmpty()) {
            RECEIVED.remove(payload.pocketDim());
        } else {
            RECEIVED.put(payload.pocketDim(), scene);
        }
    }

    /** Draws the entities of a Planarium tile's miniature. */
    public static void render(PlanariumTile tile, float partialTick, PoseStack poseStack,
                              MultiBufferSource buffers, int packedLight) {
        if (tile == null || tile.key == null || !Config.enabled()) {
            return;
        }
        // The cache checks compare the list object by identity. The shared EMPTY_SNAPSHOT lists
        // stay the same object every frame, so an empty pocket does not rebuild each frame.
        CompoundTag received = RECEIVED.getOrDefault(tile.key.location(), EMPTY_SNAPSHOT);

        PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(tile.key);
        if (data == null || data.fakeRenderingWorld == null) {
            return;
        }
        boolean fakeLighting = Config.realLighting() && data.fakeRenderingWorld instanceof LitRenderingWorld;
        boolean coloredLighting = fakeLighting && Config.coloredLight();

        Built built = decorations(data, received.getList("entities", 10), fakeLighting, coloredLighting);
        // Distance from the camera to the tile's rendered position.
        double distanceSquared = tile.getLevel() == null ? Double.POSITIVE_INFINITY : SubLevelCompat
                .worldPosition(tile.getLevel(), tile.getBlockPos().getCenter())
                .distanceToSqr(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
        // Mobs are built only within range; beyond it a tile draws decorations only and does not
        // update drawnAt or tilePos.
        Mobs mobs = Config.miniatureEntities() && distanceSquared <= RANGE_SQUARED
                ? mobs(tile.key.location(), data, received.getList("mobs", 10), fakeLighting, coloredLighting)
                : null;
        if (mobs != null) {
            // Within one tick, the nearest tile drawing this scene keeps the position.
            if (mobs.drawnAt != ticks || distanceSquared <= mobs.distanceSquared) {
                mobs.tilePos = tile.getBlockPos().immutable();
            }
            // The distance is the minimum over all tiles drawing this scene in the current tick,
            // reset on the first draw of each tick.
            mobs.distanceSquared = mobs.drawnAt == ticks
                    ? Math.min(mobs.distanceSquared, distanceSquared) : distanceSquared;
            mobs.drawnAt = ticks;
        }
        // Nothing to draw, so the pose and flame setup below are skipped.
        if (built.entities().isEmpty() && (mobs == null || mobs.mobs.isEmpty())) {
            return;
        }

        Quaternionf flameRotation = MobEffects.flameRotation(poseStack.last().pose(),
                Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        float pad = 0.0025F;
        float fill = 1F - 2F * pad;
        // 0.995 / 32 = 0.03109375, the same scale passed to MobShadows below. With this scale, 32
        // * scale equals fill, so lead is just pad (0.0025).
        float scale = fill / 32F;
        // Fit the 32-block pocket centred inside the padded cube.
        float lead = pad
                + (fill - 32F * scale) * 0.5F;

        poseStack.pushPose();
        poseStack.translate(lead, lead, lead);
        poseStack.scale(scale, scale, scale);
        // Applied after the scale, so 26 is in pocket blocks.
        poseStack.translate(0, 26, 0);
        try {
            for (Entity entity : built.entities()) {
                try {
                    // The light was computed when the decorations were built and can be null for
                    // an entity missing from the map.
                    Integer light = fakeLighting ? built.lights().get(entity) : Integer.valueOf(packedLight);
                    GiantEntities.render(entity, data.fakeRenderingWorld, partialTick,
                            GiantEntities.copyPose(poseStack.last()), buffers, light);
                } catch (Exception e) {
                    // One bad entity must not take out the other mobs.
                }
            }
            // Only scenes that tick() selected among the nearest MAX_MINIS draw their mobs.
            if (mobs != null && mobs.selected) {
                long now = System.nanoTime();
                LiveScene live = live(mobs.pocket, now);
                MobShadows.Frame shadows = MobShadows.frame(poseStack.last().pose(),
                        0.03109375F, fakeLighting);
                for (MiniMob mob : mobs.mobs.values()) {
                    try {
                        LiveMob state = live == null ? null : live.mobs.get(mob.id);
                        if (mob.gone) {
                            continue;
                        }
                        // An orphan copy with no live mirror left is not drawn.
                        if (state != null) {
                            if (state.timeline.ended()) {
                                continue;
                            }
                            // Positions are blended again at render time so motion stays smooth
                            // between client ticks.
                            state.apply(mob.entity, now);
                        } else if (mob.orphan) {
                            continue;
                        }
                        Integer light = fakeLighting ? mob.light : Integer.valueOf(packedLight);
                        PoseStack pose = GiantEntities.copyPose(poseStack.last());
                        GiantEntities.render(mob.entity, data.fakeRenderingWorld,
                                partialTick, pose, buffers, light, flameRotation);
                        MobShadows.render(shadows, mob.entity, data.fakeRenderingWorld, pose, buffers);
                    } catch (Exception e) {
                        // One bad entity must not take out the other mobs.
                    }
                }
            }
        } finally {
            poseStack.popPose();
        }
    }

    /** The static decorations, rebuilt only when the exhibition changes. */
    private static Built decorations(PlanariumRenderer.StructureRenderData data, ListTag list,
                                     boolean fakeLighting, boolean coloredLighting) {
        Built built = BUILT.get(data);
        // Identity checks on the list and the world: a new snapshot list, a new rendering world or
        // a lighting toggle forces a rebuild.
        if (built != null && built.source() == list && built.world() == data.fakeRenderingWorld
                && built.fakeLighting() == fakeLighting && built.coloredLighting() == coloredLighting) {
            return built;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("planariumview_entities", list);
        List<Entity> entities = GiantEntities.create(data.fakeRenderingWorld, tag, ORIGIN);
        Map<Entity, Integer> lights = new IdentityHashMap<>();
        if (fakeLighting) {
            ColorCompat.begin(data.fakeRenderingWorld);
            try {
                for (Entity entity : entities) {
                    lights.put(entity, GiantEntities.packedLight(data.fakeRenderingWorld, entity, 0F));
                }
            } finally {
                ColorCompat.end();
            }
        }
        built = new Built(list, data.fakeRenderingWorld, fakeLighting, coloredLighting, entities, lights);
        BUILT.put(data, built);
        return built;
    }

    /** The animated mobs, rebuilt or re-synced only when the snapshot list or settings change. */
    private static Mobs mobs(ResourceLocation pocket, PlanariumRenderer.StructureRenderData data, ListTag list,
                             boolean fakeLighting, boolean coloredLighting) {
        Mobs mobs = MOBS.get(data);
        int mobLimit = Config.miniatureMobLimit();
        boolean vehicles = Config.miniatureVehicles();
        // Any change of list identity, world, lighting, mob limit or vehicle setting triggers a
        // resync; otherwise the cached copies are returned untouched.
        if (mobs != null && mobs.source == list && mobs.world == data.fakeRenderingWorld
                && mobs.fakeLighting == fakeLighting && mobs.coloredLighting == coloredLighting
                && mobs.mobLimit == mobLimit && mobs.vehicles == vehicles) {
            return mobs;
        }
        // Copies are tied to their world, so a new world starts an empty Mobs and nothing is
        // reused from the old one.
        if (mobs == null || mobs.world != data.fakeRenderingWorld) {
            mobs = new Mobs(pocket, data.fakeRenderingWorld);
        }

        // Matched copies are removed from previous as they are reused, so whatever remains
        // afterwards is missing from the new snapshot.
        Map<UUID, MiniMob> previous = new HashMap<>(mobs.mobs);
        Map<UUID, MiniMob> next = new LinkedHashMap<>();
        // Resync reuses copies that still match the refreshed tag in place.
        for (CompoundTag source : selectedTags(list, mobLimit, vehicles)) {
            CompoundTag tag = GiantEntities.shifted(source, ORIGIN);
            // A tag without a UUID gets a random id, so it never matches a previous copy and is
            // recreated on every resync.
            UUID id = tag.hasUUID("UUID") ? tag.getUUID("UUID") : UUID.randomUUID();
            MiniMob mob = reuse(previous.remove(id), tag);
            if (mob == null) {
                mob = create(mobs.world, tag, id);
            }
            if (mob != null) {
                mob.mount = tag.hasUUID("planariumview_mount") ? tag.getUUID("planariumview_mount") : null;
                next.put(id, mob);
            }
        }
        // Copies missing from the new snapshot stay as orphans while their
        // live mirror still plays an unfinished timeline.
        LiveScene live = live(pocket, System.nanoTime());
        if (live != null) {
            for (MiniMob mob : previous.values()) {
                LiveMob state = live.mobs.get(mob.id);
                // Only a mirror with an unfinished timeline keeps an old copy. Each copy kept here
                // is marked orphan until a later snapshot reloads it.
                if (state != null && !state.timeline.ended()) {
                    mob.orphan = true;
                    next.put(mob.id, mob);
                }
            }
        }
        // Links are rebuilt after orphans are added, so riders can stay mounted on kept orphans.
        linkMounts(next);

        if (fakeLighting) {
            ColorCompat.begin(data.fakeRenderingWorld);
            try {
                for (MiniMob mob : next.values()) {
                    mob.light = GiantEntities.packedLight(data.fakeRenderingWorld, mob.entity, 0F);
                }
            } finally {
                ColorCompat.end();
            }
        }
        // Swapped under the same lock the tick uses to remove orphans.
        synchronized (MOBS) {
            mobs.mobs.clear();
            mobs.mobs.putAll(next);
        }
        mobs.source = list;
        mobs.fakeLighting = fakeLighting;
        mobs.coloredLighting = coloredLighting;
        mobs.mobLimit = mobLimit;
        mobs.vehicles = vehicles;
        MOBS.put(data, mobs);
        return mobs;
    }

    /**
     * Keeps an existing copy when it already holds this UUID and entity type:
     * reloading the fresh tag realigns it with the refreshed snapshot.
     */
    private static MiniMob reuse(MiniMob mob, CompoundTag tag) {
        // A copy is reused only when its registry key equals the tag's "id" string; a changed type
        // gets a fresh entity.
        if (mob == null || !EntityType.getKey(mob.entity.getType()).toString().equals(tag.getString("id"))) {
            return null;
        }
        try {
            // The head's offset from the body, clamped to ±50 degrees (the glance range in
            // tick()), is kept across load so the head does not snap straight.
            float headOffset = mob.entity instanceof LivingEntity living ? net.minecraft.util.Mth.clamp(
                            net.minecraft.util.Mth.wrapDegrees(living.yHeadRot - living.yBodyRot), -50f, 50f) : 0f;
            mob.entity.load(tag);
            faceSaved(mob.entity);
            // new data: both change-gated caches re-apply on the next tick
            mob.appliedData = -1;
            mob.appliedEquipment = -1;
            // a returning snapshot vouches for the copy again
            mob.orphan = false;
            if (mob.entity instanceof LivingEntity living) {
                living.yHeadRot = living.yBodyRot + headOffset;
                living.yHeadRotO = living.yHeadRot;
            }
            return mob;
        } catch (Exception e) {
            return null;
        }
    }

    private static MiniMob create(Level world, CompoundTag tag, UUID id) {
        try {
            Entity entity = EntityType.create(tag, world).orElse(null);
            // Types that MiniEntityTypes rejects produce no copy; any exception also yields null.
            if (entity == null || !MiniEntityTypes.supported(entity)) {
                return null;
            }
            faceSaved(entity);
            return new MiniMob(id, entity);
        } catch (Exception e) {
            return null;
        }
    }

    /** Aligns the previous rotations and positions with the saved ones. */
    private static void faceSaved(Entity entity) {
        if (entity instanceof LivingEntity living) {
            GiantEntities.faceSaved(living);
        }
        entity.yRotO = entity.getYRot();
        entity.xRotO = entity.getXRot();
        entity.xo = entity.xOld = entity.getX();
        entity.yo = entity.yOld = entity.getY();
        entity.zo = entity.zOld = entity.getZ();
    }

    // Vehicles have their own cap.
    private static final int MAX_VEHICLES = 64;

    /**
     * Filters a snapshot's tags by the configured limits: vehicles and
     * ordinary mobs are counted against separate caps, so neither population
     * can starve the other.
     */
    private static List<CompoundTag> selectedTags(ListTag list, int mobLimit, boolean vehicles) {
        List<CompoundTag> selected = new ArrayList<>();
        int mobs = 0;
        int vehicleCount = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            if (MiniEntityTypes.vehicle(tag)) {
                // Vehicles count against MAX_VEHICLES and ordinary mobs against mobLimit. A
                // mobLimit of zero or less admits no ordinary mobs; with vehicles off, no vehicle
                // is kept.
                if (!vehicles || vehicleCount >= MAX_VEHICLES) {
                    continue;
                }
                vehicleCount++;
            } else {
                if (mobs >= mobLimit) {
                    continue;
                }
                mobs++;
            }
            selected.add(tag);
        }
        return selected;
    }

    /** Mirrors the snapshot riding links by UUID, repointing the animated copies. */
    private static void linkMounts(Map<UUID, MiniMob> copies) {
        Map<Entity, List<Entity>> passengers = new IdentityHashMap<>();
        for (MiniMob copy : copies.values()) {
            SceneryEntityAccessor access = (SceneryEntityAccessor) copy.entity;
            // Every link is cleared first, so riding links from an earlier snapshot cannot survive
            // into this one.
            access.planariumview$setVehicle(null);
            access.planariumview$setPassengers(ImmutableList.of());
        }
        for (MiniMob copy : copies.values()) {
            MiniMob mount = copies.get(copy.mount);
            // A self-link must not make an entity ride itself.
            if (mount == null || mount == copy) {
                continue;
            }
            ((SceneryEntityAccessor) copy.entity).planariumview$setVehicle(mount.entity);
            passengers.computeIfAbsent(mount.entity, e -> new ArrayList<>()).add(copy.entity);
        }
        passengers.forEach((vehicle, riders) -> ((SceneryEntityAccessor) vehicle)
                .planariumview$setPassengers(ImmutableList.copyOf(riders)));
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        ticks++;
        // Expired streams free their entry.
        LIVE.values().removeIf(s -> System.nanoTime() - s.receivedAt > 1_000_000_000L);
        updateWatch(mc);
        if (!Config.miniatureEntities()) {
            return;
        }

        List<Mobs> recent = new ArrayList<>();
        synchronized (MOBS) {
            for (Mobs mobs : MOBS.values()) {
                mobs.selected = false;
                if (ticks - mobs.drawnAt <= ANIMATED_TICKS && !mobs.mobs.isEmpty()) {
                    recent.add(mobs);
                }
            }
        }
        // Nearest first: only the closest miniatures are animated.
        recent.sort(Comparator.comparingDouble(m -> m.distanceSquared));
        long now = System.nanoTime();
        // At most MAX_MINIS (4) scenes drawn within the last 20 ticks are animated, nearest first;
        // all others were unselected above.
        for (int i = 0; i < Math.min(MAX_MINIS, recent.size()); i++) {
            Mobs mobs = recent.get(i);
            mobs.selected = true;
            LiveScene live = live(mobs.pocket, now);
            // Iterates over a copy because orphans are removed from mobs.mobs inside the loop.
            List<MiniMob> animated = new ArrayList<>(mobs.mobs.values());
            for (MiniMob mob : animated) {
                try {
                    LiveMob state = live == null ? null : live.mobs.get(mob.id);
                    // An orphan leaves once its live mirror is gone or its timeline has ended.
                    if (mob.orphan && (state == null || state.timeline.ended())) {
                        synchronized (MOBS) {
                            mobs.mobs.remove(mob.id);
                        }
                        continue;
                    }
                    if (state != null) {
                        mob.tickLive(state, mobs.tilePos, now);
                    } else {
                        mob.tick();
                    }
                } catch (Exception e) {
                    // One bad entity must not take out the other mobs.
                }
            }
            // Light is recomputed only every 10 ticks, and only while a live stream moves the
            // copies.
            if (live != null && mobs.fakeLighting && ticks % 10L == 0L) {
                ColorCompat.begin(mobs.world);
                try {
                    for (MiniMob mob : animated) {
                        mob.light = GiantEntities.packedLight(mobs.world, mob.entity, 0F);
                    }
                } finally {
                    ColorCompat.end();
                }
            }
        }
    }

    // Live-view watch state, used on the client tick.
    private static BlockPos watching;
    private static Level watchingWorld;
    private static int watchingLimit = -1;
    private static boolean watchingVehicles;
    private static long watchSentAt = Long.MIN_VALUE / 2;
    // An unchanged request is resent this often.
    private static final int WATCH_REFRESH_TICKS = 40;

    /**
     * Tells the server which miniature to stream live: the nearest one drawn
     * within range, or none. Sent on change and refreshed periodically while
     * a miniature is watched; only when the server has the watch channel.
     */
    private static void updateWatch(Minecraft mc) {
        // A new level instance invalidates the watched target.
        if (watchingWorld != mc.level) {
            watchingWorld = mc.level;
            watching = null;
            // Forget when scenes were drawn, so stale tile positions are not picked.
            synchronized (MOBS) {
                // Long.MIN_VALUE / 2 keeps ticks - drawnAt far above any window without
                // overflowing, as the initial drawnAt and watchSentAt do.
                MOBS.values().forEach(m -> m.drawnAt = Long.MIN_VALUE / 2);
            }
        }
        BlockPos wanted = null;
        // The nearest scene drawn in the last two ticks within range.
        if (Config.miniatureLiveView()) {
            double best = Double.POSITIVE_INFINITY;
            synchronized (MOBS) {
                for (Mobs mobs : MOBS.values()) {
                    if (ticks - mobs.drawnAt <= 2L && mobs.tilePos != null
                            && mobs.distanceSquared <= RANGE_SQUARED && mobs.distanceSquared < best) {
                        best = mobs.distanceSquared;
                        // Only scenes drawn within the last two ticks and inside the range
                        // compete; the smallest distance wins.
                        wanted = mobs.tilePos;
                    }
                }
            }
        }

        boolean changed = wanted == null ? watching != null : !wanted.equals(watching);
        // Re-send when the mob or vehicle caps change while a miniature is watched.
        int mobLimit = Config.miniatureMobLimit();
        boolean vehicles = Config.miniatureVehicles();
        // A change of mob limit or vehicle setting counts as a change only while a miniature is
        // wanted.
        changed |= wanted != null && (watchingLimit != mobLimit || watchingVehicles != vehicles);
        // Nothing is sent when nothing changed and either no miniature is wanted or the last send
        // was under 40 ticks ago.
        if (!changed && (wanted == null || ticks - watchSentAt < WATCH_REFRESH_TICKS)) {
            return;
        }
        ClientPacketListener connection = mc.getConnection();
        // The watch state is updated only after a send, so without a connection or the channel the
        // request is retried on later ticks.
        if (connection != null && connection.hasChannel(MiniWatchPayload.TYPE)) {
            // wanted == null is sent too, so the server stops streaming.
            PacketDistributor.sendToServer(new MiniWatchPayload(
                    wanted != null, wanted != null ? wanted : BlockPos.ZERO, mobLimit, vehicles));
            watching = wanted;
            watchingLimit = mobLimit;
            watchingVehicles = vehicles;
            watchSentAt = ticks;
        }
    }

    /** Drops all cached state. */
    public static void clear() {
        RECEIVED.clear();
        BUILT.clear();
        MOBS.clear();
        LIVE.clear();
        watching = null;
        watchingWorld = null;
        watchingLimit = -1;
        watchingVehicles = false;
        watchSentAt = Long.MIN_VALUE / 2;
        // ticks restarts at zero; the cached scenes were cleared above, so no drawnAt taken from
        // the old count is left.
        ticks = 0;
    }
}
