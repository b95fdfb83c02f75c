// Stand-in for Minecraft's Level, written for this project's callers: a dimension's world. Its
// chunks (blocks, block entities, biomes) live in its chunk source, its light in the light
// engine, and its entities in a list.
package net.minecraft.world.level;

import net.minecraft.core.particles.ParticleOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public final RandomSource random = RandomSource.create();
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final RegistryAccess registryAccess;
    private final GameRules gameRules = new GameRules();
    /** The entities added to this level and not removed. */
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, Holder<DimensionType> dimensionType,
            boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
    }

    public abstract ChunkSource getChunkSource();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** The server of a server level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setRainLevel(float level) {
        rainLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    public void setThunderLevel(float level) {
        thunderLevel = Math.clamp(level, 0.0F, 1.0F);
    }

    /** How far the sky light is dimmed (0 by full day to 11), deeper at night and under rain and
     *  thunder; the game works it out each tick. */
    public int getSkyDarken() {
        float angle = dimensionType().timeOfDay(getDayTime());
        float daylight = Mth.clamp(Mth.cos(angle * (float) (Math.PI * 2)) * 2.0F + 0.5F, 0.0F, 1.0F);
        float light = daylight * (1.0F - getRainLevel(1.0F) * 5.0F / 16.0F) * (1.0F - getThunderLevel(1.0F) * 5.0F / 16.0F);
        return (int) ((1.0F - light) * 11.0F);
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    public int getHeight() {
        return dimensionType().height();
    }

    public int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    public int getSectionsCount() {
        return getHeight() >> 4;
    }

    public int getMinSection() {
        return getMinBuildHeight() >> 4;
    }

    /** One past the highest section. */
    public int getMaxSection() {
        return getMinSection() + getSectionsCount();
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - getMinSection();
    }

    public int getSectionIndex(int y) {
        return (y >> 4) - getMinSection();
    }

    public int getSectionYFromSectionIndex(int index) {
        return index + getMinSection();
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinBuildHeight() || y >= getMaxBuildHeight();
    }

    public LevelLightEngine getLightEngine() {
        return getChunkSource().getLightEngine();
    }

    /** The chunk, loaded if it was not. */
    public LevelChunk getChunk(int x, int z) {
        return getChunkSource().getChunk(x, z, true);
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunk(int x, int z) {
        return getChunkSource().hasChunk(x, z);
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean hasChunksAt(BlockPos from, BlockPos to) {
        for (int x = from.getX() >> 4; x <= to.getX() >> 4; x++) {
            for (int z = from.getZ() >> 4; z <= to.getZ() >> 4; z++) {
                if (!hasChunk(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? Blocks.AIR.defaultBlockState() : getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Flags as the game's (2 tells clients, 16 skips shape updates); false when nothing changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        return getChunk(pos).setBlockState(pos, state, (flags & 64) != 0) != null;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY()) ? null : getChunk(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        getChunk(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return getLightEngine().getLayerListener(layer).getLightValue(pos);
    }

    /** The first free height of the column at block X, Z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1;
    }

    /** A sound heard on this client only; the server's level plays none. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound,
                               net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    /** The players in this level; the server's level knows them. */
    public List<? extends net.minecraft.world.entity.player.Player> players() {
        return List.of();
    }

    /** An entity event (hurt, death, poof...) for the players that see the entity; sent by the server's level. */
    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    /** That the entity took damage, for the players that see it; sent by the server's level. */
    public void broadcastDamageEvent(Entity entity) {
    }

    /** A particle for the clients to show; the server's level shows none itself. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions options, boolean ignoreRange, double x, double y, double z,
                                         double vx, double vy, double vz) {
        addParticle(options, x, y, z, vx, vy, vz);
    }

    /** The sun's angle of the level's time, as a fraction of a turn. */
    public float getTimeOfDay(float partialTick) {
        return dimensionType().timeOfDay(getDayTime());
    }

    /** No face shading on the server; the client's level shades by face. */
    @Override
    public float getShade(net.minecraft.core.Direction direction, boolean shade) {
        return 1.0F;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /** The biomes of this level's cells, by block. */
    public BiomeManager getBiomeManager() {
        return new BiomeManager(this::getNoiseBiome, 0L);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(QuartPos.fromBlock(pos.getX()), QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()));
    }

    /** The biome of a 4x4x4 cell, in quart coordinates; heights outside the build range clamp to it. */
    public Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        int min = QuartPos.fromBlock(getMinBuildHeight());
        int max = QuartPos.fromBlock(getMaxBuildHeight() - 1);
        return getChunk(qx >> 2, qz >> 2).getNoiseBiome(qx, Math.clamp(qy, min, max), qz);
    }

    /** Every entity but {@code except} whose box meets the given one and which passes the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = getEntitiesOfClass(Entity.class, box, filter);
        found.remove(except);
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }
}
