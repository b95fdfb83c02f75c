/*
 * Keeps the biome inside the jar matched to the planarium's outside biome. Every twentieth client
 * tick, if biome colors are enabled and the player is in the Ars Nouveau dimension type, it reads
 * the outside biome from OutsideAmbience and rewrites each loaded section that does not yet match.
 * Changed sections are marked dirty and tint caches are cleared. Two later redraws, 40 and 100
 * ticks on, then sweep a wider area. The tick counter and the two scheduled ticks are static state
 * shared between the tick handler and apply.
 */
package com.fenrimex.planariumview.client.jar;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/** Cale l'interieur du bocal sur le biome exterieur du planarium. */
public final class JarInteriorBiome {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Les chunks couverts par l'interieur du bocal. */
    private static final int MIN_CHUNK = -1;
    private static final int MAX_CHUNK = 2;

    private static int tick;
    /** Les ticks des deux redessins differes apres un changement. */
    private static int redrawAt1 = -1;
    private static int redrawAt2 = -1;
    /**
     * Debug output is written only when the biome differs from the last one logged, so reapplying
     * the same biome stays quiet.
     */
    private static Holder<Biome> lastLogged;

    private JarInteriorBiome() {
    }

    /**
     * Each call adds another listener, so calling it twice would advance tick twice per client
     * tick.
     */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(JarInteriorBiome::onClientTick);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        tick++;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // This runs before the 20-tick gate, so a scheduled tick always fires. The null level is
        // passed on, and redraw checks it itself.
        if (tick == redrawAt1 || tick == redrawAt2) {
            redraw(mc, level);
        }
        if (tick % 20 != 0) {
            return;
        }
        if (level == null || !Config.biomeColors()
                || !level.dimensionTypeRegistration()
                .is(ArsNouveau.DIMENSION_TYPE_KEY)) {
            return;
        }
        Holder<Biome> outside = OutsideAmbience.knownBiome(level);
        if (outside == null) {
            return;
        }
        try {
            apply(mc, level, outside);
        } catch (Exception e) {
            // A failure is only logged, and the next attempt comes twenty ticks later.
            LOGGER.warn("[Planarium Panorama] Impossible d'appliquer le biome "
                    + "exterieur au bocal", e);
        }
    }

    private static void apply(Minecraft mc, ClientLevel level,
                              Holder<Biome> outside) {
        boolean changed = false;
        int changedSections = 0;
        for (int cx = MIN_CHUNK; cx <= MAX_CHUNK; cx++) {
            for (int cz = MIN_CHUNK; cz <= MAX_CHUNK; cz++) {
                // Passing false means the chunk is neither loaded nor created. Chunks the client
                // does not hold come back null and are skipped.
                LevelChunk chunk = level.getChunkSource()
                        .getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;
                }
                LevelChunkSection[] sections = chunk.getSections();
                for (int i = 0; i < sections.length; i++) {
                    LevelChunkSection section = sections[i];
                    // Only the section's corner cell is compared. Because fill rewrites all 64
                    // cells, a filled section passes this check on later scans.
                    if (section.getNoiseBiome(0, 0, 0).equals(outside)) {
                        continue;
                    }
                    // The array index is offset by the level's lowest section, so index 0 maps to
                    // the bottom section rather than to Y 0.
                    int sectionY = level.getSectionYFromSectionIndex(i);
                    fill(section, outside, cx, sectionY, cz);
                    mc.levelRenderer.setSectionDirty(cx, sectionY, cz);
                    changed = true;
                    changedSections++;
                }
            }
        }
        if (changed) {
            // Clearing the tint caches makes grass, foliage and water colors resample the new
            // biome.
            level.clearTintCaches();
            /* Redessine encore deux fois, 40 puis 100 ticks plus tard. */
            redrawAt1 = tick + 40;
            redrawAt2 = tick + 100;
            if (!outside.equals(lastLogged)) {
                lastLogged = outside;
                LOGGER.debug("[Planarium Panorama] Biome de l'interieur du "
                                + "bocal : {} ({} sections)",
                        outside.unwrapKey()
                                .map(k -> k.location().toString()).orElse("?"),
                        changedSections);
            }
        }
    }

    /** Vide les caches de teinte et marque a redessiner les sections autour du
     *  bocal. */
    private static void redraw(Minecraft mc, ClientLevel level) {
        if (level == null || !level.dimensionTypeRegistration()
                .is(ArsNouveau.DIMENSION_TYPE_KEY)) {
            return;
        }
        level.clearTintCaches();
        /* Un anneau plus large que celui des chunks de l'interieur. */
        for (int cx = MIN_CHUNK - 1; cx <= MAX_CHUNK + 1; cx++) {
            for (int cz = MIN_CHUNK - 1; cz <= MAX_CHUNK + 1; cz++) {
                for (int sy = -1; sy <= 3; sy++) {
                    mc.levelRenderer.setSectionDirty(cx, sy, cz);
                }
            }
        }
    }

    /** Remplit une section de biomes : directement dans le conteneur quand il
     *  est modifiable, sinon par {@code fillBiomesFromNoise}. */
    private static void fill(LevelChunkSection section, Holder<Biome> outside,
                             int cx, int sectionY, int cz) {
        if (section.getBiomes() instanceof PalettedContainer<?> container) {
            @SuppressWarnings("unchecked")
            PalettedContainer<Holder<Biome>> biomes =
                    (PalettedContainer<Holder<Biome>>) container;
            // A section holds 4x4x4 biome cells, each covering 4x4x4 blocks, so these loops write
            // all 64.
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    for (int z = 0; z < 4; z++) {
                        biomes.getAndSet(x, y, z, outside);
                    }
                }
            }
            return;
        }
        // The resolver ignores its coordinates and sampler, so every cell gets the outside biome.
        // Section coordinates are turned into quart coordinates, for example section 2 becomes
        // quart 8.
        section.fillBiomesFromNoise(
                (x, y, z, sampler) -> outside, null,
                QuartPos.fromSection(cx), QuartPos.fromSection(sectionY),
                QuartPos.fromSection(cz));
    }
}
