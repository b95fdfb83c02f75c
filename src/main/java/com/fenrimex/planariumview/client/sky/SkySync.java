package com.fenrimex.planariumview.client.sky;

import com.hollingsworth.arsnouveau.ArsNouveau;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.OutsideFluidView;
import com.fenrimex.planariumview.client.sound.OutsideAmbience;
import com.fenrimex.planariumview.integration.serene_seasons.SeasonColors;
import com.fenrimex.planariumview.core.config.Config;
import com.fenrimex.planariumview.mixin.client.LightTextureAccessor;
import com.fenrimex.planariumview.core.network.SkyPayload;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

/**
 * What the server says the sky above the jar is. Kept until replaced or cleared.
 */
public final class SkySync {

    /** Whose sky this is. */
    private static ResourceLocation dim;

    private static long syncedDayTime;
    private static long syncedGameTime;
    private static boolean daylightCycle;

    private static float rain;
    private static float thunder;

    private static int skyColor;
    private static int fogColor;

    /** The 0 to 15 sky and block light at the Planarium block, -1 when unknown. */
    private static int outsideSky = -1;
    private static int outsideBlock = -1;

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<String, String> lastLogged = new HashMap<>();

    /** A copy of the game's lightmap, swapped in by giantLight. */
    private static final ResourceLocation GIANT_LIGHTMAP = ResourceLocation.fromNamespaceAndPath("planariumview", "giant_lightmap");
    private static DynamicTexture giantTexture;
    private static boolean giantReady;
    private static final int[] lastWritten = new int[16 * 16];

    /** Whether lastWritten holds the lightmap we last wrote. */
    private static boolean hasWritten;
    private static boolean errorLogged;

    /** The entry points already logged. */
    private static final Set<String> hooksSeen = new HashSet<>();

    /** Whether the game is redoing the lightmap this frame. */
    private static boolean recomputing = true;

    /**
     * When false, a "lightmap" call made after a first write only records the current pixels.
     */
    public static void lightmapWillRecompute(boolean value) {
        recomputing = value;
    }

    /**
     * Called before a dynamic texture is sent to the GPU: when it is the game's lightmap,
     * it is rewritten first.
     */
    public static void beforeTextureUpload(DynamicTexture texture) {
        // Our own upload at the end of afterLightmapUpdate comes back through this hook. Without
        // the flag, the lightmap would be rewritten again while it is being sent.
        if (selfUpload) return;

        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.gameRenderer == null) return;
        LightTexture lightTexture = mc.gameRenderer.lightTexture();
        if (lightTexture == null) return;
        if (((LightTextureAccessor) lightTexture).planariumview$getTexture() != texture) return;

        // "envoi" marks the call as coming from the upload hook, so afterLightmapUpdate leaves the
        // sending to the game and does not upload a second time.
        afterLightmapUpdate(lightTexture, 0f, "envoi");
    }

    /** When the last GPU send went through. */
    private static long lastUploadHook = Long.MIN_VALUE / 2;
    private static long lastLightmapHook = Long.MIN_VALUE / 2;

    /** Set while we send the lightmap ourselves, so the upload hook ignores it. */
    private static boolean selfUpload;

    private static ResourceLocation vanillaLocation;

    public static final DimensionSpecialEffects EFFECTS = new SyncedEffects();

    private SkySync() {}

    public static void receive(SkyPayload payload) {
        var level = Minecraft.getInstance().level;
        dim = payload.pocketDim();
        syncedDayTime = payload.dayTime();
        // The client's game time at reception, so dayTime can advance the synced time by local
        // ticks.
        syncedGameTime = level != null ? level.getGameTime() : 0L;
        daylightCycle = payload.daylightCycle();
        rain = payload.rain();
        thunder = payload.thunder();
        skyColor = payload.skyColor();
        fogColor = payload.fogColor();
        outsideSky = payload.outsideSky();
        outsideBlock = payload.outsideBlock();
        sourceTypeId = payload.dimensionType();
        hasSky = payload.hasSky();
        planariumName = payload.planariumName();
        // The reflective lookup runs only when the effects id changes.
        if (!payload.effects().equals(sourceEffectsId)) {
            sourceEffectsId = payload.effects();
            sourceEffects = lookupEffects(sourceEffectsId);
        }
        logState("recu du serveur");
        if (LOGGER.isDebugEnabled() && level != null && inJar(level)) {
            var engine = level.getLightEngine();
            var sky = engine.getLayerListener(LightLayer.SKY);
            StringBuilder text = new StringBuilder()
                .append("cote client : type de dimension ")
                .append(level.dimensionTypeRegistration().unwrapKey()
                    .map(k -> k.location().toString()).orElse("?"))
                .append(" ciel ").append(level.dimensionType().hasSkyLight())
                .append(", moteur ").append(sky.getClass().getSimpleName())
                .append(", ciel au centre (y 40, 31, 16, 1) :");
            for (int y : new int[] {40, 31, 16, 1}) {
                text.append(' ').append(level.getBrightness(LightLayer.SKY, new BlockPos(16, y, 16)));
            }
            var section = sky.getDataLayerData(SectionPos.of(1, 1, 1));
            text.append(", section du centre ").append(section == null ? "absente" : section.isEmpty() ? "vide" : "presente");
            String line = text.toString();
            // Logged only when the line differs from the last one.
            if (!line.equals(lastLogged.get("client"))) {
                lastLogged.put("client", line);
                LOGGER.debug("[Planarium Panorama] Diagnostic du bocal : {}", line);
            }
        }

        // Rebuild the jar's lamps with the outside block light.
        JarLight.rebuild(WallColors.faceLight(), outsideBlock, WallColors.faceDim());
        if (level != null && inJar(level)) {
            JarLight.updateReach(level);
            JarLight.tickRemesh(level);
        }

        SeasonColors.receive(payload.seasonTicks());
    }

    public static void clear() {
        dim = null;
        // Rain, thunder and colors keep their values, but every reader checks dim, which is now
        // null.
        outsideSky = -1;
        outsideBlock = -1;
        SeasonColors.receive(-1);
        JarLight.clear();
    }

    /** Whether the jar follows the light coming from outside: outside light known, sky synced and lighting set to outside. */
    private static boolean followsOutsideLight(ClientLevel level) {
        // outsideSky -1 means unknown, and then the outside light is not followed.
        return outsideSky >= 0 && isActive(level) && Config.outsideLight();
    }

    /** The block light found at the Planarium block itself. */
    public static int outsideBlock() {
        return outsideBlock;
    }

    /** Whether the projectors should be lit from outside, in the jar and under the synced sky. */
    public static boolean projectorFollowsOutside() {
        ClientLevel level = Minecraft.getInstance().level;
        return inJar(level) && isActive(level) && Config.outsideLight();
    }

    /** In the jar, known dimension or not. */
    private static boolean inJar(ClientLevel level) {
        return level != null && level.dimensionTypeRegistration()
            .is(ArsNouveau.DIMENSION_TYPE_KEY);
    }

    /** What to pass to the projectors, so they light up from outside. */
    public static int projectorLight(int packedLight) {
        // Unknown block light (-1) becomes 0, and sky light is packed at a full 15.
        return followsOutsideLight(Minecraft.getInstance().level)
            ? LightTexture.pack(Math.max(0, outsideBlock), 15)
            : packedLight;
    }

    /**
     * Replace the sky light found in the lightmap by the light coming from outside, row by
     * row, keeping the block light. Without outside light, the bright jar map is written
     * instead. The game's own lightmap is first copied to the giant texture, and the result
     * is sent to the GPU ourselves unless we came from the upload hook.
     */
    public static void afterLightmapUpdate(LightTexture lightTexture, float partialTick,
                                           String entryPoint) {
        if (LOGGER.isDebugEnabled() && hooksSeen.add(entryPoint)) {
            LOGGER.debug("[Planarium Panorama] Lightmap : point d'entree '{}' actif", entryPoint);
        }

        // Entry points share a 2 second gate (2_000_000_000 ns). After an "envoi" call, every
        // other entry point returns for 2 s. After a "lightmap" call, the remaining ones return
        // for 2 s. This way each frame rewrites the lightmap from one source only.
        long now = System.nanoTime();
        boolean fresh = entryPoint.equals("envoi");
        if (fresh) {
            lastUploadHook = now;
        } else {
            // When the send is covered, we add nothing.
            if (now - lastUploadHook < 2_000_000_000L) return;
            // The lightmap point stands in for the other ones: one of the two is enough.
            if (entryPoint.equals("lightmap")) {
                lastLightmapHook = now;
            } else if (now - lastLightmapHook < 2_000_000_000L) {
                return;
            }
        }

        var mc = Minecraft.getInstance();
        LightTextureAccessor access = (LightTextureAccessor) lightTexture;
        var level = mc.level;
        boolean follow = followsOutsideLight(level);

        if (inJar(level) && isActive(level) && Config.realLighting()) try {
            NativeImage vanilla = access.planariumview$getLightPixels();
            if (vanilla == null) return;

            // This frame ends exactly as the previous one: nothing changed,
            // the texture already holds it.
            if (hasWritten && giantReady && sameAsWritten(vanilla)) return;

            // The game did not recompute the lightmap: only remember what it holds.
            if (hasWritten && giantReady && entryPoint.equals("lightmap") && !recomputing) {
                // Keeping lastWritten equal to what the texture holds lets the sameAsWritten check
                // skip the following frames.
                for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
                    lastWritten[y * 16 + x] = vanilla.getPixelRGBA(x, y);
                }
                return;
            }

            // Created and registered once, on the first frame that needs it.
            if (giantTexture == null) {
                giantTexture = new DynamicTexture(16, 16, false);
                mc.getTextureManager().register(GIANT_LIGHTMAP, giantTexture);
            }

            // A copy of the game's lightmap, taken before we overwrite it.
            int w = 16;
            int h = 16;
            // Copied first because sample reads neighbouring rows of the original map, while the
            // loop below overwrites vanilla in place.
            int[] source = new int[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                source[y * w + x] = vanilla.getPixelRGBA(x, y);
            }

            // The unchanged lightmap goes to the giant's texture.
            NativeImage giant = giantTexture.getPixels();
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                giant.setPixelRGBA(x, y, source[y * w + x]);
            }
            // The giant texture gets the game's unmodified map and is sent before vanilla is
            // overwritten below.
            giantTexture.upload();
            giantReady = true;

            var type = level.dimensionType();
            float outside = follow
                ? LightTexture.getBrightness(type, outsideSky)
                : 0f;

            // The row index is the sky light and the column is the block light. With ambient light
            // 0 and outsideSky 15, outside is 1 and mapped equals sky, so the map is unchanged.
            // With outsideSky 0, outside is 0 and every row takes row 0, the darkest sky.
            for (int sky = 0; sky < h; sky++) {
                float skyBrightness = LightTexture.getBrightness(type, sky);

                // The sky index whose brightness matches this row dimmed by the outside light.
                float mapped = inverseBrightness(type, skyBrightness * outside);

                for (int block = 0; block < w; block++) {
                    int color = follow
                        ? sample(source, block, mapped)
                        : arsBright(type, block, sky);
                    vanilla.setPixelRGBA(block, sky, color);
                    lastWritten[sky * w + block] = color;
                }
            }
            hasWritten = true;
            // From the upload hook the game sends the texture right after;
            // otherwise we send it ourselves.
            if (!fresh) {
                // The try/finally guarantees selfUpload is cleared. If an exception left it set,
                // beforeTextureUpload would ignore every later upload.
                selfUpload = true;
                try {
                    access.planariumview$getTexture().upload();
                } finally {
                    selfUpload = false;
                }
            }
            logState("lightmap du bocal appliquee");
        } catch (Exception e) {
            // Both flags drop, so the next frame rebuilds everything and giantLight starts no new
            // swap. The warning is logged only once.
            giantReady = false;
            hasWritten = false;
            if (!errorLogged) {
                errorLogged = true;
                LOGGER.warn("[Planarium Panorama] Impossible de preparer la lightmap du bocal", e);
            }
        } else {
            // Outside the jar, or with real lighting off, the flags drop. A later return to the
            // jar then does a full rewrite, and giantLight starts no swap meanwhile.
            giantReady = false;
            hasWritten = false;
            if (inJar(level)) {
                logState("lightmap du bocal non appliquee (eclairage "
                    + Config.LIGHTING.get() + ", active " + Config.enabled()
                    + ", bocal connu " + inKnownJar(level) + ")");
            }
        }
    }

    /**
     * The bright jar color for a cell: block light boosted, sky light as is, with the
     * player's gamma applied.
     */
    private static int arsBright(DimensionType type, int block, int sky) {
        // Block light is boosted by half, and each channel takes the larger of block and sky
        // light. Green and blue fall off faster than red as block light dims, so dim block light
        // gives a warm tint: at light 0.5, green is 0.41 and blue 0.275.
        float light = LightTexture.getBrightness(type, block) * 1.5F;
        float day = LightTexture.getBrightness(type, sky);

        float r = Mth.clamp(Math.max(light, day), 0.0F, 1.0F);
        float g = Mth.clamp(Math.max(light * ((light * 0.6F + 0.4F) * 0.6F + 0.4F), day), 0.0F, 1.0F);
        float b = Mth.clamp(Math.max(light * (light * light * 0.6F + 0.4F), day), 0.0F, 1.0F);

        float gamma = Math.max(0.0F, Minecraft.getInstance().options.gamma().get().floatValue());
        r = Mth.lerp(gamma, r, notGamma(r));
        g = Mth.lerp(gamma, g, notGamma(g));
        b = Mth.lerp(gamma, b, notGamma(b));
        // After gamma, each channel moves 4% toward 0.75. Example with block 0, sky 15 and ambient
        // 0: all channels are 1, notGamma keeps 1, and the lerp gives 0.99, written as 252.
        r = Mth.clamp(Mth.lerp(0.04F, r, 0.75F), 0.0F, 1.0F);
        g = Mth.clamp(Mth.lerp(0.04F, g, 0.75F), 0.0F, 1.0F);
        b = Mth.clamp(Mth.lerp(0.04F, b, 0.75F), 0.0F, 1.0F);

        // Packed with red in the low byte and blue at bits 16..23, the same layout getPixelRGBA
        // returns and sample reads.
        return 0xFF000000
            | ((int) (b * 255) << 16)
            | ((int) (g * 255) << 8)
            | (int) (r * 255);
    }

    /**
     * Computes 1 - (1 - v)^4, which brightens mid values: 0.5 becomes 0.9375, while 0 and 1 stay
     * put.
     */
    private static float notGamma(float value) {
        float inverse = 1.0F - value;
        return 1.0F - inverse * inverse * inverse * inverse;
    }

    private static boolean sameAsWritten(NativeImage image) {
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            if (image.getPixelRGBA(x, y) != lastWritten[y * 16 + x]) return false;
        }
        return true;
    }

    private static void logState(String step) {
        if (!LOGGER.isDebugEnabled()) return;
        String line = "ciel " + outsideSky + ", blocs " + outsideBlock;
        // Deduplicated per step, since this runs on every sync and lightmap write.
        if (!line.equals(lastLogged.get(step))) {
            lastLogged.put(step, line);
            LOGGER.debug("[Planarium Panorama] Lumiere au Planarium, {} : {}", step, line);
        }
    }

    /** The inverse of the vanilla brightness curve: given a brightness, what cell gives it. */
    private static float inverseBrightness(DimensionType type, float brightness) {
        // With ambient 1 every cell is fully bright and the division below would be by zero, so
        // the index is 15. Otherwise, with f = index / 15, it inverts brightness = f / (4 - 3f) as
        // f = 4h / (1 + 3h). Example: brightness 0.25 with ambient 0 gives h 0.25, f = 1 / 1.75 ≈
        // 0.571, index ≈ 8.6.
        float ambient = type.ambientLight();
        float h = ambient >= 1.0F
            ? 1.0F
            : Mth.clamp((brightness - ambient) / (1.0F - ambient), 0.0F, 1.0F);
        float ratio = 4.0F * h / (1.0F + 3.0F * h);
        return Mth.clamp(ratio * 15.0F, 0.0F, 15.0F);
    }

    /** Bilinear sample of the 16x16 lightmap at fractional coordinates. */
    private static int sample(int[] image, float blockIndex, float skyIndex) {
        // Indices are expected in 0..15. x1 and y1 stop at 15, so the last row and column read
        // themselves with a weight of zero. Example: skyIndex 7.5 averages rows 7 and 8 half and
        // half. blockIndex is always a whole number here, so fx is 0.
        int x0 = Mth.floor(blockIndex);
        int y0 = Mth.floor(skyIndex);
        int x1 = Math.min(x0 + 1, 15);
        int y1 = Math.min(y0 + 1, 15);
        float fx = blockIndex - x0;
        float fy = skyIndex - y0;

        int c00 = image[y0 * 16 + x0];
        int c10 = image[y0 * 16 + x1];
        int c01 = image[y1 * 16 + x0];
        int c11 = image[y1 * 16 + x1];

        // Alpha is forced opaque. The loop blends the three low bytes, each rounded and clamped to
        // 0..255.
        int result = 0xFF000000;
        // The color channels one at a time.
        for (int shift = 0; shift < 24; shift += 8) {
            float top = Mth.lerp(fx, (c00 >> shift) & 0xFF, (c10 >> shift) & 0xFF);
            float bottom = Mth.lerp(fx, (c01 >> shift) & 0xFF, (c11 >> shift) & 0xFF);
            int value = Mth.clamp(Math.round(Mth.lerp(fy, top, bottom)), 0, 255);
            result |= value << shift;
        }
        return result;
    }

    /** Swaps the lightmap texture location to the giant texture and back. */
    public static void giantLight(boolean on, float partialTick) {
        var access = (LightTextureAccessor) Minecraft.getInstance().gameRenderer.lightTexture();
        if (on) {
            // Swaps only once the giant texture holds a frame, and only when no swap is pending,
            // so vanillaLocation never gets the giant location.
            if (giantReady && vanillaLocation == null) {
                vanillaLocation = access.planariumview$getLocation();
                access.planariumview$setLocation(GIANT_LIGHTMAP);
            }
        } else if (vanillaLocation != null) {
            // Restored once. A second off call finds vanillaLocation null and does nothing.
            access.planariumview$setLocation(vanillaLocation);
            vanillaLocation = null;
        }
    }

    /** Whether this level is the dimension the last sync was about. */
    public static boolean inKnownJar(ClientLevel level) {
        return dim != null && level != null
            && level.dimension().location().equals(dim);
    }

    /** The server's rain, in the synced dimension only. */
    public static float rainLevel(ClientLevel level) {
        return dim != null && level != null && level.dimension().location().equals(dim)
            ? rain : 0.0F;
    }

    /** Depth of the weather renderers currently running, kept as a counter for nested entries. */
    private static int weatherScope;

    public static void enterWeatherScope() {
        weatherScope++;
    }

    /** At the start of the frame, in case an exception skipped one of the exits. */
    public static void resetWeatherScope() {
        weatherScope = 0;
    }

    public static void exitWeatherScope() {
        // Clamped so an extra exit cannot push the counter below zero and hide the next entry.
        weatherScope = Math.max(0, weatherScope - 1);
    }

    /** Whether a weather renderer is at work right now under the synced sky. */
    public static boolean inWeatherScope(ClientLevel level) {
        return weatherScope > 0 && skyActive(level);
    }

    /** The server's thunder, in the synced dimension only. */
    public static float thunderLevel(ClientLevel level) {
        return dim != null && level != null && level.dimension().location().equals(dim)
            ? thunder : 0.0F;
    }

    /** The locally resolved sky of the source dimension, null when it has the sky of the main world. */
    public static DimensionSpecialEffects sourceEffects() {
        return sourceEffects;
    }

    private static DimensionSpecialEffects sourceEffects;
    private static ResourceLocation sourceEffectsId;

    /** Looked up by reflection in NeoForge's effects manager; the overworld sky counts as none. */
    private static DimensionSpecialEffects lookupEffects(ResourceLocation id) {
        // The minecraft namespace and overworld effects give null, so the jar falls back to
        // EFFECTS. Any failure of the reflective call, Throwable included, also gives null.
        if (id == null || id.getNamespace().equals("minecraft")) return null;
        try {
            var manager = Class.forName("net.neoforged.neoforge.client.DimensionSpecialEffectsManager");
            Object found = manager.getMethod("getForType", ResourceLocation.class).invoke(null, id);
            if (found instanceof DimensionSpecialEffects effects
                && !(effects instanceof DimensionSpecialEffects.OverworldEffects)) {
                LOGGER.debug(
                    "[Planarium Panorama] Ciel de la dimension d'origine dans le bocal : {}", id);
                return effects;
            }
        } catch (Throwable e) {
            LOGGER.debug("[Planarium Panorama] Effets de dimension introuvables : {}", id, e);
        }
        return null;
    }

    /** Whether these effects are the source sky in use in the jar. */
    public static boolean usesSourceEffects(DimensionSpecialEffects effects) {
        // rawQuery is set while sourceCloudHeight reads the effects itself, so this check answers
        // false during that read.
        return !rawQuery && effects != null && effects == sourceEffects
            && skyActive(Minecraft.getInstance().level);
    }

    /** The cloud height of the source dimension's effects, NaN when unknown. */
    public static float sourceCloudHeight() {
        // A separate cache from sourceEffects that also keeps minecraft and overworld effects,
        // which lookupEffects turns into null. A failed lookup is cached as null for its id and
        // not retried until the id changes.
        ResourceLocation id = sourceEffectsId;
        if (id == null) return Float.NaN;
        if (!id.equals(anyEffectsId)) {
            anyEffectsId = id;
            anyEffects = null;
            try {
                var manager = Class.forName("net.neoforged.neoforge.client.DimensionSpecialEffectsManager");
                Object found = manager.getMethod("getForType", ResourceLocation.class).invoke(null, id);
                if (found instanceof DimensionSpecialEffects effects) anyEffects = effects;
            } catch (Throwable e) {
                LOGGER.debug("[Planarium Panorama] Effets de dimension introuvables : {}", id, e);
            }
        }
        if (anyEffects == null) return Float.NaN;
        rawQuery = true;
        try {
            return anyEffects.getCloudHeight();
        } finally {
            rawQuery = false;
        }
    }

    /** While we query the value of an instance ourselves, we shut off the redirection. */
    private static boolean rawQuery;

    /** Cache of the effects looked up by id. */
    private static DimensionSpecialEffects anyEffects;
    private static ResourceLocation anyEffectsId;

    /** Whether the source dimension has a sky at all. */
    private static boolean hasSky = true;

    /** True sky and sky being transmitted at the same time. */
    public static boolean skyActive(ClientLevel level) {
        return hasSky && isActive(level);
    }

    /** Effects for a source dimension without sky: no sky, the biome's fog color. */
    public static final DimensionSpecialEffects NO_SKY_EFFECTS = new NoSkyEffects();

    /**
     * What to paint behind the jar: no sky for a source without one, the source's own
     * effects when known, else the synced sky.
     */
    public static DimensionSpecialEffects jarEffects() {
        if (!hasSky) return NO_SKY_EFFECTS;
        // The no-sky check comes first, so a source without sky never gets its own effects.
        return sourceEffects != null ? sourceEffects : EFFECTS;
    }

    private static String planariumName = "";

    /** The jar's title, or the generic one while the name is still unknown. */
    public static Component jarTitle(ClientLevel level) {
        // A blank name counts as unknown.
        if (inKnownJar(level) && planariumName != null && !planariumName.isBlank()) {
            return Component.literal(planariumName);
        }
        return Component.translatable("block.ars_nouveau.planarium");
    }

    /**
     * Whether the outside is a closed cave, unless the camera sits in the fog of an
     * outside fluid.
     */
    public static boolean underground(ClientLevel level) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        // Fog from an outside fluid at the camera overrides the cave test.
        if (skyActive(level)
            && OutsideFluidView.fogAt(mc.gameRenderer.getMainCamera().getPosition()) != FogType.NONE) {
            return false;
        }
        return closedCave(level);
    }

    /** Dim sky at the Planarium, a roof above it and almost no open sky in view. */
    private static boolean closedCave(ClientLevel level) {
        // outsideSky >= 0 excludes the unknown value -1.
        return skyActive(level)
            && outsideSky >= 0 && outsideSky < 8
            && WeatherView.roofedAtPlanarium()
            && WeatherView.openSkyFraction() < 0.15f
            && ClientView.openSkyShare() < 0.01f;
    }

    /** The fog color of the known outside biome, else the synced one. */
    private static int biomeFogColor() {
        try {
            // Any exception while reading the biome falls back to the synced fog color.
            var holder = OutsideAmbience.knownBiomeHolder();
            if (holder != null) return fogColorOf(holder.value());
        } catch (Exception ignored) { }
        return fogColor;
    }

    /**
     * The biome's fog color with the outside ambience on, else the one of its modified
     * special effects.
     */
    public static int fogColorOf(net.minecraft.world.level.biome.Biome biome) {
        if (Config.outsideAmbience()) {
            // The top byte is masked off, leaving a plain RGB value.
            return biome.getFogColor() & 0xFFFFFF;
        }
        return biome.getModifiedSpecialEffects().getFogColor() & 0xFFFFFF;
    }

    /** The usual overworld fog color. */
    private static final int NORMAL_FOG = 0xC0D8FF;

    /** Whether the known biome paints a fog far from the usual one. */
    public static boolean customBiomeFog() {
        var holder = OutsideAmbience.knownBiomeHolder();
        if (holder == null) return false;
        int color = fogColorOf(holder.value());
        // Each channel is compared with NORMAL_FOG (C0, D8, FF), and a gap above 48 on any channel
        // counts. Example: black fog differs by 192 in red.
        boolean custom = Math.abs(((color >> 16) & 0xFF) - 0xC0) > 48
            || Math.abs(((color >> 8) & 0xFF) - 0xD8) > 48
            || Math.abs((color & 0xFF) - 0xFF) > 48;
        if (LOGGER.isDebugEnabled() && color != lastLoggedFog) {
            lastLoggedFog = color;
            LOGGER.debug("[Planarium Panorama] Brouillard du biome {} : #{} ({})",
                holder.unwrapKey().map(k -> k.location().toString()).orElse("?"),
                String.format("%06X", color),
                custom ? "special, garde au lieu du noir" : "normal");
        }
        return custom;
    }

    private static int lastLoggedFog = -1;

    public static boolean blackCave(ClientLevel level) {
        // Stricter than closedCave: sky light under 5 rather than 8, and no open sky at all in
        // view.
        boolean result = Config.darkCaves()
            && !customBiomeFog()
            && underground(level)
            && outsideSky < 5
            // Any open sky in view cancels it.
            && WeatherView.openSkyFraction() < 0.1f
            && ClientView.openSkyShare() <= 0.0f;
        // Logged on a change of state only: this runs every frame.
        if (LOGGER.isDebugEnabled()) {
            String state = Config.darkCaves() + "/" + underground(level) + "/" + result;
            if (!state.equals(lastCaveState)) {
                lastCaveState = state;
                LOGGER.debug(
                    "[Planarium Panorama] Caverne : option sombre {}, fermee {}, noire {}"
                        + " (ciel {}, colonnes ouvertes {} %, vue {} %)",
                    Config.darkCaves(),
                    underground(level),
                    result,
                    outsideSky,
                    Math.round(WeatherView.openSkyFraction() * 100),
                    Math.round(ClientView.openSkyShare() * 100));
            }
        }
        return result;
    }

    private static String lastCaveState = "";

    /** Like blackCave, judged on the closed cave alone, without the camera's fluid fog. */
    public static boolean blackWater(ClientLevel level) {
        return Config.darkCaves()
            && !customBiomeFog()
            && closedCave(level)
            && outsideSky < 5
            && WeatherView.openSkyFraction() < 0.1f
            && ClientView.openSkyShare() <= 0.0f;
    }

    /** Sky sync on and this level is the synced dimension. */
    public static boolean isActive(ClientLevel level) {
        return dim != null && level != null
            && Config.syncSky()
            && level.dimension().location().equals(dim);
    }

    private static ResourceLocation sourceTypeId;

    /** The synced day time, advanced with the game time while the daylight cycle runs. */
    public static long dayTime(ClientLevel level) {
        // Example: day time 1000 synced at game time 500, with game time now 700, gives 1200 with
        // the cycle on and 1000 with it off.
        long time = syncedDayTime;
        if (daylightCycle) {
            time += level.getGameTime() - syncedGameTime;
        }
        return time;
    }

    /** The time of day as the source dimension type counts it, else the vanilla curve. */
    public static float timeOfDay(ClientLevel level) {
        var source = sourceType(level);
        if (source != null) return source.timeOfDay(dayTime(level));

        // The vanilla curve: day time 6000 gives d 0 and 0. Day time 18000 gives d 0.5, e 0.5, and
        // 0.5.
        double d = Mth.frac(dayTime(level) / 24_000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0f;
    }

    /** The day time whose vanilla curve gives the same time of day, found by bisection. */
    public static long vanillaTicks(ClientLevel level) {
        double target = timeOfDay(level);

        // The curve rises steadily over d in 0..1, so bisection works, and 40 halvings leave an
        // error of 2^-40 in d. d 0 maps back to 6000 ticks and d 0.5 to 18000, and the day count
        // of dayTime is kept.
        double low = 0.0;
        double high = 1.0;
        for (int i = 0; i < 40; i++) {
            double d = (low + high) / 2.0;
            double value = (d * 2.0 + 0.5 - Math.cos(d * Math.PI) / 2.0) / 3.0;
            if (value < target) low = d; else high = d;
        }

        long ticks = Math.round(((low + high) / 2.0 + 0.25) * 24_000.0) % 24_000L;
        return Math.floorDiv(dayTime(level), 24_000L) * 24_000L + ticks;
    }

    /** The moon phase by the source dimension type, else the vanilla count. */
    public static int moonPhase(ClientLevel level) {
        var source = sourceType(level);
        if (source != null) return source.moonPhase(dayTime(level));
        // floorMod keeps the phase in 0..7.
        return Math.floorMod(dayTime(level) / 24_000L, 8);
    }

    /** The source dimension type id, null when no jar is synced. */
    public static ResourceLocation sourceDimensionType() {
        return dim != null ? sourceTypeId : null;
    }

    /**
     * The source dimension type from this client's registry, null when unknown or the same
     * as the level's own.
     */
    private static DimensionType sourceType(ClientLevel level) {
        var id = sourceTypeId;
        if (id == null) return null;
        var type = level.registryAccess().registry(Registries.DIMENSION_TYPE)
            .map(registry -> registry.get(id)).orElse(null);
        // A source type equal to the level's own gives null, so callers fall back to the vanilla
        // curve.
        return type != null && type != level.dimensionType() ? type : null;
    }

    /** The synced sky color, dimmed by the time of day and the weather. */
    public static Vec3 skyColor(ClientLevel level) {
        float time = timeOfDay(level);
        // Time of day 0 gives 1 (clamped from 2.5), 0.25 gives 0.5, and 0.5 gives 0.
        float brightness = Mth.clamp(Mth.cos(time * (float) (Math.PI * 2)) * 2.0f + 0.5f, 0.0f, 1.0f);

        float r = ((skyColor >> 16) & 0xFF) / 255f * brightness;
        float g = ((skyColor >> 8) & 0xFF) / 255f * brightness;
        float b = (skyColor & 0xFF) / 255f * brightness;

        // Rain and thunder grey the sky.
        if (rain > 0f) {
            // Luminance weights are 0.3, 0.59 and 0.11. Full rain keeps 25% of the color and
            // blends 75% toward 60% of its grey. Thunder then pulls further toward 20% of the
            // grey.
            float grey = (r * 0.3f + g * 0.59f + b * 0.11f) * 0.6f;
            float keep = 1.0f - rain * 0.75f;
            r = r * keep + grey * (1.0f - keep);
            g = g * keep + grey * (1.0f - keep);
            b = b * keep + grey * (1.0f - keep);
        }
        if (thunder > 0f) {
            float grey = (r * 0.3f + g * 0.59f + b * 0.11f) * 0.2f;
            float keep = 1.0f - thunder * 0.75f;
            r = r * keep + grey * (1.0f - keep);
            g = g * keep + grey * (1.0f - keep);
            b = b * keep + grey * (1.0f - keep);
        }

        // A lightning flash brightens the sky.
        if (level.getSkyFlashTime() > 0) {
            // Moves 45% toward a pale blue white (0.8, 0.8, 1.0).
            float flash = 0.45f;
            r = r * (1.0f - flash) + 0.8f * flash;
            g = g * (1.0f - flash) + 0.8f * flash;
            b = b * (1.0f - flash) + 1.0f * flash;
        }

        return new Vec3(r, g, b);
    }

    /** The synced sky. */
    private static final class SyncedEffects extends DimensionSpecialEffects {

        SyncedEffects() {
            super(Float.NaN, // cloud level
                true,        // hasGround
                SkyType.NORMAL,
                true,        // forceBrightLightmap
                false);      // constantAmbientLight
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
            // The biome's fog, dimmed with the brightness.
            Vec3 fog = Vec3.fromRGB24(biomeFogColor());
            // At brightness 0 the fog keeps 6% of red and green and 9% of blue. At 1 it is the
            // full biome color.
            return fog.multiply(
                brightness * 0.94f + 0.06f,
                brightness * 0.94f + 0.06f,
                brightness * 0.91f + 0.09f);
        }

        @Override
        public boolean forceBrightLightmap() {
            return false;
        }

        @Override
        public boolean isFoggyAt(int x, int z) {
            return false;
        }
    }

    /** The jar's effects for a source dimension without sky: no sky, the biome's fog color. */
    private static final class NoSkyEffects extends DimensionSpecialEffects {
        NoSkyEffects() {
            super(Float.NaN, false, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 getBrightnessDependentFogColor(Vec3 color, float brightness) {
            // Unlike SyncedEffects, the fog is not dimmed with the brightness.
            return Vec3.fromRGB24(biomeFogColor());
        }
        @Override
        public boolean forceBrightLightmap() { return false; }
        @Override
        public boolean isFoggyAt(int x, int z) { return false; }
    }
}
