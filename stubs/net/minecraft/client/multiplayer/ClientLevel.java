// Stand-in for Minecraft's ClientLevel, written for this project's callers: the level the client
// shows, with its clock and sky flash (run down each tick), its sky darkening, moon phase, horizon
// and cloud colour, and the local sounds and particles it hands to the client's sound manager and
// particle engine.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;
    private final DimensionSpecialEffects effects;
    private final ClientLevelData levelData = new ClientLevelData();
    private int skyFlashTime;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType) {
        super(dimension, registryAccess, dimensionType, true);
        this.chunkSource = new ClientChunkCache(this);
        this.effects = new DimensionSpecialEffects.OverworldEffects();
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    /** Faces darker the further they turn from the sky: bottom 0.5, sides 0.8 and 0.6, top 1. */
    @Override
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            default -> 0.6F;
        };
    }

    public <T> HolderGetter<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess().<T>registryOrThrow(registry).asLookup();
    }

    public RandomSource getRandom() {
        return random;
    }

    /** One client tick: the clock runs (the day while the daylight rule is on) and the sky flash fades. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        if (skyFlashTime > 0) {
            skyFlashTime--;
        }
    }

    /** The server's clock, as it sends it. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    public void setDayTime(long time) {
        dayTime = time;
    }

    public int getMoonPhase() {
        return dimensionType().moonPhase(getDayTime());
    }

    public ClientLevelData getLevelData() {
        return levelData;
    }

    public int getSkyFlashTime() {
        return skyFlashTime;
    }

    public void setSkyFlashTime(int time) {
        skyFlashTime = time;
    }

    /** The sky colour of the biome at the position, darker at night. */
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        int color = getBiome(BlockPos.containing(pos.x, pos.y, pos.z)).value().getModifiedSpecialEffects().getSkyColor();
        float light = daylight();
        return new Vec3((color >> 16 & 255) / 255.0F * light, (color >> 8 & 255) / 255.0F * light, (color & 255) / 255.0F * light);
    }

    /** The brightness of the sky, from 0.2 at night to 1 at noon, dimmed by rain and thunder. */
    public float getSkyDarken(float partialTick) {
        float light = 1.0F - Mth.clamp(1.0F - (Mth.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.2F), 0.0F, 1.0F);
        light *= (1.0F - getRainLevel(partialTick) * 5.0F / 16.0F) * (1.0F - getThunderLevel(partialTick) * 5.0F / 16.0F);
        return light * 0.8F + 0.2F;
    }

    /** The daylight of the time of day, 1 at noon, 0 at night. */
    private float daylight() {
        float angle = dimensionType().timeOfDay(getDayTime());
        return Mth.clamp(Mth.cos(angle * (float) (Math.PI * 2)) * 2.0F + 0.5F, 0.0F, 1.0F);
    }

    /** White by day, greyer at night and under rain. */
    public Vec3 getCloudColor(float partialTick) {
        float shade = (daylight() * 0.9F + 0.1F) * (1.0F - getRainLevel(partialTick) * 0.5F);
        return new Vec3(shade, shade, shade);
    }

    /** Drops the cached biome tints: this level caches none. */
    public void clearTintCaches() {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(random.nextLong()), x, y, z));
    }

    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, vx, vy, vz);
    }

    /** What the client knows of the world it is shown. */
    public static class ClientLevelData {
        /** Below this height the sky is drawn dark: a normal world's sea level. */
        public double getHorizonHeight(LevelHeightAccessor level) {
            return 63.0;
        }
    }
}
