/*
 * Tests ServerView, its neighbour and flight streams against a fresh PocketWorld built before and
 * closed after each test, reading back what reached the player's connection. The tests cover the
 * scenery capture and its deltas, the sky, lightning, world sounds, explosions, records, the
 * pocket's own mobs, neighbouring Planariums, a moving Planarium and the debug log. They also
 * check cleanup on logout and on server stop. Blocks are changed through change, which calls the
 * same hook as the chunk mixin, and templates are read with blockAt. Sent payloads accumulate over
 * a test, so each count covers everything sent so far.
 */
package com.fenrimex.planariumview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.core.network.FlightPayload;
import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.fenrimex.planariumview.core.network.OutsideRecordPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.fenrimex.planariumview.core.network.entities.MiniEntitiesPayload;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.mojang.authlib.GameProfile;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerViewTest {
    @TempDir
    Path dir;
    PocketWorld world;

    /**
     * A new world for each test in its own temp directory; stop closes it even when the test
     * fails.
     */
    @BeforeEach
    void build() throws Exception {
        world = new PocketWorld(dir);
    }

    @AfterEach
    void stop() {
        world.close();
    }

    /** The palette name of the block at a template position, air when the template leaves it out. */
    static String blockAt(CompoundTag template, int x, int y, int z) {
        ListTag palette = template.getList("palette", Tag.TAG_COMPOUND);
        // A linear scan of the blocks list, in which the first entry whose pos matches gives the
        // answer.
        for (Tag entry : template.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            if (pos.getInt(0) == x && pos.getInt(1) == y && pos.getInt(2) == z) {
                // state is an index into the palette, and that palette entry's Name is the block
                // id.
                return palette.getCompound(block.getInt("state")).getString("Name");
            }
        }
        return "minecraft:air";
    }

    /** Sets the block and calls the hook the chunk mixin calls on every change. */
    void change(BlockPos pos, BlockState next) {
        // Read before setBlock, since afterwards the level already holds next and the hook needs
        // both states.
        BlockState previous = world.overworld.getBlockState(pos);
        world.overworld.setBlock(pos, next, 3);
        ServerView.markSceneryDirty(world.overworld, pos, previous, next);
    }

    /** Another Planarium at this offset from the first, keyed to a new pocket holding a stone block. */
    ServerLevel neighbour(BlockPos offset) {
        // A second pocket key, planarium_2, whose level reuses the first pocket's dimension type
        // holder.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("ars_nouveau", "planarium_2"));
        ServerLevel pocket = new ServerLevel(world.server, key, world.pocket.dimensionTypeRegistration());
        world.server.forgeGetWorldMap().put(key, pocket);
        // The stone at (5, 1, 5) gives this pocket something to send; the neighbour test checks
        // that its block data is not empty.
        pocket.setBlock(new BlockPos(5, 1, 5), PocketWorld.STONE.defaultBlockState(), 3);
        // With offset (-3, 0, 0) the second Planarium sits at (5, 64, 8).
        BlockPos at = PocketWorld.PLANARIUM.offset(offset);
        world.overworld.setBlock(at, PocketWorld.PLANARIUM_BLOCK.defaultBlockState(), 3);
        PlanariumTile tile = new PlanariumTile(at, PocketWorld.PLANARIUM_BLOCK.defaultBlockState());
        tile.key = key;
        world.overworld.setBlockEntity(tile);
        return pocket;
    }

    @Test
    void aPlayerInThePocketGetsTheSceneryAroundItsPlanarium() {
        // Login alone sends the first capture, with no tick needed.
        world.login();
        List<OutsideViewPayload> views = world.sent(OutsideViewPayload.class);
        assertEquals(1, views.size());
        OutsideViewPayload view = views.get(0);
        int r = PocketWorld.RADIUS;
        assertTrue(view.active());
        assertEquals(PocketWorld.POCKET.location(), view.pocketDim());
        // The origin is (4, 60, 4), so template positions are world positions minus it:
        // cobblestone (10, 64, 9) becomes (6, 4, 5), the stone below (8, 63, 8) becomes (4, 3, 4),
        // and the air above (8, 65, 8) becomes (4, 5, 4).
        assertEquals(PocketWorld.PLANARIUM.offset(-r, -r, -r), view.origin());
        assertEquals("minecraft:cobblestone", blockAt(view.template(), r + 2, r, r + 1));
        assertEquals("minecraft:stone", blockAt(view.template(), r, r - 1, r));
        assertEquals("minecraft:air", blockAt(view.template(), r, r + 1, r));
    }

    @Test
    void aChangeInTheCubeGoesOutAsADeltaOthersAskForAFullCapture() {
        world.login();
        // The first capture schedules a follow-up one for the light 100 ticks later.
        world.tick(100);
        // beside is the cobblestone's spot, so turning it to stone changes one block inside the
        // cube.
        BlockPos beside = PocketWorld.PLANARIUM.offset(2, 0, 1);
        change(beside, PocketWorld.STONE.defaultBlockState());
        // 100 ticks are the 5 seconds of blockUpdateSeconds that PocketWorld configures.
        world.tick(100);
        List<OutsideViewDeltaPayload> deltas = world.sent(OutsideViewDeltaPayload.class);
        assertEquals(1, deltas.size());
        ListTag blocks = deltas.get(0).changes().getList("blocks", Tag.TAG_COMPOUND);
        assertEquals(1, blocks.size());
        assertEquals("minecraft:stone", blocks.getCompound(0).getCompound("state").getString("Name"));
        // The delta did not cost a full capture: there is still only the one from login.
        assertEquals(1, world.sent(OutsideViewPayload.class).size());

        // Just outside the captured cube, then a light source inside it: each time a full capture.
        change(PocketWorld.PLANARIUM.offset(PocketWorld.RADIUS + 1, 0, 0), PocketWorld.COBBLESTONE.defaultBlockState());
        // The change at x = 13 lies one past the cube's edge at x = 12, so a second full capture
        // goes out instead of a delta.
        world.tick(100);
        assertEquals(2, world.sent(OutsideViewPayload.class).size());
        // The torch at (7, 64, 8) is inside the cube but emits light, so a third full capture
        // follows, in which it sits at template (3, 4, 4).
        change(PocketWorld.PLANARIUM.offset(-1, 0, 0), PocketWorld.TORCH.defaultBlockState());
        world.tick(100);
        List<OutsideViewPayload> views = world.sent(OutsideViewPayload.class);
        assertEquals(3, views.size());
        assertEquals("minecraft:torch", blockAt(views.get(2).template(), PocketWorld.RADIUS - 1, PocketWorld.RADIUS,
                PocketWorld.RADIUS));
        // Neither of the last two changes added a delta.
        assertEquals(1, world.sent(OutsideViewDeltaPayload.class).size());
    }

    @Test
    void theSkyCarriesTheSourceTimeAndWeather() {
        world.overworld.setDayTime(6000);
        world.overworld.setRainLevel(1.0F);
        world.overworld.setThunderLevel(0.5F);
        // With RULE_DAYLIGHT false, the payload's daylightCycle must be false.
        world.overworld.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, world.server);
        world.login();
        // Sent at login, so the first sky payload already carries these values.
        SkyPayload sky = world.sent(SkyPayload.class).get(0);
        assertEquals(PocketWorld.POCKET.location(), sky.pocketDim());
        assertEquals(6000, sky.dayTime());
        assertFalse(sky.daylightCycle());
        assertEquals(1.0F, sky.rain());
        assertEquals(0.5F, sky.thunder());
    }

    @Test
    void lightningNearTheSourceIsReported() {
        world.login();
        BlockPos p = PocketWorld.PLANARIUM;
        // The near bolt strikes 100.5 blocks east and the far one 600; only the near one gets a
        // payload, sent as the bolt is added and before any tick.
        LightningBolt near = EntityType.LIGHTNING_BOLT.create(world.overworld);
        near.setPos(p.getX() + 100.5, p.getY(), p.getZ());
        world.overworld.addFreshEntity(near);
        LightningBolt far = EntityType.LIGHTNING_BOLT.create(world.overworld);
        far.setPos(p.getX() + 600, p.getY(), p.getZ());
        world.overworld.addFreshEntity(far);
        List<LightningPayload> bolts = world.sent(LightningPayload.class);
        assertEquals(1, bolts.size());
        // dx and dz are offsets from the Planarium: 108.5 - 8 = 100.5 and 8 - 8 = 0.
        assertEquals(100.5, bolts.get(0).dx());
        assertEquals(0.0, bolts.get(0).dz());
        // The payload carries the bolt's own seed.
        assertEquals(near.seed, bolts.get(0).seed());
    }

    @Test
    void worldSoundsReachThePocketUnlessAPlayerMadeThemOrTheirCategoryIsOff() {
        world.login();
        // At (11, 64, 8), three blocks east of the Planarium, hence dx 3.0.
        Vec3 at = Vec3.atLowerCornerOf(PocketWorld.PLANARIUM.offset(3, 0, 0));
        var anvil = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.ANVIL_LAND);
        // Each run posts the same BLOCKS-category sound at that spot with no entity attached.
        Runnable play = () -> NeoForge.EVENT_BUS.post(
                new PlayLevelSoundEvent.AtPosition(world.overworld, at, anvil, SoundSource.BLOCKS, 1.0F, 1.0F));
        play.run();
        List<OutsideSoundPayload> sounds = world.sent(OutsideSoundPayload.class);
        assertEquals(1, sounds.size());
        assertEquals(SoundEvents.ANVIL_LAND.getLocation(), sounds.get(0).soundId());
        assertEquals(3.0, sounds.get(0).dx());

        ServerPlayer other = new ServerPlayer(world.server, world.overworld, new GameProfile(UUID.randomUUID(), "Other"));
        other.setPos(at.x, at.y, at.z);
        // A sound tied to another player standing at the spot must not reach the pocket.
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(other, anvil, SoundSource.BLOCKS, 1.0F, 1.0F));
        // The same positional sound, run while marked as player-caused, must also stay out.
        PlayerSoundCause.play(true, play);
        // With the third flag false, the BLOCKS sound is dropped.
        ServerView.setSoundPrefs(world.player, new SoundPrefsPayload(true, true, false, true));
        play.run();
        // Still only the first sound: none of the three later attempts was sent.
        assertEquals(1, world.sent(OutsideSoundPayload.class).size());
    }

    @Test
    void anExplosionNearTheSourceIsHeardAsAnExplosionCarryingFarther() {
        world.login();
        ResourceLocation id = ResourceLocation.withDefaultNamespace("entity.generic.explode");
        // The explosion's sound is registered under this id, which the payload must carry.
        SoundEvent explode = Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        // 20 blocks east of the Planarium, giving dx 20.
        Vec3 at = Vec3.atLowerCornerOf(PocketWorld.PLANARIUM).add(20, 0, 0);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(world.overworld,
                new Explosion(at, BuiltInRegistries.SOUND_EVENT.wrapAsHolder(explode)), List.of()));
        OutsideSoundPayload sound = world.sent(OutsideSoundPayload.class).get(0);
        assertEquals(id, sound.soundId());
        assertEquals(OutsideSoundPayload.EXPLOSIONS, sound.category());
        assertEquals(20.0, sound.dx());
        // Volume 4 carries 64 blocks: 20 blocks away, 4 x (1 - 20 / 64) is left.
        assertEquals(2.75F, sound.volume(), 1.0E-4F);
        // 0.56 to 0.84 is 0.7 times 0.8 to 1.2; the pitch is checked as a range because it varies.
        assertTrue(sound.pitch() >= 0.56F && sound.pitch() <= 0.84F, "pitch " + sound.pitch());
    }

    @Test
    void aRecordPlayingNearThePlanariumComesWithTheFirstSceneryAndAgainWhenWorldSoundsReturn() {
        var song = world.server.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG).get(PocketWorld.CAT.location());
        // Jukeboxes 10 and 70 blocks east, both playing; only the nearer one is reported.
        for (int dx : new int[] {10, 70}) {
            // Built with a null level, started, then placed into the overworld by setBlockEntity.
            JukeboxBlockEntity jukebox = new JukeboxBlockEntity(null, PocketWorld.PLANARIUM.offset(dx, 0, 0),
                    Blocks.AIR.defaultBlockState());
            jukebox.getSongPlayer().play(song);
            world.overworld.setBlockEntity(jukebox);
        }
        world.login();
        List<OutsideRecordPayload> records = world.sent(OutsideRecordPayload.class);
        assertEquals(1, records.size());
        assertEquals("minecraft:cat", records.get(0).song());
        // The centre of the block at x = 18: 18.5 - 8 = 10.5.
        assertEquals(10.5, records.get(0).dx());
        ServerView.setSoundPrefs(world.player, new SoundPrefsPayload(false, true, true, true));
        // Turning the first flag off and back on sends the record again, so the count reaches 2.
        ServerView.setSoundPrefs(world.player, new SoundPrefsPayload(true, true, true, true));
        assertEquals(2, world.sent(OutsideRecordPayload.class).size());
    }

    @Test
    void theMobsOfAPocketGoOutForItsMiniatureUntilTheyLeaveIt() {
        // The pocket gets an entry in the static dimManager map; finally removes it, because the
        // map outlives this test's world.
        PlanariumTile.dimManager.entries.put(PocketWorld.POCKET, new PlanariumTile.DimManager.Entry(false, 0L));
        try {
            Sheep sheep = PocketWorld.SHEEP.create(world.pocket);
            sheep.setPos(10.5, 1, 10.5);
            world.pocket.addFreshEntity(sheep);
            world.login();
            world.tick(20);
            // After 20 ticks the newest payload's mobs list holds the single sheep.
            ListTag mobs = world.sent(MiniEntitiesPayload.class).getLast().entities().getList("mobs", Tag.TAG_COMPOUND);
            assertEquals(1, mobs.size());
            assertEquals("minecraft:sheep", mobs.getCompound(0).getString("id"));

            sheep.remove(Entity.RemovalReason.KILLED);
            // After removal the leave event is posted by hand.
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(sheep, world.pocket));
            world.tick(20);
            assertTrue(world.sent(MiniEntitiesPayload.class).getLast().entities().getList("mobs", Tag.TAG_COMPOUND).isEmpty());
        } finally {
            PlanariumTile.dimManager.entries.remove(PocketWorld.POCKET);
        }
    }

    @Test
    void aNeighbourPlanariumsPocketIsSentThenClearedWhenTheCountDropsToZero() {
        // The second Planarium is three blocks west of the first, at (5, 64, 8).
        ServerLevel second = neighbour(new BlockPos(-3, 0, 0));
        world.login();
        world.tick(2);
        List<NeighborPocketsPayload.Entry> entries = world.sent(NeighborPocketsPayload.class).get(0).entries();
        assertEquals(1, entries.size());
        assertEquals(new BlockPos(-3, 0, 0), entries.get(0).offset());
        assertTrue(entries.get(0).data().blocks().length > 0);
        // Sending the neighbour's data leaves no planariumview_neighbors ticket on its pocket.
        assertEquals(0, PocketWorld.tickets(second, "planariumview_neighbors"));

        // A count of zero for this player empties the list on the next tick.
        NeighborPocketsServer.setCount(world.player.getUUID(), 0);
        world.tick(1);
        assertTrue(world.sent(NeighborPocketsPayload.class).getLast().entries().isEmpty());
    }

    @Test
    void aPlanariumThatMovesStreamsSectionsAroundItsNewPlaceUntilItStaysStill() {
        // Daylight over the ground where the Planarium goes, so the ground there can be seen.
        DataLayer daylight = new DataLayer();
        // i walks all 4096 cells with x = i & 15, z = (i >> 4) & 15, y = i >> 8, each set to 15;
        // for example i = 273 is (1, 1, 1).
        for (int i = 0; i < 4096; i++) daylight.set(i & 15, i >> 8, i >> 4 & 15, 15);
        // Section (0, 4, 0) covers x and z from 0 to 15 and y from 64 to 79, which holds the new
        // spot (14, 64, 8).
        world.overworld.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(0, 4, 0), daylight);
        world.login();
        world.tick(20);
        // moved is (14, 64, 8), six blocks east of the old spot.
        BlockPos moved = PocketWorld.PLANARIUM.offset(6, 0, 0);
        // The old block is cleared and a new tile keyed to the same pocket is placed at moved.
        world.overworld.setBlock(PocketWorld.PLANARIUM, Blocks.AIR.defaultBlockState(), 3);
        world.overworld.setBlock(moved, PocketWorld.PLANARIUM_BLOCK.defaultBlockState(), 3);
        PlanariumTile tile = new PlanariumTile(moved, PocketWorld.PLANARIUM_BLOCK.defaultBlockState());
        tile.key = PocketWorld.POCKET;
        world.overworld.setBlockEntity(tile);
        world.tick(40);
        // Mid-flight the overworld holds tickets of the planariumview_flight type.
        assertTrue(PocketWorld.tickets(world.overworld, "planariumview_flight") > 0);
        world.tick(100);

        // Kinds in the order sent: START first, STOP last, with VIEW, SECTION and READY among
        // them.
        List<Integer> kinds = world.sent(FlightPayload.class).stream().map(FlightPayload::kind).toList();
        assertEquals(FlightPayload.START, kinds.getFirst());
        assertTrue(kinds.contains(FlightPayload.VIEW) && kinds.contains(FlightPayload.SECTION)
                && kinds.contains(FlightPayload.READY), kinds::toString);
        assertEquals(FlightPayload.STOP, kinds.getLast());
        assertEquals(0, PocketWorld.tickets(world.overworld, "planariumview_flight"));
        int r = PocketWorld.RADIUS;
        // The last full view is centred on the new place, at origin (10, 60, 4).
        assertEquals(moved.offset(-r, -r, -r), world.sent(OutsideViewPayload.class).getLast().origin());
    }

    @Test
    void debugDiagnosticsNameTheChangedBlockAndTheSkyInTheJar() {
        StringWriter log = new StringWriter();
        // The %m%n pattern keeps only the message, one per line.
        WriterAppender appender = WriterAppender.newBuilder().setName("diagnostics").setTarget(log)
                .setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
        appender.start();
        Logger logger = (Logger) LogManager.getLogger(ServerView.class);
        // DEBUG only for ServerView's logger; finally sets it back to INFO and detaches the
        // appender.
        Configurator.setLevel(ServerView.class.getName(), org.apache.logging.log4j.Level.DEBUG);
        logger.addAppender(appender);
        try {
            world.login();
            world.tick(100);
            change(PocketWorld.PLANARIUM.offset(-1, 0, 0), PocketWorld.TORCH.defaultBlockState());
            world.tick(100);
        } finally {
            logger.removeAppender(appender);
            Configurator.setLevel(ServerView.class.getName(), org.apache.logging.log4j.Level.INFO);
        }
        String lines = log.toString();
        // [7,64,8] is PLANARIUM.offset(-1, 0, 0), where the torch went.
        assertTrue(lines.contains("Changements du decor : blocs=true (exemple [7,64,8])"), lines);
        assertTrue(lines.contains("Diagnostic du bocal : ciel au centre"), lines);
    }

    @Test
    void aLogoutOrTheServerStoppingDropsTheViewItsTicketsAndPreferences() {
        world.login();
        // With every flag off, preferences that survived the logout would keep the later sound
        // out.
        ServerView.setSoundPrefs(world.player, new SoundPrefsPayload(false, false, false, false));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(world.player));
        // Logout alone drops the overworld's planariumview tickets.
        assertEquals(0, PocketWorld.tickets(world.overworld, "planariumview"));

        // Back in, the player has the default preferences again: a sound outside reaches the pocket.
        world.login();
        // playSeededSound with a null player at (11, 64, 8); the default preferences let it
        // through.
        world.overworld.playSeededSound(null, PocketWorld.PLANARIUM.getX() + 3, PocketWorld.PLANARIUM.getY(),
                PocketWorld.PLANARIUM.getZ(), BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.ANVIL_LAND),
                SoundSource.BLOCKS, 1.0F, 1.0F, 0L);
        // One sound reached this player since the second login.
        assertEquals(1, world.sent(OutsideSoundPayload.class).size());
        // Stopping the server also leaves no planariumview tickets; @AfterEach posts the stopping
        // events once more.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(world.server));
        assertEquals(0, PocketWorld.tickets(world.overworld, "planariumview"));
    }
}
