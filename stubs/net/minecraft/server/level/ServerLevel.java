// Stand-in for Minecraft's ServerLevel, written for this project's callers: a dimension's world on
// the server, with its chunk cache, players and entities, and the blocks changed for its clients. Entities join through addFreshEntity
// and players through addNewPlayer, which post NeoForge's join event as the game does.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.network.protocol.game.ClientboundDamageEventPacket;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private int emptyTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        super(dimension, server.registryAccess(), dimensionType, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public List<ServerPlayer> players() {
        return players;
    }

    /** With flag 2 the change is kept for the clients (takeChangedBlocks), as the game sends it. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        boolean changed = super.setBlock(pos, state, flags);
        if (changed && (flags & 2) != 0) changedBlocks.add(pos.immutable());
        return changed;
    }

    /** The blocks changed for the clients since the last call. */
    public Set<BlockPos> takeChangedBlocks() {
        Set<BlockPos> taken = new LinkedHashSet<>(changedBlocks);
        changedBlocks.clear();
        return taken;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    /** Ticks with no player in the level; the game lets a level sleep once it passes 300. */
    public void resetEmptyTime() {
        emptyTime = 0;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return hasChunk((int) chunkPos, (int) (chunkPos >> 32));
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        chunkSource.broadcastAndSend(entity, new ClientboundEntityEventPacket(entity, event));
    }

    @Override
    public void broadcastDamageEvent(Entity entity) {
        chunkSource.broadcastAndSend(entity, new ClientboundDamageEventPacket(entity));
    }

    /** Adds the entity unless a listener cancels its join event. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    public void addNewPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) {
            players.add(player);
        }
    }

    /** Takes the player out of this level, as it leaves for another; NeoForge posts its leave event. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
        entities.remove(player);
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
    }

    /** Plays a sound to the players near it but the given one, who hears it already; NeoForge posts
     *  it as an event first. */
    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z), sound, source, volume,
                pitch));
    }

    public void playSeededSound(Player player, Entity entity, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch, long seed) {
        NeoForge.EVENT_BUS.post(new PlayLevelSoundEvent.AtEntity(entity, sound, source, volume, pitch));
    }

    /** A level event (a sound or effect by its type code: 1010 a record starts, its song's id the
     *  data; 1011 it stops) for the players near it but the given one; the stand-in host's player
     *  is never near the outside's jukeboxes, so it goes to no one. */
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    /** One game tick of the level's clock; the day advances while the daylight rule is on. The
     *  light changed since the last tick is worked out, and the tickets whose lifespan ran out lapse. */
    public void tick(BooleanSupplier hasTimeLeft) {
        getChunkSource().getLightEngine().runLightUpdates();
        gameTime++;
        getChunkSource().purgeStaleTickets();
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        emptyTime = players.isEmpty() ? emptyTime + 1 : 0;
        for (Entity entity : List.copyOf(entities)) {
            if (entity instanceof Player) continue;
            entity.tick();
            if (entity.isRemoved()) {
                entities.remove(entity);
                NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
            }
        }
    }
}
