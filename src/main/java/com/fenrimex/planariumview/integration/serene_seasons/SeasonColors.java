package com.fenrimex.planariumview.integration.serene_seasons;

import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.sky.SkySync;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * Teinte les couleurs de vegetation des biomes (herbe/feuillage) avec les overlays de saison de
 * Serene Seasons, lus par reflexion.
 *
 * <ul>
 *   <li>Biome blackliste (tag): la couleur vanilla est rendue inchangee.</li>
 *   <li>Biome tropical: l'overlay de la saison tropicale; les autres: celui de la sous-saison.</li>
 *   <li>Biome "lesser color change": le resultat est interpole a 75 % vers la couleur d'origine.</li>
 *   <li>Multiplicateur de saturation different de -1: la saturation HSV du resultat est multipliee.</li>
 * </ul>
 * {@link #receive} declenche une reconstruction des chunks si les valeurs de saison changent. Sans
 * effet sans donnees de saison, hors scene, dans une dimension whitelistee par Serene Seasons, ou
 * quand les couleurs de biome sont desactivees.
 */
public final class SeasonColors {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Overlay+saturation de saison, independant du biome; null sans donnees de saison. */
    private static volatile Values values;
    /** Sous-saison courante ({@code Season.SubSeason}), pour la temperature; null aussi longtemps que {@link #values}. */
    private static volatile Object subSeason;
    /** Sous-saison courante en toutes lettres ("LATE_SPRING", ...), pour l'HUD; meme cycle de vie. */
    private static volatile String subSeasonName;
    /** Saison courante en toutes lettres ("SPRING", ...), pour l'HUD; meme cycle de vie. */
    private static volatile String seasonName;

    /** {@code SeasonHooks.getBiomeTemperatureInSeason(Season.SubSeason, Holder<Biome>, BlockPos)}, resolu paresseusement. */
    private static Method temperatureInSeason;
    private static boolean installed;

    /** Les overlays et saturations de saison; {@link #key()} sert a detecter les changements. */
    private record Values(int subGrass, int subFoliage, int tropGrass, int tropFoliage,
                          float subGrassSat, float subFoliageSat, float tropGrassSat, float tropFoliageSat) {
        /**
         * Floats are kept by their bit pattern so the whole state compares as one int array with
         * Arrays.equals.
         */
        public int[] key() {
            return new int[]{subGrass, subFoliage, tropGrass, tropFoliage,
                    Float.floatToIntBits(subGrassSat), Float.floatToIntBits(subFoliageSat),
                    Float.floatToIntBits(tropGrassSat), Float.floatToIntBits(tropFoliageSat)};
        }
    }

    private SeasonColors() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(SeasonColors::onClientTick);
    }

    /**
     * Au premier tick client ou Serene Seasons est charge, remplace une seule fois les resolvers
     * herbe/feuillage de BiomeColors par des resolvers qui appliquent {@link #apply} par-dessus ceux
     * d'origine. En cas d'echec, un avertissement est journalise et les couleurs restent vanilla.
     */
    private static void onClientTick(ClientTickEvent.Post event) {
        if (installed || !SeasonCompat.loaded()) {
            return;
        }
        // Set before the attempt so a failed install is not retried every tick; the listener stays
        // registered but returns at once afterwards.
        installed = true;
        try {
            // The originals are captured before the fields are replaced, so the new resolvers call
            // the vanilla ones and not themselves.
            ColorResolver grassInner = BiomeColors.GRASS_COLOR_RESOLVER;
            ColorResolver foliageInner = BiomeColors.FOLIAGE_COLOR_RESOLVER;
            BiomeColors.class.getField("GRASS_COLOR_RESOLVER")
                    .set(null, (ColorResolver) (biome, x, z) -> apply(true, biome, grassInner.getColor(biome, x, z)));
            BiomeColors.class.getField("FOLIAGE_COLOR_RESOLVER")
                    .set(null, (ColorResolver) (biome, x, z) -> apply(false, biome, foliageInner.getColor(biome, x, z)));
        } catch (Throwable t) {
            LOGGER.warn("[Planarium Panorama] Impossible d'ajouter les couleurs de saison de Serene Seasons", t);
        }
    }

    /**
     * Recoit le tick de cycle de saison du serveur, recalcule les overlays de saison et, s'ils ont
     * change, reconstruit le rendu des chunks.
     *
     * @param ticks tick du cycle de saison cote serveur, ou une valeur negative pour "desactive", ce qui
     *              efface les couleurs de saison et rend les couleurs brutes.
     */
    public static void receive(int ticks) {
        // compute may already have written subSeason and the names before failing; clearing them
        // here keeps them null whenever values is null.
        Values next = ticks < 0 || !SeasonCompat.loaded() ? null : compute(ticks);
        if (next == null) {
            subSeason = null;
            subSeasonName = null;
            seasonName = null;
        }
        // Published before the rebuild below, so chunks rebuilt from here already read the new
        // values.
        values = next;

        int[] key = next == null ? null : next.key();
        // Arrays.equals treats two nulls as equal, so repeated "disabled" calls, or a first call
        // without season data, trigger no rebuild.
        if (Arrays.equals(key, lastKey)) {
            return;
        }
        lastKey = key;

        Minecraft mc = Minecraft.getInstance();
        if (SkySync.inKnownJar(mc.level) && Config.biomeColors()) {
            mc.levelRenderer.allChanged();
            ClientView.rebuild();
        }
    }

    private static int[] lastKey;

    /**
     * Construit les overlays de saison depuis le tick de cycle, par reflexion sur Serene Seasons;
     * null si la lecture echoue.
     */
    private static Values compute(int ticks) {
        try {
            Object seasonTime = Class.forName("sereneseasons.season.SeasonTime")
                    .getConstructor(int.class).newInstance(ticks);
            Object sub = seasonTime.getClass().getMethod("getSubSeason").invoke(seasonTime);
            subSeason = sub;
            subSeasonName = ((Enum<?>) sub).name();
            Object season = sub.getClass().getMethod("getSeason").invoke(sub);
            seasonName = ((Enum<?>) season).name();
            Object tropical = seasonTime.getClass().getMethod("getTropicalSeason").invoke(seasonTime);

            Object cfg = SeasonCompat.seasonsConfig();
            boolean changeGrass = cfg.getClass().getField("changeGrassColor").getBoolean(cfg);
            boolean changeFoliage = cfg.getClass().getField("changeFoliageColor").getBoolean(cfg);

            Object summer = midSummer();
            // Couleur desactivee dans la config: MID_SUMMER sert pour la sous-saison comme pour la
            // saison tropicale.
            Object grassSrc = changeGrass ? sub : summer;
            Object grassTropical = changeGrass ? tropical : summer;
            Object foliageSrc = changeFoliage ? sub : summer;
            Object foliageTropical = changeFoliage ? tropical : summer;

            // The first four arguments are overlays and the last four saturations, each group
            // ordered sub-season grass, sub-season foliage, tropical grass, tropical foliage.
            return new Values(intCall(grassSrc, "getGrassOverlay"),
                    intCall(foliageSrc, "getFoliageOverlay"),
                    intCall(grassTropical, "getGrassOverlay"),
                    intCall(foliageTropical, "getFoliageOverlay"),
                    floatCall(grassSrc, "getGrassSaturationMultiplier"),
                    floatCall(foliageSrc, "getFoliageSaturationMultiplier"),
                    floatCall(grassTropical, "getGrassSaturationMultiplier"),
                    floatCall(foliageTropical, "getFoliageSaturationMultiplier"));
        } catch (Throwable t) {
            LOGGER.debug("[Planarium Panorama] Saison de Serene Seasons illisible", t);
            return null;
        }
    }

    private static Object midSummer() throws ClassNotFoundException {
        Class<? extends Enum> sub = (Class<? extends Enum>)
                Class.forName("sereneseasons.api.season.Season$SubSeason");
        // Used when Serene's config disables grass or foliage color change; a missing constant
        // throws, which compute turns into null.
        return Enum.valueOf(sub, "MID_SUMMER");
    }

    private static int intCall(Object target, String name) throws ReflectiveOperationException {
        Method m = target.getClass().getMethod(name);
        // The cast unboxes the reflected result; a non-int return throws ClassCastException,
        // caught in compute.
        return (int) m.invoke(target);
    }

    private static float floatCall(Object target, String name) throws ReflectiveOperationException {
        Method m = target.getClass().getMethod(name);
        return (float) m.invoke(target);
    }

    /** Saison courante en toutes lettres (HUD), ou null hors scene ou sans donnees de saison. */
    public static String outsideSeason() {
        if (!SkySync.inKnownJar(Minecraft.getInstance().level)) {
            return null;
        }
        return seasonName;
    }

    /** Sous-saison courante en toutes lettres (HUD), ou null hors scene ou sans donnees de saison. */
    public static String outsideSubSeason() {
        if (!SkySync.inKnownJar(Minecraft.getInstance().level)) {
            return null;
        }
        return subSeasonName;
    }

    /**
     * Temperature du biome a la sous-saison courante
     * ({@code SeasonHooks.getBiomeTemperatureInSeason}). Renvoie {@link Float#NaN} sans donnees de
     * saison, sans biome, hors scene, ou si l'appel echoue.
     */
    public static float outsideTemperature(Holder<Biome> biome, BlockPos pos) {
        Object sub = subSeason;
        if (sub == null || biome == null
                || !SkySync.inKnownJar(Minecraft.getInstance().level)) {
            return Float.NaN;
        }
        try {
            // Resolved against the runtime class of the sub-season object held at the first call.
            if (temperatureInSeason == null) {
                temperatureInSeason = Class.forName("sereneseasons.season.SeasonHooks")
                        .getMethod("getBiomeTemperatureInSeason",
                                sub.getClass(), Holder.class, BlockPos.class);
            }
            // The cast unboxes the reflected result; any failure yields NaN, and while the Method
            // is still null the lookup is tried again on the next call.
            return (float) temperatureInSeason.invoke(null, sub, biome, pos);
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    /** Applique l'overlay (et la saturation) de la saison courante a une couleur de biome vanilla resolue. */
    private static int apply(boolean grass, Biome biome, int raw) {
        Values v = values;
        if (v == null || !Config.biomeColors()) {
            return raw;
        }

        ClientLevel level = Minecraft.getInstance().level;
        if (!SkySync.inKnownJar(level) || SeasonCompat.whitelisted(level.dimension())) {
            return raw;
        }

        // Tags are read once per Biome instance, through the level current at that first lookup.
        int flags = FLAGS.computeIfAbsent(biome, b -> flags(level, b));
        // The blacklist takes precedence over the tropical and lesser-change flags.
        if ((flags & BLACKLISTED) != 0) {
            return raw;
        }
        boolean tropical = (flags & TROPICAL) != 0;
        int overlay = grass
                ? (tropical ? v.tropGrass() : v.subGrass())
                : (tropical ? v.tropFoliage() : v.subFoliage());
        float sat = grass
                ? (tropical ? v.tropGrassSat() : v.subGrassSat())
                : (tropical ? v.tropFoliageSat() : v.subFoliageSat());

        // An overlay of exactly 0x00FFFFFF leaves the color untouched; blending it anyway would
        // change it: a channel of 100 under 255 gives multiply(200, 255) = 200.
        int color = overlay == 0x00FFFFFF ? raw : overlayBlend(raw, overlay);
        if ((flags & LESSER) != 0) {
            // Keeps 25 % of the seasonal color and 75 % of raw: a channel of 100 against raw 200
            // gives 100 * 0.25 + 200 * 0.75 = 175.
            color = mix(color, raw, 0.75f);
        }
        // Saturation comes last, on the blended and possibly mixed color; -1 means no change.
        return sat != -1f ? saturate(color, sat) : color;
    }

    private static final Map<Biome, Integer> FLAGS = new ConcurrentHashMap<>();
    private static final int BLACKLISTED = 1;
    private static final int TROPICAL    = 1 << 1;
    private static final int LESSER      = 1 << 2;

    private static int flags(ClientLevel level, Biome biome) {
        Holder<Biome> holder = level.registryAccess().registryOrThrow(Registries.BIOME).wrapAsHolder(biome);
        int flags = 0;
        if (holder.is(SeasonCompat.BLACKLISTED)) {
            flags |= BLACKLISTED;
        }
        if (holder.is(SeasonCompat.TROPICAL)) {
            flags |= TROPICAL;
        }
        if (holder.is(SeasonCompat.LESSER_CHANGE)) {
            flags |= LESSER;
        }
        return flags;
    }

    /** (a / 255) * (b / 255) * 255. */
    private static int multiply(int a, int b) {
        float fa = a / 255.0f;
        float fb = b / 255.0f;
        // Truncates: (200 / 255) * (200 / 255) * 255 = 156.86 becomes 156.
        return (int) (fa * fb * 255.0f);
    }

    /**
     * Melange "overlay" d'une composante {@code over} sur {@code under}: multiplication sous 128,
     * ecran au-dessus.
     */
    private static int overlayChannel(int under, int over) {
        // Worked example: under 100, over 200 gives multiply(200, 200) = 156; under 200, over 100
        // gives 255 - multiply(110, 155) = 255 - 66 = 189.
        return under < 128
                ? multiply(2 * under, over)
                : 255 - multiply(2 * (255 - under), 255 - over);
    }

    /** Applique {@link #overlayChannel} a chaque canal RGB; l'alpha n'est pas conserve. */
    private static int overlayBlend(int under, int over) {
        int r = overlayChannel((under >> 16) & 0xFF, (over >> 16) & 0xFF);
        int g = overlayChannel((under >> 8) & 0xFF, (over >> 8) & 0xFF);
        int b = overlayChannel(under & 0xFF, over & 0xFF);
        // The result always has alpha 0, whatever the alpha of under.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /** Interpole lineairement chaque canal ARGB de a vers b. */
    private static int mix(int a, int b, float r) {
        r = Math.max(0f, Math.min(1f, r));
        // r is clamped to 0..1 and weights b: r = 0 returns a, r = 1 returns b.
        float ir = 1 - r;
        int a_ = (int) (((a >> 24) & 0xFF) * ir + ((b >> 24) & 0xFF) * r);
        int r_ = (int) (((a >> 16) & 0xFF) * ir + ((b >> 16) & 0xFF) * r);
        int g_ = (int) (((a >> 8) & 0xFF) * ir + ((b >> 8) & 0xFF) * r);
        int b_ = (int) ((a & 0xFF) * ir + (b & 0xFF) * r);
        return (a_ << 24) | (r_ << 16) | (g_ << 8) | b_;
    }

    /** Multiplie la saturation HSV de {@code color}; l'alpha n'est pas conserve. */
    private static int saturate(int color, float factor) {
        double r = ((color >> 16) & 0xFF) / 255.0;
        double g = ((color >> 8) & 0xFF) / 255.0;
        double b = (color & 0xFF) / 255.0;

        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double delta = max - min;
        double h;
        double s;
        if (delta < 0.00001 || max <= 0) {
            // Gris ou noir: teinte indefinie, saturation nulle.
            h = 0;
            s = 0;
        } else {
            s = delta / max;
            if (r >= max) {
                h = (g - b) / delta;
            } else if (g >= max) {
                h = 2.0 + (b - r) / delta;
            } else {
                h = 4.0 + (r - g) / delta;
            }
            h *= 60;
            if (h < 0) {
                h += 360;
            }
        }

        // Example: factor 0.5 on pure red (255, 0, 0) halves s from 1 to 0.5 and gives (255, 127,
        // 127); factor 0 or a grey input yields grey at value max.
        s *= factor;
        double v = max;
        double nr;
        double ng;
        double nb;
        if (s <= 0) {
            nr = ng = nb = v;
        } else {
            // Wrapping 360 to 0 keeps the sector index i within 0..5 for the switch.
            h = h >= 360 ? 0 : h / 60;
            int i = (int) h;
            double f = h - i;
            double p = v * (1 - s);
            double q = v * (1 - s * f);
            double t = v * (1 - s * (1 - f));
            switch (i) {
                case 0 -> { nr = v; ng = t; nb = p; }
                case 1 -> { nr = q; ng = v; nb = p; }
                case 2 -> { nr = p; ng = v; nb = t; }
                case 3 -> { nr = p; ng = q; nb = v; }
                case 4 -> { nr = t; ng = p; nb = v; }
                default -> { nr = v; ng = p; nb = q; }
            }
        }

        // Truncation, not rounding: 0.5 * 255 becomes 127.
        int ir = (int) (nr * 255.0);
        int ig = (int) (ng * 255.0);
        int ib = (int) (nb * 255.0);
        return ((ir & 0xFF) << 16) | ((ig & 0xFF) << 8) | (ib & 0xFF);
    }
}
