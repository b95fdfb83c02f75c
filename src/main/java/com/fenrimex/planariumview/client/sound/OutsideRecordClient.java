/*
 * Plays jukebox songs the server reports as non-attenuated record sounds, positioned through
 * OutsideSoundClient. Each payload key holds at most one sound: receive stops any sound under that
 * key before deciding whether to start a new one, so a payload with an empty song only stops it. A
 * started sound stops itself once the client leaves the pocket dimension or jukebox sounds are
 * switched off.
 */
package com.fenrimex.planariumview.client.sound;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.OutsideRecordPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.phys.Vec3;

/** Outside sound for jukebox songs reported by the server. */
public final class OutsideRecordClient {

    /**
     * Distance at which a reported song becomes silent.
     */
    private static final double RANGE = 64;
    private static final Map<Long, RecordSound> PLAYING = new HashMap<>();

    private OutsideRecordClient() {}

    public static void receive(OutsideRecordPayload payload) {
        RecordSound existing = PLAYING.remove(payload.key());
        if (existing != null) existing.end();
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Returns after the old sound is ended when the song is empty, there is no level, the
        // option is off or the client is in another dimension; unparsable ids and songs missing
        // from the registry also start nothing.
        if (payload.song().isEmpty() || level == null || !Config.jukeboxSounds()
                || !level.dimension().location().equals(payload.pocketDim())) return;
        ResourceLocation id = ResourceLocation.tryParse(payload.song());
        if (id == null) return;
        Optional<Holder.Reference<JukeboxSong>> holder = level.registryAccess()
            .registryOrThrow(Registries.JUKEBOX_SONG).getHolder(ResourceKey.create(Registries.JUKEBOX_SONG, id));
        if (holder.isEmpty()) return;
        JukeboxSong song = holder.get().value();
        double distance = Math.sqrt(payload.dx() * payload.dx() + payload.dy() * payload.dy()
            + payload.dz() * payload.dz());
        // Volume falls linearly with the payload offset, e.g. an offset of 32 gives 0.5; at 64 or
        // more nothing plays.
        float volume = (float) Mth.clamp(1 - distance / RANGE, 0, 1);
        if (volume <= 0) return;
        RecordSound sound = new RecordSound(song.soundEvent().value(), payload.pocketDim(),
            payload.dx(), payload.dy(), payload.dz(), volume);
        PLAYING.put(payload.key(), sound);
        mc.getSoundManager().play(sound);
        // Also shows the song's description in the now-playing overlay, as a jukebox does.
        mc.gui.setNowPlaying(song.description());
    }

    public static void clear() {
        PLAYING.values().forEach(RecordSound::end); PLAYING.clear();
    }

    private static final class RecordSound extends AbstractTickableSoundInstance {
        private final ResourceLocation pocketDim;
        private final double dx;
        private final double dy;
        private final double dz;

        RecordSound(SoundEvent event, ResourceLocation pocketDim, double dx, double dy, double dz,
                    float volume) {
            super(event, SoundSource.RECORDS, SoundInstance.createUnseededRandom());
            this.pocketDim = pocketDim; this.dx = dx; this.dy = dy; this.dz = dz;
            // Volume is fixed at start and the engine applies no attenuation, so loudness changes
            // only when a new payload replaces the sound.
            this.volume = volume; attenuation = Attenuation.NONE; looping = false;
            relative = false; place();
        }

        @Override
        public void tick() {
            ClientLevel level = Minecraft.getInstance().level;
            if (level == null || !Config.jukeboxSounds()
                    || !level.dimension().location().equals(pocketDim)) { stop(); return; }
            place();
        }

        public void end() { stop(); }

        /**
         * The position is recomputed from the fixed offset on every tick, so it follows whatever
         * OutsideSoundClient.playbackPosition currently returns.
         */
        private void place() {
            Vec3 position = OutsideSoundClient.playbackPosition(dx, dy, dz);
            x = position.x; y = position.y; z = position.z;
        }
    }
}
