package com.fenrimex.planariumview.client.jar;

import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

/** La couleur de l'éclairage intérieur du bocal, calculée avec Contraption Lights
 *  à partir de la brillance et de la teinte des faces du mur.
 *
 *  Tout passe par la réflexion : une absence d'API désactive la couleur sans
 *  casser le rendu. */
public final class JarColor {
    /**
     * The grid spans 32 cells in x and z and 33 in y. Sections 0..1 in x and z cover cells 0..31,
     * and section y=2 reaches only row 32. For example, cell (x=1, y=2, z=3) sits at (1*33+2)*32+3
     * = 1123, out of 32*33*32 = 33792 cells.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Les dimensions de la grille de couleur, indexée (x * HEIGHT + y) * SIZE + z. */
    private static final int SIZE = 32;
    private static final int HEIGHT = 33;

    /** Les cellules de couleur compactées (16 bits), ou vide quand rien n'est
     *  coloré, pour ne pas recalculer. */
    private static volatile short[] cells;
    /** La version courante : chaque invalidation la fait avancer, ce qui écarte
     *  les résultats de patch plus anciens. */
    private static volatile int version;
    /**
     * Once set by a reflection or build failure, this flag is never cleared, so apply, hasColor
     * and buildCells fall back to the original or empty result for good.
     */
    private static boolean failed;

    private static volatile Method srgbToLinear;
    private static Method brightness;
    private static Method toCell;

    /** Une section patchée, mémorisée avec le tableau d'origine et la version. */
    private record Patched(short[] original, int version, short[] result) {}

    /**
     * Keyed by the packed section position. An entry is reused only while the caller passes the
     * very same array instance and the version has not moved.
     */
    private static final Map<Long, Patched> PATCHED =
            new ConcurrentHashMap<>();

    private JarColor() {
    }

    /** Réinitialise les cellules et les sections patchées. */
    public static void invalidate() {
        // Cells are dropped before the version moves, so the next cells() call rebuilds the grid
        // and older cached patches no longer match.
        synchronized (JarColor.class) {
            cells = null;
            version++;
        }
        PATCHED.clear();
    }

    /** Greffe l'éclairage coloré de l'intérieur du bocal sur une section
     *  (sections 0..1, 0..2, 0..1) ; hors de ces sections, passe la main à
     *  {@link SubLevelLight}. Pendant la construction, utilise les cellules
     *  fournies par {@link #setMini}. */
    public static short[] apply(short[] original, int sx, int sy, int sz) {
        if (failed || !Config.jarColoredLight()) {
            return original;
        }
        // Outside the 2x3x2 sections covered by the grid, the array goes to SubLevelLight, except
        // during a build, when it is left untouched.
        if (sx < 0 || sx > 1 || sy < 0 || sy > 2 || sz < 0 || sz > 1) {
            return ColorCompat.building()
                    ? original : SubLevelLight
                    .colors(original, sx, sy, sz);
        }
        if (ColorCompat.building()) {
            return applyMini(original, sx, sy, sz);
        }
        short[] interior = cells();
        if (interior == null) {
            return original;
        }
        long key = SectionPos.asLong(sx, sy, sz);
        int currentVersion = version;
        Patched cached = PATCHED.get(key);
        if (cached != null && cached.original() == original
                && cached.version() == currentVersion) {
            return cached.result();
        }

        // Cloning keeps the caller's array unmodified. A null or short input is replaced by 4096
        // zeroed entries, so the result always holds at least one full section.
        short[] result = original != null && original.length >= 4096
                ? original.clone()
                : new short[4096];
        boolean changed = false;
        for (int ly = 0; ly < 16; ly++) {
            int y = (sy << 4) + ly;
            // Only the last section row reaches the grid top. With sy=2, ly=0 gives y=32 and ly=1
            // gives y=33, which stops the loop.
            if (y >= HEIGHT) {
                break;
            }
            for (int lz = 0; lz < 16; lz++) {
                int z = (sz << 4) + lz;
                for (int lx = 0; lx < 16; lx++) {
                    int x = (sx << 4) + lx;
                    int ours = interior[(x * HEIGHT + y) * SIZE + z] & 0xFFFF;
                    if (ours == 0) {
                        continue;
                    }
                    // This is the in-section index with y as the outer axis: 16*16*16 = 4096
                    // slots.
                    int index = ly << 8 | lz << 4 | lx;
                    int existing = result[index] & 0xFFFF;
                    // The top four bits of each value are compared, and the grid value also wins a
                    // tie.
                    if (((existing >> 12) & 0xF) <= ((ours >> 12) & 0xF)) {
                        result[index] = (short) ours;
                        // When the array has a second block of 4096 entries, the matching slot
                        // there is cleared together with the replaced value.
                        if (result.length > 4096 + index) {
                            result[4096 + index] = 0;
                        }
                        changed = true;
                    }
                }
            }
        }
        // When nothing was replaced, the original instance is cached and returned, so callers see
        // the same array as before.
        if (!changed) {
            result = original;
        }
        PATCHED.put(key, new Patched(original, currentVersion, result));
        return result;
    }

    /** Vrai si la couleur du bocal est active et calculable. */
    public static boolean hasColor() {
        return !failed && Config.jarColoredLight() && cells() != null;
    }

    static int revision() {
        return version;
    }

    /** Les cellules de couleur, calculées une fois puis mises en cache.
     *
     *  Null quand rien n'est coloré : le résultat vide est gardé pour ne pas
     *  recalculer à chaque appel. */
    static short[] cells() {
        short[] current = cells;
        if (current != null) {
            // An empty array marks a grid that was already computed with nothing coloured. Null
            // means it has not been built yet.
            return current.length == 0 ? null : current;
        }
        int builtVersion = version;
        current = build();
        synchronized (JarColor.class) {
            if (builtVersion == version) {
                cells = current;
            }
        }
        return current.length == 0 ? null : current;
    }

    private static short[] build() {
        return buildCells(WallColors.faceLight(), WallColors.faceColors(), null);
    }

    /** Calcule les cellules de couleur de la grille à partir de la lumière et de
     *  la couleur des faces ; les niveaux viennent de {@code levels} s'il est
     *  donné, sinon de {@link JarLight}. */
    public static short[] buildCells(int[] faces, int[] colors, byte[] levels) {
        // Both arrays are indexed up to 9, so each needs at least 10 entries.
        if (faces == null || colors == null || !reflect()) {
            return new short[0];
        }
        boolean any = false;
        for (int face : faces) {
            // If no face has positive light, the grid is never filled.
            any |= face > 0;
        }
        if (!any) {
            return new short[0];
        }
        try {
            short[] next = new short[SIZE * HEIGHT * SIZE];
            float[] value = new float[3];
            for (int x = 0; x < SIZE; x++) {
                float fx = (x + 0.5f) / SIZE;
                for (int y = 0; y < HEIGHT; y++) {
                    // Unlike x and z, y has no half-cell offset, so y=32 gives fy=1: the ceiling
                    // then weighs 1 and the floor 0.
                    float fy = (float) y / SIZE;
                    // Rows 0..6 take the lower part of each wall (even indices), and higher rows
                    // take the upper part.
                    boolean low = y < JarWalls.SPLIT_Y;
                    for (int z = 0; z < SIZE; z++) {
                        int level = levels != null
                                ? levels[(x * HEIGHT + y) * SIZE + z]
                                : JarLight.interiorLevel(x, y, z);
                        if (level <= 0) {
                            continue;
                        }

                        float fz = (z + 0.5f) / SIZE;
                        float r = 0;
                        float g = 0;
                        float b = 0;
                        float total = 0;
                        /* Les quatre parois (partie basse ou haute selon y),
                         * puis le sol et le plafond. */
                        int[] faceIndex = {
                                low ? 0 : 1, low ? 2 : 3, low ? 4 : 5,
                                low ? 6 : 7, 8, 9
                        };
                        // Each near[i] pairs with faceIndex[i]. For x=0, fx=0.015625, so the first
                        // wall gets 0.984 and, squared, a weight of about 0.969.
                        float[] near = {
                                1 - fx, fx, 1 - fz, fz, 1 - fy, fy
                        };
                        for (int i = 0; i < faceIndex.length; i++) {
                            int f = faceIndex[i];
                            /* Pondéré par le carré de la proximité de la face. */
                            float w = faces[f] * near[i] * near[i];
                            // Zero weights are skipped, for example the floor on row 32 or a face
                            // whose light is 0.
                            if (w <= 0) {
                                continue;
                            }
                            int c = colors[f];
                            r += ((c >> 16) & 0xff) * w;
                            g += ((c >> 8) & 0xff) * w;
                            b += (c & 0xff) * w;
                            total += w;
                        }
                        if (total <= 0) {
                            continue;
                        }

                        float strength = (float) brightness.invoke(null, (double) level);
                        float lr = (float) srgbToLinear.invoke(null,
                                Mth.clamp(r / total / 255f, 0f, 1f));
                        float lg = (float) srgbToLinear.invoke(null,
                                Mth.clamp(g / total / 255f, 0f, 1f));
                        float lb = (float) srgbToLinear.invoke(null,
                                Mth.clamp(b / total / 255f, 0f, 1f));
                        /* La teinte est normalisée sur son canal le plus fort,
                         * puis mise à l'échelle de la luminosité. */
                        float max = Math.max(lr, Math.max(lg, lb));
                        // A black average gives no hue and would divide by zero below.
                        if (max <= 0) {
                            continue;
                        }
                        // For example, lr=0.5, lg=0.25, lb=0 become 1, 0.5, 0 before scaling by
                        // strength.
                        value[0] = lr / max * strength;
                        value[1] = lg / max * strength;
                        value[2] = lb / max * strength;

                        next[(x * HEIGHT + y) * SIZE + z] =
                                (short) (int) toCell.invoke(null, value, 0);
                    }
                }
            }
            return next;
        } catch (Throwable e) {
            // Any exception from the reflected calls disables jar colour for the rest of the
            // session.
            failed = true;
            LOGGER.info("[Planarium Panorama] Couleur de l'interieur du bocal "
                    + "indisponible avec cette version de Contraption Lights", e);
            return new short[0];
        }
    }

    private static final Map<Long, Patched> MINI_PATCHED =
            new ConcurrentHashMap<>();
    private static volatile short[] miniCells;
    private static boolean tagFailed;

    private static Method tintMethod;
    private static Method fromLevels;

    public static void setMini(short[] cells) {
        MINI_PATCHED.clear();
        // A null or empty array counts as no cells. The cache is cleared because its entries
        // belong to the previous cells.
        miniCells = cells != null && cells.length > 0 ? cells : null;
    }

    public static void clearMini() {
        miniCells = null;
        MINI_PATCHED.clear();
    }

    /** Greffe les cellules fournies par {@link #setMini} sur une section, en
     *  gardant la plus forte des deux lumières. */
    private static short[] applyMini(short[] original, int sx, int sy, int sz) {
        short[] interior = miniCells;
        if (interior == null) {
            return original;
        }
        long key = SectionPos.asLong(sx, sy, sz);
        Patched cached = MINI_PATCHED.get(key);
        // This cache ignores the version and is reset only by setMini or clearMini.
        if (cached != null && cached.original() == original) {
            return cached.result();
        }
        short[] result = original != null && original.length >= 4096
                ? original.clone()
                : new short[4096];
        boolean changed = false;
        for (int ly = 0; ly < 16; ly++) {
            /* Décalé d'une case en hauteur dans la grille. */
            int y = (sy << 4) + ly + 1;
            // With the one-row offset, section y=2 starts at y=33 and is skipped entirely.
            if (y >= HEIGHT) {
                break;
            }
            for (int lz = 0; lz < 16; lz++) {
                int z = (sz << 4) + lz;
                for (int lx = 0; lx < 16; lx++) {
                    int x = (sx << 4) + lx;
                    int ours = interior[(x * HEIGHT + y) * SIZE + z] & 0xFFFF;
                    if (ours == 0) {
                        continue;
                    }
                    int index = ly << 8 | lz << 4 | lx;
                    int existing = result[index] & 0xFFFF;
                    if (((existing >> 12) & 0xF) <= ((ours >> 12) & 0xF)) {
                        result[index] = (short) ours;
                        if (result.length > 4096 + index) {
                            result[4096 + index] = 0;
                        }
                        changed = true;
                    }
                }
            }
        }
        if (!changed) {
            result = original;
        }
        MINI_PATCHED.put(key, new Patched(original, 0, result));
        return result;
    }

    /** Ajoute à la valeur compactée la teinte de la couleur RGB donnée, via
     *  Contraption Lights ; la rend inchangée si la teinte est nulle ou en cas
     *  d'échec. */
    public static int tagColor(int packed, int rgb) {
        // A lookup failure here sets only tagFailed, so grid colouring keeps working.
        if (tagFailed || failed || !reflect()) {
            return packed;
        }
        try {
            // The two methods are resolved together on first use.
            if (tintMethod == null) {
                Class<?> math = Class.forName(
                        "xyz.atmerek.contraptionlights.light.color.LightColorMath");
                tintMethod = math.getMethod("tint", float.class, float.class, float.class);
                fromLevels = Class.forName(
                        "xyz.atmerek.contraptionlights.light.color.ColorLightPayload")
                        .getMethod("fromLevels", int.class);
            }
            float r = (float) srgbToLinear.invoke(null, ((rgb >> 16) & 0xff) / 255f);
            float g = (float) srgbToLinear.invoke(null, ((rgb >> 8) & 0xff) / 255f);
            float b = (float) srgbToLinear.invoke(null, (rgb & 0xff) / 255f);
            int tint = (int) tintMethod.invoke(null, r, g, b);
            // A zero tint leaves the packed value as it was.
            if (tint == 0) {
                return packed;
            }
            return packed | (int) fromLevels.invoke(null, tint);
        } catch (Throwable e) {
            tagFailed = true;
            return packed;
        }
    }

    private static boolean reflect() {
        // A non-null srgbToLinear is taken as the sign that all three methods were resolved.
        if (srgbToLinear != null) {
            return true;
        }
        if (failed) {
            return false;
        }
        try {
            Class<?> math = Class.forName(
                    "xyz.atmerek.contraptionlights.light.color.LightColorMath");
            brightness = math.getMethod("brightness", double.class);
            toCell = math.getMethod("toCell", float[].class, int.class);
            srgbToLinear = math.getMethod("srgbToLinear", float.class);
            return true;
        } catch (Throwable e) {
            failed = true;
            return false;
        }
    }
}
