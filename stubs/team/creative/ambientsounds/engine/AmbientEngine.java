// Stand-in for AmbientSounds, written for this project's callers: the engine. Each tick it takes the
// dimension entry of the player's level and analyses the environment (weather, water, heights; the
// terrain and the air pocket around the player every second), then plays the sounds its rules
// choose from that environment, as loops, and stops those no longer chosen.
package team.creative.ambientsounds.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;

import team.creative.ambientsounds.environment.AmbientEnvironment;

public class AmbientEngine {
    private final List<String> silentDimensions = new ArrayList<>(List.of("*void*"));
    private final AmbientDimension silentDim = new AmbientDimension("silent", true);
    private final Map<String, AmbientDimension> dimensions = new LinkedHashMap<>();
    private final Map<ResourceLocation, Loop> playing = new LinkedHashMap<>();
    private final AmbientEnvironment environment = new AmbientEnvironment();
    private boolean active;
    private int ticks;

    /**
     * This stub fixes its three dimensions and the rules in choose in code, whereas AmbientSounds
     * reads its dimensions and its sound regions from its engine configuration, which resource
     * packs can change.
     */
    public AmbientEngine() {
        dimensions.put("overworld", new AmbientDimension("overworld", false, "minecraft:overworld"));
        dimensions.put("nether", new AmbientDimension("nether", false, "minecraft:the_nether"));
        dimensions.put("end", new AmbientDimension("end", false, "minecraft:the_end"));
    }

    public AmbientDimension getDimension(Level level) {
        String name = level.dimension().location().toString();
        for (String silent : silentDimensions) {
            if (name.matches(silent.replace("*", ".*"))) return silentDim;
        }
        for (AmbientDimension dimension : dimensions.values()) {
            if (dimension.is(name)) return dimension;
        }
        return silentDim;
    }

    public void tick() {
        Minecraft mc = Minecraft.getInstance();
        active = mc.level != null && mc.player != null;
        if (!active) return;
        environment.dimension = getDimension(mc.level);
        if (ticks++ % 20 == 0) environment.analyzeSlow(this, mc.level, mc.player.blockPosition());
        environment.analyzeFast();
        Set<ResourceLocation> chosen = choose(environment);
        playing.entrySet().removeIf(e -> {
            if (chosen.contains(e.getKey()) && !e.getValue().isStopped()) return false;
            e.getValue().end();
            return true;
        });
        for (ResourceLocation sound : chosen) {
            if (playing.containsKey(sound)) continue;
            Loop loop = new Loop(sound);
            playing.put(sound, loop);
            mc.getSoundManager().play(loop);
        }
    }

    /** The rules: under water only the water; otherwise the biome around, the weather, and the height. */
    private static Set<ResourceLocation> choose(AmbientEnvironment env) {
        Set<ResourceLocation> sounds = new LinkedHashSet<>();
        if (env.dimension.silent) return sounds;
        String dim = env.dimension.name + ".";
        if (env.underwater > 0.5) {
            sounds.add(sound(dim + "underwater"));
            return sounds;
        }
        String biome = env.terrain.dominantBiome();
        if (biome != null) sounds.add(sound(dim + biome.substring(biome.indexOf(':') + 1) + (env.night ? ".night" : ".day")));
        if (env.raining) sounds.add(sound(dim + "rain"));
        if (env.snowing) sounds.add(sound(dim + "snow"));
        if (env.thundering) sounds.add(sound(dim + "thunder"));
        if (env.relativeHeight > 30.0) sounds.add(sound(dim + "wind.high"));
        if (env.relativeMaxHeight < -16.0) sounds.add(sound(dim + "cave"));
        return sounds;
    }

    private static ResourceLocation sound(String path) {
        return ResourceLocation.fromNamespaceAndPath("ambientsounds", path);
    }

    /** The engine's state for the F3 screen. */
    public void debug(List<String> lines) {
        if (!active) return;
        lines.add(String.format(java.util.Locale.ROOT, "AmbientSounds: dimension %s, biome %s, rain %s snow %s thunder %s,"
                        + " height %.0f (relative %.0f), playing %s", environment.dimension.name,
                environment.terrain.dominantBiome(), environment.raining, environment.snowing, environment.thundering,
                environment.absoluteHeight, environment.relativeHeight, playing.keySet()));
    }

    private static final class Loop extends AbstractTickableSoundInstance {
        Loop(ResourceLocation sound) {
            super(SoundEvent.createVariableRangeEvent(sound), SoundSource.AMBIENT, RandomSource.create());
            this.looping = true;
            this.relative = true;
            this.volume = 0.5F;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
        }

        void end() {
            stop();
        }
    }
}
