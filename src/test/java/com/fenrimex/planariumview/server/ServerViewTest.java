package com.fenrimex.planariumview.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.core.network.LightningPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.OutsideViewDeltaPayload;
import com.fenrimex.planariumview.core.network.OutsideViewPayload;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerViewTest {
    @TempDir
    Path dir;
    PocketWorld world;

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
        for (Tag entry : template.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            if (pos.getInt(0) == x && pos.getInt(1) == y && pos.getInt(2) == z) {
                return palette.getCompound(block.getInt("state")).getString("Name");
            }
        }
        return "minecraft:air";
    }

    /** Sets the block and calls the hook the chunk mixin calls on every change. */
    void change(BlockPos pos, BlockState next) {
        BlockState previous = world.overworld.getBlockState(pos);
        world.overworld.setBlock(pos, next, 3);
        ServerView.markSceneryDirty(world.overworld, pos, previous, next);
    }

    @Test
    void aPlayerInThePocketGetsTheSceneryAroundItsPlanarium() {
        world.login();
        List<OutsideViewPayload> views = world.sent(OutsideViewPayload.class);
        assertEquals(1, views.size());
        OutsideViewPayload view = views.get(0);
        int r = PocketWorld.RADIUS;
        assertTrue(view.active());
        assertEquals(PocketWorld.POCKET.location(), view.pocketDim());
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
        BlockPos beside = PocketWorld.PLANARIUM.offset(2, 0, 1);
        change(beside, PocketWorld.STONE.defaultBlockState());
        world.tick(100);
        List<OutsideViewDeltaPayload> deltas = world.sent(OutsideViewDeltaPayload.class);
        assertEquals(1, deltas.size());
        ListTag blocks = deltas.get(0).changes().getList("blocks", Tag.TAG_COMPOUND);
        assertEquals(1, blocks.size());
        assertEquals("minecraft:stone", blocks.getCompound(0).getCompound("state").getString("Name"));
        assertEquals(1, world.sent(OutsideViewPayload.class).size());

        // Just outside the captured cube, then a light source inside it: each time a full capture.
        change(PocketWorld.PLANARIUM.offset(PocketWorld.RADIUS + 1, 0, 0), PocketWorld.COBBLESTONE.defaultBlockState());
        world.tick(100);
        assertEquals(2, world.sent(OutsideViewPayload.class).size());
        change(PocketWorld.PLANARIUM.offset(-1, 0, 0), PocketWorld.TORCH.defaultBlockState());
        world.tick(100);
        List<OutsideViewPayload> views = world.sent(OutsideViewPayload.class);
        assertEquals(3, views.size());
        assertEquals("minecraft:torch", blockAt(views.get(2).template(), PocketWorld.RADIUS - 1, PocketWorld.RADIUS,
                PocketWorld.RADIUS));
        assertEquals(1, world.sent(OutsideViewDeltaPayload.class).size());
    }

    @Test
    void theSkyCarriesTheSourceTimeAndWeather() {
        world.overworld.setDayTime(6000);
        world.overworld.setRainLevel(1.0F);
        world.overworld.setThunderLevel(0.5F);
        world.overworld.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, world.server);
        world.login();
        SkyPayload sky = world.sent(SkyPayload.class).get(0);
        assertEquals(PocketWorld.POCKET.location(), sky.pocketDim());
        assertEquals(6000, sky.dayTime());
        assertFalse(sky.daylightCycle());
        assertEquals(1.0F, sky.rain());
        assertEquals(0.5F, sky.thunder());
    }

    @Test
    void chunkTicketsAreHeldWhileThePlayerWatches() {
        world.login();
        UUID id = world.player.getUUID();
        assertTrue(world.overworld.getChunkSource().getTickets().stream()
                .anyMatch(t -> t.type().toString().equals("planariumview") && id.equals(t.key())));
        world.player.teleportTo(world.overworld, 0, 64, 0, 0, 0);
        assertTrue(world.overworld.getChunkSource().getTickets().stream()
                .noneMatch(t -> t.type().toString().equals("planariumview")));
        assertFalse(world.sent(OutsideViewPayload.class).getLast().active());
    }

    @Test
    void lightningNearTheSourceIsReported() {
        world.login();
        BlockPos p = PocketWorld.PLANARIUM;
        LightningBolt near = EntityType.LIGHTNING_BOLT.create(world.overworld);
        near.setPos(p.getX() + 100.5, p.getY(), p.getZ());
        world.overworld.addFreshEntity(near);
        LightningBolt far = EntityType.LIGHTNING_BOLT.create(world.overworld);
        far.setPos(p.getX() + 600, p.getY(), p.getZ());
        world.overworld.addFreshEntity(far);
        List<LightningPayload> bolts = world.sent(LightningPayload.class);
        assertEquals(1, bolts.size());
        assertEquals(100.5, bolts.get(0).dx());
        assertEquals(0.0, bolts.get(0).dz());
        assertEquals(near.seed, bolts.get(0).seed());
    }

    @Test
    void worldSoundsReachThePocketUnlessAPlayerMadeThemOrTheirCategoryIsOff() {
        world.login();
        Vec3 at = Vec3.atLowerCornerOf(PocketWorld.PLANARIUM.offset(3, 0, 0));
        var anvil = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.ANVIL_LAND);
        Runnable play = () -> NeoForge.EVENT_BUS.post(
                new PlayLevelSoundEvent.AtPosition(world.overworld, at, anvil, SoundSource.BLOCKS, 1.0F, 1.0F));
        play.run();
        List<OutsideSoundPayload> sounds = world.sent(OutsideSoundPayload.class);
        assertEquals(1, sounds.size());
        assertEquals(SoundEvents.ANVIL_LAND.getLocation(), sounds.get(0).soundId());
        assertEquals(3.0, sounds.get(0).dx());

        ServerPlayer other = new ServerPlayer(world.server, world.overworld, new GameProfile(UUID.randomUUID(), "Other"));
        other.setPos(at.x, at.y, at.z);
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(other, anvil, SoundSource.BLOCKS, 1.0F, 1.0F));
        PlayerSoundCause.play(true, play);
        ServerView.setSoundPrefs(world.player, new SoundPrefsPayload(true, true, false, true));
        play.run();
        assertEquals(1, world.sent(OutsideSoundPayload.class).size());
    }
}
