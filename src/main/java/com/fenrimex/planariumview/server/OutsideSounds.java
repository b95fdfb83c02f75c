package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.AmbiencePayload;
import com.fenrimex.planariumview.core.network.OutsideRecordPayload;
import com.fenrimex.planariumview.core.network.OutsideSoundPayload;
import com.fenrimex.planariumview.core.network.SoundPrefsPayload;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Relaie les sons du monde autour d'un planarium aux joueurs qui le suivent
 * depuis sa dimension de poche : sons de blocs, d'entités, d'explosions et
 * disques de jukebox, positionnés dans le repère du planarium et atténués
 * selon la distance et la portée du son.
 */
final class OutsideSounds {
    /// Plafond de sons relayés par joueur et par seconde.
    private static final int MAX_SOUNDS_PER_SECOND = 30;
    /// Plafond plus bas pour les sons d'entités.
    private static final int MAX_ENTITY_SOUNDS_PER_SECOND = 10;

    /// Préférences de diffusion extérieure par joueur.
    private static final Map<UUID, SoundPrefsPayload> SOUND_PREFS = new ConcurrentHashMap<>();

    private OutsideSounds() {
    }

    /// Préférences courantes d'un joueur.
    static SoundPrefsPayload prefsOf(UUID id) {
        return SOUND_PREFS.getOrDefault(id, SoundPrefsPayload.DEFAULT);
    }

    /// Mémorise les préférences d'un joueur. Renvoie l'ancienne si elle
    /// existe
    static SoundPrefsPayload setPrefs(UUID id, SoundPrefsPayload prefs) {
        return SOUND_PREFS.put(id, prefs);
    }

    /// Nettoie les préférences d'un joueurs qui se déconnecte.
    static void logout(UUID id) {
        SOUND_PREFS.remove(id);
    }

    /// Un son joué dans un monde : relayé aux joueurs qui suivent un planarium de ce monde,
    /// sauf s'il est causé par un joueur.
    static void onPlayLevelSound(PlayLevelSoundEvent event, Map<UUID, ServerView.Track> tracks, Set<UUID> disabled) {
        // Only server-thread events are relayed: the per-track rate counters updated later are
        // plain fields, and the player-cause mark is per thread.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || event.isCanceled()
                || PlayerSoundCause.isPlayerCaused()) {
            return;
        }
        SoundSource source = event.getSource();
        // Allow-list of six sources; every other source, PLAYERS and VOICE included, is dropped.
        if (source != SoundSource.BLOCKS && source != SoundSource.WEATHER
                && source != SoundSource.RECORDS && source != SoundSource.AMBIENT
                && source != SoundSource.HOSTILE && source != SoundSource.NEUTRAL) {
            return;// Jamais de musique
        }
        Holder<SoundEvent> sound = event.getSound();
        if (sound == null) {
            return;
        }
        // Son entité = plafond secondaire et volet soumis à Config.outsideLive().
        int category = source == SoundSource.HOSTILE || source == SoundSource.NEUTRAL
                ? OutsideSoundPayload.MOBS
                : OutsideSoundPayload.BLOCKS;
        Vec3 pos;
        if (event instanceof PlayLevelSoundEvent.AtEntity atEntity) {
            // Les sons émis par un joueur ne sont pas relayés
            if (atEntity.getEntity() instanceof Player) {
                return;
            }
            pos = atEntity.getEntity().position();
            // Every entity-anchored sound counts as category 1, even under BLOCKS or AMBIENT, so
            // it takes the 10-per-second cap and the outsideLive switch.
            category = OutsideSoundPayload.MOBS;
        } else if (event instanceof PlayLevelSoundEvent.AtPosition atPos) {
            pos = atPos.getPosition();
        } else {
            return;
        }
        // Uses the new volume and pitch so that changes made by other listeners to this event are
        // kept.
        sendOutsideSound(level, pos, sound, source, event.getNewVolume(), event.getNewPitch(), category, tracks,
                disabled);
    }

    /// Évènement de niveau : début (1010) ou arrêt (1011) d'un disque de jukebox,
    /// ou son de bloc (distributeur, extinction, enclume, torche, casse) relayé dehors.

    static void onLevelEvent(ServerLevel level, Player player, int type, BlockPos pos, int data,
                             Map<UUID, ServerView.Track> tracks, Set<UUID> disabled) {
        // Returns before any registry lookup when nobody tracks a planarium.
        if (tracks.isEmpty() || !level.getServer().isSameThread()) {
            return;
        }
        // Jukebox events skip the player-cause check below, so a record a player starts is still
        // relayed.
        if (type == 1010 || type == 1011) {
            // An empty song means stop; type 1011 always sends it.
            String song = "";
            if (type == 1010) {
                // For 1010, data is the song's numeric registry id; an unknown id gives an empty
                // string, which returns here rather than being sent as a stop.
                song = level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG).getHolder(data)
                        .map(h -> h.key().location().toString()).orElse("");
                if (song.isEmpty()) {
                    return;
                }
            }
            sendOutsideRecord(level, pos, song, tracks, disabled);
            return;
        }
        // Sons causés par un joueur : non relayés.
        if (player != null || PlayerSoundCause.isPlayerCaused()) {
            return;
        }
        SoundEvent sound;
        float volume;
        float pitch;
        RandomSource rand = level.random;
        // A level event carries only a type code, so the sound, volume and pitch are rebuilt here;
        // any other type is not relayed.
        switch (type) {
            case 1000 -> {
                sound = SoundEvents.DISPENSER_DISPENSE;
                volume = 1.0F;
                pitch = 1.0F;
            }
            case 1001 -> {
                sound = SoundEvents.DISPENSER_FAIL;
                volume = 1.0F;
                pitch = 1.2F;
            }
            case 1002 -> {
                sound = SoundEvents.DISPENSER_LAUNCH;
                volume = 1.0F;
                pitch = 1.2F;
            }
            case 1009 -> {
                sound = SoundEvents.FIRE_EXTINGUISH;
                volume = 0.5F;
                // With two uniform floats the pitch spans about 2.6 ± 0.8, so from 1.8 to 3.4.
                pitch = 2.6F + (rand.nextFloat() - rand.nextFloat()) * 0.8F;
            }
            case 1030 -> {
                sound = SoundEvents.ANVIL_USE;
                volume = 1.0F;
                // Pitch lies in [0.9, 1.0).
                pitch = rand.nextFloat() * 0.1F + 0.9F;
            }
            case 1031 -> {
                sound = SoundEvents.ANVIL_LAND;
                volume = 0.3F;
                pitch = rand.nextFloat() * 0.1F + 0.9F;
            }
            case 1501 -> {
                sound = SoundEvents.LAVA_EXTINGUISH;
                volume = 0.5F;
                pitch = 2.6F + (rand.nextFloat() - rand.nextFloat()) * 0.8F;
            }
            case 1502 -> {
                sound = SoundEvents.REDSTONE_TORCH_BURNOUT;
                volume = 0.5F;
                pitch = 2.6F + (rand.nextFloat() - rand.nextFloat()) * 0.8F;
            }
            case 2001 -> {
                // For 2001, data is a block state id; air has no break sound worth relaying.
                BlockState state = Block.stateById(data);
                if (state.isAir()) {
                    return;
                }
                SoundType soundType = state.getSoundType();
                sound = soundType.getBreakSound();
                // A sound type with volume 0.6 and pitch 1.0 gives volume 0.8 and pitch 0.8.
                volume = (soundType.getVolume() + 1.0F) / 2.0F;
                pitch = soundType.getPitch() * 0.8F;
            }
            default -> {
                return;
            }
        }
        if (sound == null) {
            return;
        }
        // Category 0, so these count against the 30 cap and ignore outsideLive.
        sendOutsideSound(level, Vec3.atCenterOf(pos), BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.BLOCKS, volume, pitch, OutsideSoundPayload.BLOCKS, tracks, disabled);
    }

    /// Relaie le début ou l'arrêt d'un disque de jukebox aux joueurs qui suivent ce monde.
    private static void sendOutsideRecord(ServerLevel level, BlockPos pos, String song,
                                          Map<UUID, ServerView.Track> tracks, Set<UUID> disabled) {
        // Moves a position on a ship to world coordinates before it is measured against the
        // anchor.
        Vec3 world = SubLevelCompat.worldPosition(level, Vec3.atCenterOf(pos));
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            ServerView.Track track = tracks.get(player.getUUID());
            if (track == null || disabled.contains(player.getUUID())
                    || !track.source.dimension().equals(level.dimension())
                    || !player.serverLevel().dimension().equals(track.pocket)
                    || !player.connection.hasChannel(OutsideRecordPayload.TYPE)) {
                continue;
            }
            Vec3 rel = PlanariumAnchor.relative(track, world);
            double dx = rel.x;
            double dy = rel.y;
            double dz = rel.z;
            // Un arrêt (song vide) passe toujours ; un début exige la préférence
            // monde et au plus 64 blocs de distance.
            SoundPrefsPayload prefs = prefsOf(player.getUUID());
            if (!song.isEmpty()
                    && (dx * dx + dy * dy + dz * dz > 64.0 * 64.0 || !prefs.world())) {
                continue;
            }
            // pos.asLong() keys the jukebox, so a later stop can pair with its start.
            PacketDistributor.sendToPlayer(player, new OutsideRecordPayload(track.pocket.location(),
                            pos.asLong(), song, dx, dy, dz), new CustomPacketPayload[0]);
        }
    }

    /// Envoie à [player] les jukeboxes en cours de lecture autour du planarium de [track].
    static void sendPlayingJukeboxes(ServerPlayer player, ServerView.Track track) {
        SoundPrefsPayload prefs = prefsOf(player.getUUID());
        ServerLevel level = player.server.getLevel(track.source.dimension());
        if (level == null || !prefs.world() || !player.connection.hasChannel(OutsideRecordPayload.TYPE)) {
            return;
        }
        BlockPos c = track.center;
        ChunkPos cp = new ChunkPos(c);
        // Chunks déjà chargés à 4 chunks au plus du centre
        for (int cx = cp.x - 4; cx <= cp.x + 4; cx++) {
            for (int cz = cp.z - 4; cz <= cp.z + 4; cz++) {
                // getChunkNow gives null for chunks not loaded and never loads them, so jukeboxes
                // in those chunks are missed.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof JukeboxBlockEntity j) || !j.getSongPlayer().isPlaying()
                            || j.getSongPlayer().getSong() == null) {
                        continue;
                    }
                    Vec3 world = SubLevelCompat.worldPosition(level, Vec3.atCenterOf(j.getBlockPos()));
                    Vec3 rel = PlanariumAnchor.relative(track, world);
                    double dx = rel.x;
                    double dy = rel.y;
                    double dz = rel.z;
                    // Same 64-block limit as live starts, measured in the planarium frame.
                    if (dx * dx + dy * dy + dz * dz > 64.0 * 64.0) {
                        continue;
                    }
                    ResourceLocation id = level.registryAccess().registryOrThrow(Registries.JUKEBOX_SONG)
                            .getKey(j.getSongPlayer().getSong());
                    // A song with no registry key is skipped instead of being sent as a stop.
                    String song = id == null ? "" : id.toString();
                    if (song.isEmpty()) {
                        continue;
                    }
                    PacketDistributor.sendToPlayer(player, new OutsideRecordPayload(track.pocket.location(),
                                    j.getBlockPos().asLong(), song, dx, dy, dz), new CustomPacketPayload[0]);
                }
            }
        }
    }

    /// Envoie les jukeboxes en attente pour [track] une fois la zone de [radius]
    /// blocs autour du centre chargée. Ne fait rien tant qu'elle ne l'est pas.
    static void trySendPendingJukeboxes(ServerPlayer player, ServerView.Track track, int radius, Set<UUID> disabled) {
        // The flag stays set until the area is loaded, so this can run every tick and still sends
        // at most once.
        if (!track.jukeboxSyncPending) {
            return;
        }
        UUID id = player.getUUID();
        // Joueur désactivé, sans préférence monde ou sans canal : rien à envoyer.
        if (disabled.contains(id) || !prefsOf(id).world() || !player.connection.hasChannel(OutsideRecordPayload.TYPE)) {
            // Cleared rather than retried: under these conditions nothing would be sent.
            track.jukeboxSyncPending = false;
            return;
        }
        ServerLevel level = player.server.getLevel(track.source.dimension());
        if (level == null) {
            // An unknown dimension leaves the flag set, so a later call retries.
            return;
        }

        BlockPos center = track.center;
        BlockPos lo = center.offset(-radius, -radius, -radius);
        BlockPos hi = center.offset(radius, radius, radius);
        // Waits until the whole cube of side 2*radius+1 is loaded; since sendPlayingJukeboxes
        // reads only loaded chunks, sending earlier could give a partial list.
        if (!level.hasChunksAt(lo, hi)) {
            return;
        }
        sendPlayingJukeboxes(player, track);
        track.jukeboxSyncPending = false;
    }

    /// Relaie le son d'une explosion du monde aux joueurs qui suivent un planarium.
    static void onExplosion(ExplosionEvent.Detonate event, Map<UUID, ServerView.Track> tracks, Set<UUID> disabled) {
        if (!(event.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
            return;
        }
        // Pitch spans 0.7 × (1 ± 0.2), about 0.56 to 0.84.
        float pitch = (1.0F + (level.random.nextFloat() - level.random.nextFloat()) * 0.2F) * 0.7F;
        // Explosions use category 2 and a fixed volume of 4.0.
        sendOutsideSound(level, event.getExplosion().center(), event.getExplosion().getExplosionSound(),
                SoundSource.BLOCKS, 4.0F, pitch, OutsideSoundPayload.EXPLOSIONS, tracks, disabled);
    }

    /// Diffuse un son aux joueurs qui suivent un planarium de ce monde, à portée du son.
    private static void sendOutsideSound(ServerLevel level, Vec3 pos, Holder<SoundEvent> sound, SoundSource source,
                                         float volume, float pitch, int category, Map<UUID, ServerView.Track> tracks, Set<UUID> disabled) {
        if (tracks.isEmpty() || volume <= 0.0F) {
            return;
        }
        // A holder without a registry key cannot be named to the client, so it is dropped.
        ResourceLocation id = sound.unwrapKey().map(ResourceKey::location).orElse(null);
        if (id == null) {
            return;
        }
        // Portée du son à ce volume.
        double range = sound.value().getRange(volume);
        // The fade below divides by range, so range must be positive and finite.
        if (range <= 0.0 || !Double.isFinite(range)) {
            return;
        }
        // One timestamp serves every player in this call.
        long now = System.nanoTime();
        // Vaisseau en vol : le son part de là où il est, pas de sa case habituelle.
        pos = SubLevelCompat.worldPosition(level, pos);
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            ServerView.Track track = tracks.get(player.getUUID());
            if (track == null || disabled.contains(player.getUUID()) || !track.source.dimension().equals(level.dimension()) ||
                    !player.serverLevel().dimension().equals(track.pocket) ||
                    !player.connection.hasChannel(OutsideSoundPayload.TYPE)) {
                // Ni ce monde-ci, ni ce pocket-ci, ni notre canal
                continue;
            }
            // Catégorie coupée dans les préférences du joueur
            SoundPrefsPayload prefs = prefsOf(player.getUUID());
            if (!prefs.allows(category)) {
                continue;
            }
            // Sons d'entités seulement si Config.outsideLive()
            if (category == OutsideSoundPayload.MOBS && !Config.outsideLive()) {
                continue;
            }
            Vec3 rel = PlanariumAnchor.relative(track, pos);
            double dx = rel.x;
            double dy = rel.y;
            double dz = rel.z;
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Out-of-range sounds return before the window check, so they use no quota.
            if (distance >= range) {
                continue;
            }
            // Fenêtre d'une seconde pour les plafonds par joueur
            if (track.soundWindowStart == 0L || now - track.soundWindowStart >= 1_000_000_000L) {
                track.soundWindowStart = now;
                track.soundsInWindow = 0;
                track.entitySoundsInWindow = 0;
            }
            // Entity sounds and other sounds have separate counters, so a player can get up to 40
            // relayed sounds in one window.
            if (category == OutsideSoundPayload.MOBS) {
                if (track.entitySoundsInWindow >= MAX_ENTITY_SOUNDS_PER_SECOND) {
                    continue;
                }
                track.entitySoundsInWindow++;
            } else {
                if (track.soundsInWindow >= MAX_SOUNDS_PER_SECOND) {
                    continue;
                }
                track.soundsInWindow++;
            }
            // Linear fade: volume 1.0 at distance 12 with range 16 gives 0.25.
            float outVolume = (float) (volume * (1.0 - distance / range));
            PacketDistributor.sendToPlayer(player, new OutsideSoundPayload(track.pocket.location(), id,
                            source.ordinal(), outVolume, pitch, dx, dy, dz, category), new CustomPacketPayload[0]);
        }
    }

    /// Envoie au joueur de quoi simuler l'ambiance du monde autour du planarium.
    static void sendAmbience(ServerPlayer player, ServerView.Track track) {
        ServerLevel level = player.server.getLevel(track.source.dimension());
        if (level == null) {
            return;
        }
        BlockPos center = track.center;
        if (!level.hasChunkAt(center)) {
            return;
        }
        ResourceLocation biome = level.getBiome(center).unwrapKey().map(ResourceKey::location)
                .orElse(ResourceLocation.withDefaultNamespace("plains"));
        // With sea level 63, cave means y below 55.
        boolean cave = center.getY() < level.getSeaLevel() - 8;

        PacketDistributor.sendToPlayer(player, new AmbiencePayload(track.pocket.location(), biome,
                        isSheltered(level, center), cave, level.dimension().location(), center.getY(),
                        level.getSeaLevel(), level.getHeight()), new CustomPacketPayload[0]);
    }

    /// Vrai si la part pondérée des colonnes couvertes au-dessus de [pos], sur une
    /// grille 7x7, dépasse le seuil.
    private static boolean isSheltered(ServerLevel level, BlockPos pos) {
        int r = 3;
        float weightSum = 0.0F;
        float openSum = 0.0F;

        // Clamped so the scan never goes below the build floor.
        int feet = Math.max(pos.getY() + 1, level.getMinBuildHeight());
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Weight is (4 − ring)², where the ring is the Chebyshev distance from the centre:
                // 16 at the centre, 1 at the corners, 176 over the grid.
                float w = Math.min(r - Math.abs(dx) + 1, r - Math.abs(dz) + 1);
                w *= w;
                weightSum += w;
                int x = pos.getX() + dx;
                int z = pos.getZ() + dz;
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
                boolean covered = false;
                // Scans down from the motion-blocking top to just above the feet; the first solid
                // block that is not a leaf, fence, gate or wall covers the column.
                for (int y = h; y > feet; y--) {
                    cursor.set(x, y, z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.blocksMotion() && !state.is(BlockTags.LEAVES)
                            && !state.is(BlockTags.FENCE_GATES)
                            && !state.is(BlockTags.FENCES)
                            && !state.is(BlockTags.WALLS)) {
                        covered = true;
                        break;
                    }
                }
                if (!covered) {
                    // Adds the weight of columns with no cover; coveredShare below is the rest.
                    openSum += w;
                }
            }
        }
        // All columns open gives 0 and all covered gives 1.
        float coveredShare = 1.0F - openSum / weightSum;
        return coveredShare > 0.6306818F;
    }
}
