/*
 * Holds the last ambience state the server sent and answers client queries about it. receive
 * overwrites every field. known, active, biomeHolder and knownBiome report something only while a
 * pocket dimension and a biome are stored and the client's current dimension equals that pocket
 * dimension, and active and biomeHolder further require the outside ambience option.
 */
package com.fenrimex.planariumview.client.sound;

import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.core.network.AmbiencePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** The client-side ambience state received from the server. */
public final class OutsideAmbience {

    private static ResourceLocation dim; // null = no ambience
    private static ResourceKey<Biome> biome;
    private static boolean sheltered;
    private static boolean underground;
    private static ResourceLocation sourceDim;
    private static int y;
    private static int seaLevel;
    private static int height;

    private OutsideAmbience() {}

    public static void receive(AmbiencePayload payload) {
        dim = payload.pocketDim();
        biome = ResourceKey.create(Registries.BIOME, payload.biome());
        sheltered = payload.sheltered();
        underground = payload.underground();
        sourceDim = payload.sourceDim();
        y = payload.y();
        seaLevel = payload.seaLevel();
        height = payload.height();
    }

    /**
     * Resets only dim and biome, which is enough to make known, active, biomeHolder and knownBiome
     * report nothing; the other getters keep their last values.
     */
    public static void clear() { dim = null; biome = null; }
    public static boolean known() {
        ClientLevel lvl = Minecraft.getInstance().level;
        return dim != null && biome != null && lvl != null
            && lvl.dimension().location().equals(dim);
    }
    /** The received biome, even when outside ambience is turned off. */
    public static Holder<Biome> knownBiomeHolder() {
        return known() ? knownBiome(Minecraft.getInstance().level) : null;
    }

    public static boolean active() {
        ClientLevel lvl = Minecraft.getInstance().level;
        return dim != null && biome != null && lvl != null && Config.outsideAmbience()
            && lvl.dimension().location().equals(dim);
    }

    /**
     * Returns null when inactive, or when the client's biome registry has no entry for the
     * received key.
     */
    public static Holder<Biome> biomeHolder() {
        if (!active()) return null;
        ClientLevel lvl = Minecraft.getInstance().level;
        return lvl.registryAccess().registryOrThrow(Registries.BIOME)
            .getHolder(biome).orElse(null);
    }

    public static Holder<Biome> knownBiome(ClientLevel lvl) {
        // No option gate, unlike biomeHolder.
        if (dim == null || biome == null || lvl == null
                || !lvl.dimension().location().equals(dim)) return null;
        return lvl.registryAccess().registryOrThrow(Registries.BIOME).getHolder(biome).orElse(null);
    }

    public static boolean sheltered() { return sheltered; }
    public static ResourceLocation sourceDim() { return sourceDim; }
    public static int y() { return y; }
    public static int sourceSeaLevel() { return seaLevel; }
    public static int sourceHeight() { return height; }
    /**
     * Keeps x and z but swaps in the received y once a source dimension has been received; before
     * that, the position is returned unchanged.
     */
    public static BlockPos atPlanariumHeight(BlockPos pos) {
        return sourceDim == null ? pos : new BlockPos(pos.getX(), y, pos.getZ());
    }

    /**
     * Applies the biome's temperature modifier to its base temperature, then cools the result by
     * 0.05 per 40 blocks above y 80; e.g. at y 120 it drops by 0.05.
     */
    public static float biomeTemperature(Holder<Biome> holder, BlockPos pos) {
        Biome value = holder.value();
        float temperature = value.getModifiedClimateSettings().temperatureModifier()
            .modifyTemperature(pos, value.getBaseTemperature());
        return pos.getY() > 80 ? temperature - ((pos.getY() - 80) * 0.05f / 40f) : temperature;
    }

    public static boolean underground() { return underground; }
}
