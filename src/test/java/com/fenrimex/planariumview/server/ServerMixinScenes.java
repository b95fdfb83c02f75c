/*
 * Holds the scenes that need the mod's mixins applied to game classes, each a public static method
 * taking a temp directory so ServerMixinsTest can call it by name through reflection. Each scene
 * builds a PocketWorld, places mobs in the overworld near the Planarium, logs the player in, sets
 * the view preferences and ticks. It then checks the OutsideMobsPayload stream or a stroll goal's
 * answer. The world is closed in a finally block, so a failed assertion still stops the server.
 */
package com.fenrimex.planariumview.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.core.network.entities.MobAnimations;
import com.fenrimex.planariumview.core.network.entities.OutsideMobsPayload;
import com.fenrimex.planariumview.core.network.entities.ViewPrefsPayload;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.Level;

/** Loaded through the mixin host by ServerMixinsTest: each scene runs a PocketWorld whose game classes carry the mod's mixins. */
public final class ServerMixinScenes {
    /**
     * No instances; only the static scenes are called.
     */
    private ServerMixinScenes() {
    }

    /** A mob idle for 200 ticks, which a stroll goal gives up on. */
    static final class Idle extends PathfinderMob {
        Idle(EntityType<Idle> type, Level level) {
            super(type, level);
            // Starting at 200 idle ticks, the stroll goal refuses at once; the strolling scene
            // checks that being watched lets it run anyway.
            noActionTime = 200;
        }
    }

    static <T extends Entity> T add(ServerLevel level, T entity, double x, double y, double z) {
        // The position is set before the entity is added, so it enters the level where the scene
        // wants it.
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    static Sheep sheep(ServerLevel level, BlockPos at) {
        // Centred on the block: x and z get 0.5, while y stays on the block's floor.
        return add(level, PocketWorld.SHEEP.create(level), at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
    }

    static OutsideMobsPayload lastMobs(PocketWorld world) {
        // getLast throws when no mob payload has been sent yet, so every caller ticks first.
        return world.sent(OutsideMobsPayload.class).getLast();
    }

    public static void outsideMobs(Path dir) throws IOException {
        PocketWorld world = new PocketWorld(dir);
        try {
            // near is at offset (2, -1) from the Planarium and far at (4, 4), so with a limit of
            // one near is picked first.
            Sheep near = sheep(world.overworld, PocketWorld.PLANARIUM.offset(2, 0, -1));
            Sheep far = sheep(world.overworld, PocketWorld.PLANARIUM.offset(4, 0, 4));
            // Standing still, so the position read back is the one the stream sent.
            near.setNoAi(true);
            world.login();
            // The first value, 1, is the mob limit this scene tests.
            ServerView.setViewPrefs(world.player, new ViewPrefsPayload(1, false, 0));
            world.tick(2);
            // Within the limit of one, the nearest, whole, with its synched data.
            OutsideMobsPayload first = lastMobs(world);
            assertTrue(first.full());
            assertEquals(1, first.entries().size());
            OutsideMobsPayload.Entry entry = first.entries().get(0);
            assertEquals(near.getId(), entry.id());
            assertEquals("minecraft:sheep", entry.create().getString("id"));
            // The entry's x is the mob's offset from the payload's origin, compared as a float.
            assertEquals((float) (near.getX() - first.origin().getX()), entry.x());
            assertTrue(entry.data().length > 0);

            // Gone, it is reported removed and the next one takes its place.
            near.remove(Entity.RemovalReason.KILLED);
            world.tick(2);
            // The removed list holds exactly the killed sheep's id, and far, now the nearest left,
            // fills the single slot.
            assertArrayEquals(new int[] {near.getId()}, lastMobs(world).removed());
            assertEquals(far.getId(), lastMobs(world).entries().get(0).id());
        } finally {
            world.close();
        }
    }

    public static void animationEvents(Path dir) throws IOException {
        PocketWorld world = new PocketWorld(dir);
        try {
            Sheep shown = sheep(world.overworld, PocketWorld.PLANARIUM.offset(2, 0, -1));
            // unseen stands 60 blocks east, so with a limit of 8 only shown is in the stream, and
            // unseen's damage broadcast must add no event.
            Sheep unseen = sheep(world.overworld, PocketWorld.PLANARIUM.offset(60, 0, 0));
            world.login();
            ServerView.setViewPrefs(world.player, new ViewPrefsPayload(8, false, 0));
            world.tick(2);
            // The game broadcasts a hurt mob to those who track it; the copy shown in the pocket flashes too.
            world.overworld.getChunkSource().broadcast(shown, new ClientboundDamageEventPacket(shown));
            world.overworld.getChunkSource().broadcast(unseen, new ClientboundDamageEventPacket(unseen));
            world.tick(2);
            List<MobAnimations.Event> events = lastMobs(world).events();
            assertEquals(1, events.size());
            assertEquals(shown.getId(), events.get(0).entityId());
            assertEquals(MobAnimations.Kind.HURT, events.get(0).kind());
        } finally {
            world.close();
        }
    }

    public static void strolling(Path dir) throws IOException {
        PocketWorld world = new PocketWorld(dir);
        try {
            // A type built on the spot for Idle and not registered anywhere.
            EntityType<Idle> type = new EntityType<>(Idle::new, 0.6F, 1.8F, false);
            BlockPos at = PocketWorld.PLANARIUM.offset(1, 0, 2);
            // The goal is checked directly through canUse, not through the mob's goal selector.
            RandomStrollGoal stroll = new RandomStrollGoal(add(world.overworld, type.create(world.overworld),
                    at.getX() + 0.5, at.getY(), at.getZ() + 0.5));
            // No one watches yet, so the 200 idle ticks make the goal refuse.
            assertFalse(stroll.canUse());
            world.login();
            ServerView.setViewPrefs(world.player, new ViewPrefsPayload(8, false, 0));
            world.tick(2);
            assertTrue(stroll.canUse());
            // Once nobody watches it, it goes idle again after two seconds.
            ServerView.setViewPrefs(world.player, new ViewPrefsPayload(0, false, 0));
            // 42 ticks cover the two seconds, 40 ticks, with two to spare.
            world.tick(42);
            assertFalse(stroll.canUse());
        } finally {
            world.close();
        }
    }
}
