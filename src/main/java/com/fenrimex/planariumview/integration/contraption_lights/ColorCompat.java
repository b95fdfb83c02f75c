package com.fenrimex.planariumview.integration.contraption_lights;

import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;

import org.slf4j.Logger;

/**
 * Redirige les lumieres colorees de Contraption Lights vers les sections
 * du decor pendant que ce dernier est rendu.
 */
public final class ColorCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These are all resolved once when the class loads. When Contraption Lights is absent, CLEAR
     * and INVALIDATE stay null and the methods that use them return quietly.
     */
    private static final boolean COMPATIBLE = supportsSections();
    private static final Method CLEAR = find("clear");
    private static final Method INVALIDATE = find("invalidate", int.class, int.class, int.class);

    /**
     * Decalage propre a chaque monde factice : chaque monde est translate dans
     * son propre emplacement, au-dela du vrai monde, sur une grille de
     * SLOTS x SLOTS emplacements de SLOT blocs.
     */
    private static final Map<Object, int[]> WORLD_SLOTS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The base lies past the 30,000,000-block limit of a vanilla world. The grid spans 5,429 × 512
     * = 2,779,648 blocks, so the highest slot origin is 33,499,136, which still fits in an int.
     * Both the base and SLOT are multiples of 16, so every offset moves by whole sections.
     */
    private static final int BASE = 30_720_000;
    private static final int SLOT = 512;
    private static final int SLOTS = 5_429;

    private static final AtomicLong NEXT_SLOT = new AtomicLong();

    private static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    /**
     * Each context links to the one it replaced, forming a stack per thread. A null view means
     * color is suppressed inside that context.
     */
    private record Context(Context previous, SourceView view, int offsetX, int offsetZ) {
    }

    private ColorCompat() {
    }

    private static boolean supportsSections() {
        try {
            Class<?> engine = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightEngine");
            Class<?> scratch = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightEngine$Scratch");
            engine.getDeclaredMethod("colorSection", scratch, BlockAndTintGetter.class, int.class, int.class, int.class, boolean.class);
            return true;
        } catch (ClassNotFoundException e) {
            // Contraption Lights n'est pas charge : aucune couleur a
            // rediriger mais pas d'erreur a signaler non plus.
            return false;
        } catch (Throwable e) {
            // Le mod existe mais ne correspond plus a la structure utilisée.
            // Degrade la couleur proprement au lieu de faire tomber tout le rendu.
            LOGGER.warn("[Planarium Panorama] Redirection des couleurs du decor indisponible avec cette version de Contraption Lights", e);
            return false;
        }
    }

    private static Method find(String name, Class<?>... parameters) {
        try {
            Class<?> engine = Class.forName("xyz.atmerek.contraptionlights.light.color.ColorLightEngine");
            return engine.getMethod(name, parameters);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Vrai uniquement lorsqu'un contexte de rendu avec redirection des
     * couleurs est actif.
     */
    public static boolean building() {
        Context context = CONTEXT.get();
        return context != null && context.view() != null;
    }

    /**
     * Indique si une version compatible de Contraption Lights est présente.
     */
    public static boolean present() {
        return COMPATIBLE;
    }

    /**
     * Capture le contexte de rendu actif au moment de la création d'un quad
     * factice, pour le rappeler plus tard avec {@link #use}.
     */
    public static final class Scope {
        private final Context context;

        private Scope(Context context) {
            this.context = context;
        }
    }

    public static Scope capture() {
        return new Scope(CONTEXT.get());
    }

    /**
     * This pushes a new context and must be paired with end(). The config is checked again here,
     * not when the scope was captured.
     */
    public static void use(Scope scope) {
        Context previous = CONTEXT.get();
        Context saved = scope == null ? null : scope.context;
        // Un quad créé avec la couleur coupée ne doit jamais voir une couleur
        // apparaître après coup si la préférence change avant son rendu.
        CONTEXT.set(saved != null && Config.coloredLight()
                ? new Context(previous, saved.view(), saved.offsetX(), saved.offsetZ())
                : new Context(previous, null, 0, 0));
    }

    /**
     * Ouvre un contexte sans couleur, a refermer par {@link #end}.
     */
    public static void beginWithoutColor() {
        CONTEXT.set(new Context(CONTEXT.get(), null, 0, 0));
    }

    /**
     * Vrai dans un contexte sans couleur, par exemple entre
     * {@link #beginWithoutColor} et {@link #end}.
     */
    public static boolean suppressed() {
        Context context = CONTEXT.get();
        return context != null && context.view() == null;
    }

    public static void begin(BlockAndTintGetter fakeWorld) {
        Context previous = CONTEXT.get();
        if (!COMPATIBLE || fakeWorld == null || !Config.coloredLight()) {
            CONTEXT.set(new Context(previous, null, 0, 0));
            return;
        }
        // A world keeps the same slot for as long as it stays in the weak map. Indices are never
        // handed back, only reused once the counter wraps.
        int[] slot = WORLD_SLOTS.computeIfAbsent(fakeWorld, ignored -> allocate());
        CONTEXT.set(new Context(previous, new SourceView(fakeWorld, slot[0], slot[1]), slot[0], slot[1]));
    }

    private static int[] allocate() {
        long next = NEXT_SLOT.getAndIncrement();
        // Un parcours complet de la grille reutilise les slots : le cache de
        // CL est alors vide pour ne pas garder les sections d'anciens decors.
        long count = (long) SLOTS * SLOTS;
        // The grid holds 5,429² = 29,474,041 slots. The cache is cleared each time the counter
        // comes back to slot 0, but not on the first allocation. Worlds that still hold an old
        // slot may then share it with a new world.
        if (next > 0 && next % count == 0) clearCache();
        int index = (int) Math.floorMod(next, count);
        // Slots are laid out row by row. For example, index 5,430 gives column 1 and row 1, which
        // puts the origin at (30,720,512, 30,720,512).
        return new int[] {
                BASE + (index % SLOTS) * SLOT,
                BASE + (index / SLOTS) * SLOT
        };
    }

    /**
     * Invalide dans CL les sections touchees par un changement de blocs du
     * monde factice.
     */
    public static void blocksChanged(Object fakeWorld, Iterable<BlockPos> positions) {
        if (INVALIDATE == null || fakeWorld == null || positions == null) return;
        int[] slot = WORLD_SLOTS.get(fakeWorld);
        if (slot == null) return;
        Set<Long> sections = new HashSet<>();
        for (BlockPos p : positions) {
            // Only X and Z are moved; Y is shared by all slots. In slot 0, block x = 5 becomes
            // 30,720,005, which is section 1,920,000.
            int sx = (p.getX() + slot[0]) >> 4;
            int sy = p.getY() >> 4;
            int sz = (p.getZ() + slot[1]) >> 4;
            // The set makes sure each section is invalidated only once per call, even when many
            // positions fall inside it.
            if (sections.add(SectionPos.asLong(sx, sy, sz)))
                try {
                    INVALIDATE.invoke(null, sx, sy, sz);
                } catch (Throwable e) {
                    LOGGER.debug("[Planarium View] Contraption Lights : impossible d'effacer une section", e);
                    // The first failed call stops the rest of the invalidations.
                    return;
                }
        }
    }

    public static void end() {
        Context context = CONTEXT.get();
        // At the bottom of the stack the ThreadLocal is removed rather than set to null.
        if (context != null && context.previous() != null) {
            CONTEXT.set(context.previous());
        } else {
            CONTEXT.remove();
        }
    }

    public static BlockAndTintGetter sectionSource(BlockAndTintGetter level) {
        Context context = CONTEXT.get();
        return context != null && context.view() != null ? context.view() : level;
    }

    public static int sectionX(int sectionX) {
        Context context = CONTEXT.get();
        // The offsets are multiples of 16, so the shift by 4 is exact. The local variants below
        // undo it.
        return context != null && context.view() != null ? sectionX + (context.offsetX() >> 4) : sectionX;
    }

    public static int sectionZ(int sectionZ) {
        Context context = CONTEXT.get();
        return context != null && context.view() != null ? sectionZ + (context.offsetZ() >> 4) : sectionZ;
    }

    public static int localSectionX(int sectionX) {
        Context context = CONTEXT.get();
        return context != null && context.view() != null ? sectionX - (context.offsetX() >> 4) : sectionX;
    }

    public static int localSectionZ(int sectionZ) {
        Context context = CONTEXT.get();
        return context != null && context.view() != null ? sectionZ - (context.offsetZ() >> 4) : sectionZ;
    }

    private static void clearCache() {
        if (CLEAR == null) return;
        try {
            CLEAR.invoke(null);
        } catch (Throwable e) {
            LOGGER.debug("[Planarium View] Contraption Lights : impossible de vider le cache", e);
        }
    }
}
