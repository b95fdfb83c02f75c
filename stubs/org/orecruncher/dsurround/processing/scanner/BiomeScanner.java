// Stand-in for Dynamic Surroundings, written for this project's callers: surveys the biome the
// player is in for the ambience: under water, in a cave (covered, under the sea level), or the
// biome at the player. It surveys again when the biome there changes or the survey is cleared.
package org.orecruncher.dsurround.processing.scanner;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

import org.orecruncher.dsurround.config.BiomeInfo;
import org.orecruncher.dsurround.config.SyntheticBiome;
import org.orecruncher.dsurround.config.libraries.impl.BiomeLibrary;
import org.orecruncher.dsurround.config.libraries.impl.DimensionLibrary;

public class BiomeScanner {
    private final BiomeLibrary biomeLibrary;
    private final DimensionLibrary dimensionLibrary;
    private final CeilingScanner ceiling;
    private BiomeInfo surveyedBiome;
    private Holder<Biome> lastBiome;
    private boolean lastUnderwater;

    public BiomeScanner(BiomeLibrary biomeLibrary, DimensionLibrary dimensionLibrary, CeilingScanner ceiling) {
        this.biomeLibrary = biomeLibrary;
        this.dimensionLibrary = dimensionLibrary;
        this.ceiling = ceiling;
    }

    public void tick(long tickCount) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (mc.level == null || player == null) return;
        BlockPos pos = player.blockPosition();
        boolean underwater = player.isEyeInFluid(FluidTags.WATER);
        Holder<Biome> here = mc.level.getBiomeManager().getBiome(pos);
        if (surveyedBiome == null || underwater != lastUnderwater || here != lastBiome || tickCount % 20 == 0) {
            lastUnderwater = underwater;
            lastBiome = here;
            surveyedBiome = underwater ? biomeLibrary.getBiomeInfo(SyntheticBiome.UNDERWATER)
                    : resolveBiome(mc.level.getBiomeManager(), pos);
        }
    }

    private BiomeInfo resolveBiome(BiomeManager access, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (ceiling.isReallyInside() && pos.getY() < dimensionLibrary.getData(mc.level).getSeaLevel()) {
            return biomeLibrary.getBiomeInfo(SyntheticBiome.CAVE);
        }
        Holder<Biome> biome = access.getBiome(pos);
        return biome == null ? null : biomeLibrary.getBiomeInfo(biome);
    }

    /** The biome surveyed last, null before the first survey. */
    public BiomeInfo surveyedBiome() {
        return surveyedBiome;
    }
}
