/*
 * Checks how entities appear in the scenery. A decoration stored with the captured blocks, and mob
 * copies streamed from the server, are drawn at scenery positions in the scenery's block light.
 * The copies report the water and paddle state the server sent, not what the pocket holds. drawn
 * swaps in a renderer for each entity type that records a probe's text and the light it was given,
 * so assertions compare strings. stream feeds OutsideMobs one packet per tick, paced at 50 ms,
 * until copies are ready. Both scenes start from GiantParticlesTest.pocket, whose uniform light
 * gives block light 9.
 */
package com.fenrimex.planariumview.client.scenery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenrimex.planariumview.client.ClientWorld;
import com.fenrimex.planariumview.client.scenery.entities.GiantEntities;
import com.fenrimex.planariumview.client.scenery.entities.OutsideMobs;
import com.fenrimex.planariumview.core.network.entities.MobEnvironment;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entities drawn in the scenery, as the game draws them, its mixins applied. */
class SceneryEntitiesTest {
    @TempDir
    Path dir;

    @Test
    void aCapturedArmorStandIsDrawnInTheSceneryInItsLight() throws Exception {
        ClientWorld.withMixins(Decoration.class, dir);
    }

    @Test
    void copiesAnswerWaterAndPaddlesAsTheirOriginalsDid() throws Exception {
        ClientWorld.withMixins(Copies.class, dir);
    }

    /**
     * Registered once, during static initialisation, under vanilla names with the given sizes;
     * drawn and entry use these registered instances.
     */
    static final EntityType<ArmorStand> STAND = type("armor_stand", new EntityType<>(ArmorStand::new, 0.5F, 1.975F, true));
    static final EntityType<Sheep> SHEEP = type("sheep", new EntityType<>(Sheep::new, 0.9F, 1.3F, true));
    static final EntityType<Boat> BOAT = type("boat", new EntityType<>(Boat::new, 1.375F, 0.5625F, true));

    static <T extends Entity> EntityType<T> type(String name, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    /** What the renderer of the type was asked to draw: the probe's reading of each entity, with the light. */
    static <T extends Entity> List<String> drawn(ClientWorld client, EntityType<T> type, Function<T, String> probe) {
        List<String> drawn = new ArrayList<>();
        // Replaces the dispatcher's renderer for the type, so the recording renderer is what draws
        // these entities.
        client.mc.getEntityRenderDispatcher().register(type, new EntityRenderer<T>() {
            @Override
            public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
                // Keeps only the block part of the packed light.
                drawn.add(probe.apply(entity) + " block light " + LightTexture.block(light));
            }
        });
        return drawn;
    }

    static String at(Entity entity) {
        // A plain string of coordinates, matched exactly by the assertions.
        return entity.getX() + " " + entity.getY() + " " + entity.getZ();
    }

    /** A mob stream as the server sends it, until the copies are warmed up and ready to draw: one packet a tick, each
     *  client tick 50 ms after the last, as the game's timer paces them (a loaded machine's late tick restarts the
     *  warm-up, so the stream goes on, 200 ticks at most). */
    static void stream(OutsideMobsPayload.Entry... entries) {
        // Clears copies and counters left over from any earlier stream.
        OutsideMobs.logout();
        // Deadline of the next tick in nanoseconds; it starts at now, so the first packet goes out
        // at once.
        long next = System.nanoTime();
        // Sends at least 30 packets (ticks 100 to 129), then keeps going while prepare still
        // returns nothing, up to tick 299, so 200 packets at most.
        for (int tick = 100; tick < 130 || tick < 300 && OutsideMobs.prepare(0.0F, GiantParticlesTest.ORIGIN).isEmpty();
             tick++) {
            // Each packet carries the client's current resync counter and the stream's tick
            // number.
            OutsideMobs.receive(new OutsideMobsPayload(ClientWorld.POCKET, OutsideMobs.resyncCounter(),
                    GiantParticlesTest.ORIGIN, tick, true, List.of(entries), new int[0]));
            try {
                // Sleeps until the deadline; the max with 0 stops a late tick from passing a
                // negative time, which Thread.sleep rejects.
                Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
            } catch (InterruptedException e) {
                // accept cannot throw checked exceptions, so the interrupt is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            // A late tick moves the deadline base to now, so the next tick still comes 50 ms later
            // instead of rushing to catch up.
            next = Math.max(next, System.nanoTime()) + 50_000_000L;
            // One OutsideMobs tick after each packet.
            OutsideMobs.tick();
        }
    }

    static OutsideMobsPayload.Entry entry(int id, EntityType<?> type, OutsideMobsPayload.VehicleState visual,
                                          MobEnvironment environment) {
        // The creation tag names only the type; the copy gets no other saved data.
        CompoundTag create = new CompoundTag();
        create.putString("id", EntityType.getKey(type).toString());
        // Every entry uses the same fixed numbers; only the id, type, vehicle state and
        // environment differ.
        return new OutsideMobsPayload.Entry(id, 2.5F, 1.0F, 1.5F, 90.0F, 0.0F, 90.0F, 90.0F, -1, 0, visual, create,
                new byte[0], new byte[0], null, environment);
    }

    public static final class Decoration implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            CompoundTag stand = new CompoundTag();
            stand.putString("id", "minecraft:armor_stand");
            ListTag pos = new ListTag();
            // World position (102.5, 61.0, -38.5) is ORIGIN plus (2.5, 1.0, 1.5), the scenery spot
            // the assertion expects.
            for (double d : new double[] {102.5, 61.0, -38.5}) pos.add(DoubleTag.valueOf(d));
            stand.put("Pos", pos);
            ListTag rotation = new ListTag();
            rotation.add(FloatTag.valueOf(90.0F));
            rotation.add(FloatTag.valueOf(0.0F));
            stand.put("Rotation", rotation);
            CompoundTag captured = new CompoundTag();
            ListTag decorations = new ListTag();
            decorations.add(stand);
            // Stored under GiantEntities.KEY, the list reaches the client inside the template tag,
            // because pocket saves the template into this tag.
            captured.put(GiantEntities.KEY, decorations);
            ClientWorld client = GiantParticlesTest.pocket(dir, Blocks.STONE, captured);
            List<String> drawn = drawn(client, STAND, copy -> at(copy) + " facing " + copy.getYRot());
            // The entities are drawn at this stage, and the recording renderer notes each one.
            client.stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES);

            // At its place in the capture, as it faced, in the scenery's block light.
            assertEquals(List.of("2.5 1.0 1.5 facing 90.0 block light 9"), drawn);
        }
    }

    public static final class Copies implements Consumer<Path> {
        @Override
        public void accept(Path dir) {
            ClientWorld client = GiantParticlesTest.pocket(dir, Blocks.STONE);
            List<String> sheep = drawn(client, SHEEP, copy -> "in water " + copy.isInWaterOrBubble());
            List<String> boats = drawn(client, BOAT, copy -> "paddles " + copy.getRowingTime(0, 0.0F) + " "
                    + copy.getRowingTime(1, 0.0F) + " under water " + copy.isUnderWater());
            // The sheep's environment is what reports it in water; the boat carries paddle times
            // 0.25 and 0.75 with under-water set, and has no environment.
            stream(entry(7, SHEEP, null, new MobEnvironment(true, true, true, false, 0.0F, 0.0F, 0.0F, null)),
                    entry(8, BOAT, new OutsideMobsPayload.VehicleState(0.25F, 0.75F, 0, true, -1), null));
            client.stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES);

            // Nothing in the pocket is water: the copies answer from what the server saw.
            assertEquals(List.of("in water true block light 9"), sheep);
            assertEquals(List.of("paddles 0.25 0.75 under water true block light 9"), boats);
        }
    }
}
