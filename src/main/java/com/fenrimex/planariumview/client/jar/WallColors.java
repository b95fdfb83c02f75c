/*
 * Holds the client-side state of the lit jar walls. receive turns each face's source block-state
 * id into an RGB tint, stores the dimension, the per-face light and the tints in volatile fields,
 * signals a change when any of them differs, and rebuilds JarLight. colorOf caches one tint per
 * state id. It tries the light mod's own definition through reflection, then a saturation-weighted
 * average of the model's texture pixels, then WARM. register installs a dynamic proxy as that
 * mod's color provider for one wall block; the proxy answers through colorAt. notifyChanged
 * invalidates JarColor and signals section centres so the mod recomputes its colors.
 */
package com.fenrimex.planariumview.client.jar;

import com.fenrimex.planariumview.core.config.Config;

/**
 * Réception de l'état des éclairages des parois du côté client. Le payload ne porte pas les couleurs
 * mais les états des blocs sources : la teinte est calculée ici, par priorité :
 *  1. la définition de Contraption Lights pour ce bloc, si elle est disponible ;
 *  2. la couleur des textures du modèle, pour tous les autres blocs.
 */
public final class WallColors {

    /** Réponse « pas de couleur » au fournisseur de Contraption Lights. */
    private static final int PASS = -1;

    private WallColors() {
    }

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** Ambre par défaut quand aucune couleur n'est trouvée. */
    public static final int WARM = 0xFFB060;

    /**
     * null until the first payload, and again after clear; faceLight returns null while it is
     * null.
     */
    private static volatile net.minecraft.resources.ResourceLocation dim;
    /**
     * Light of each face, indexed like JarWalls.faceAt.
     */
    private static volatile int[] light = new int[JarWalls.FACES];
    private static volatile int[] colors = new int[JarWalls.FACES];
    /**
     * Tint per block-state id, failures included; emptied only by clear.
     */
    private static final java.util.Map<Integer, Integer> COLOR_CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Stays null until register succeeds, and notifyChanged does nothing without it.
     */
    private static java.lang.reflect.Method colorChanged;
    private static boolean registered;

    /** Enregistre le fournisseur de couleur des parois auprès de Contraption Lights. */
    public static void register() {
        // A failed attempt leaves registered false, so a later call tries again.
        if (registered || !com.fenrimex.planariumview.integration.contraption_lights.ColorCompat.present()) return;
        try {
            Class<?> api = Class.forName("xyz.atmerek.contraptionlights.api.ContraptionLightsApi");
            Class<?> provider = Class.forName("xyz.atmerek.contraptionlights.api.LightColorProvider");
            net.minecraft.world.level.block.Block wall = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .get(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("ars_nouveau", "dim_boundary"));
            // lightColor calls with a BlockPos as second argument go to colorAt, other lightColor
            // calls get PASS, and hashCode, equals and toString use identity so the proxy behaves
            // as a plain object.
            Object instance = java.lang.reflect.Proxy.newProxyInstance(
                provider.getClassLoader(), new Class<?>[] {provider}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.equals("lightColor") && args != null && args.length == 3
                            && args[1] instanceof net.minecraft.core.BlockPos position) return colorAt(position);
                    if (name.equals("lightColor")) return PASS;
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("toString")) return "PlanariumPanoramaWallColors";
                    return null;
                });
            // Invoked with a null target, as a static method.
            api.getMethod("registerLightColor", net.minecraft.world.level.block.Block.class, provider)
                .invoke(null, wall, instance);
            colorChanged = api.getMethod("lightColorChanged", net.minecraft.world.level.Level.class,
                net.minecraft.core.BlockPos.class);
            registered = true;
        } catch (Throwable t) {
            LOGGER.info("[Planarium Panorama] API de couleur de Contraption Lights indisponible, parois sans couleur", t);
        }
    }

    /** Couleur de la face de paroi éclairée à cette position, ou PASS. */
    private static int colorAt(net.minecraft.core.BlockPos position) {
        net.minecraft.client.multiplayer.ClientLevel level = net.minecraft.client.Minecraft.getInstance().level;
        net.minecraft.resources.ResourceLocation current = dim;
        int face;
        // Returns PASS when no state was received, there is no level, colored light is off, the
        // level is another dimension, the position is on no face, or the face is unlit; face is
        // only assigned once the earlier checks pass.
        if (current == null || level == null || !Config.jarColoredLight()
            || !level.dimension().location().equals(current)
            || (face = JarWalls.faceAt(position.getX(), position.getY(), position.getZ(), light)) < 0
            || light[face] <= 0) return PASS;
        return colors[face];
    }

    public static void receive(com.fenrimex.planariumview.core.network.WallPayload payload) {
        int[] next = new int[JarWalls.FACES];
        for (int i = 0; i < next.length; i++) {
            // A negative source id means the face has no source, so it gets WARM.
            next[i] = payload.sources()[i] < 0 ? WARM : colorOf(payload.sources()[i]);
        }
        // Compared before the fields are overwritten; equals against a null dim is false, so the
        // first payload always counts as a change.
        boolean changed = !payload.pocketDim().equals(dim) || !java.util.Arrays.equals(next, colors)
            || !java.util.Arrays.equals(payload.light(), light);
        dim = payload.pocketDim();
        light = payload.light();
        colors = next;
        if (changed) notifyChanged();
        // JarLight is rebuilt on every payload, changed or not.
        JarLight.rebuild(light, com.fenrimex.planariumview.client.sky.SkySync.outsideBlock(), dim);
    }

    /** Lumière par face ; null tant qu'aucun état n'est reçu. */
    public static int[] faceLight() {
        return dim == null ? null : light;
    }

    /** Teinte de la source de chaque face ; ambre quand la face n'a pas de source. */
    public static int[] faceColors() {
        return colors;
    }

    public static net.minecraft.resources.ResourceLocation faceDim() {
        return dim;
    }

    /** Les couleurs d'une face peuvent changer sur place : l'éclairage persistant se recalcule. */
    static void notifyChanged() {
        // Runs even when the mod cannot be notified.
        JarColor.invalidate();
        net.minecraft.client.multiplayer.ClientLevel level =
            net.minecraft.client.Minecraft.getInstance().level;
        // Un payload tardif ne doit pas recolorer les restes d'une autre dimension.
        if (colorChanged == null || level == null || dim == null
                || !level.dimension().location().equals(dim)) return;
        // Un signal au centre de chaque section de la jarre, borné à l'intérieur.
        for (int sx = -1; sx <= 2; sx++) {
            for (int sy = 0; sy <= 2; sy++) {
                for (int sz = -1; sz <= 2; sz++) {
                    int x = Math.max(JarWalls.MIN, Math.min(JarWalls.MAX, (sx << 4) + 8));
                    int y = Math.max(JarWalls.MIN_Y, Math.min(JarWalls.MAX_Y, (sy << 4) + 8));
                    int z = Math.max(JarWalls.MIN, Math.min(JarWalls.MAX, (sz << 4) + 8));
                    // The first failing call ends all remaining signals.
                    try { colorChanged.invoke(null, level, new net.minecraft.core.BlockPos(x, y, z)); }
                    catch (Throwable t) { return; }
                }
            }
        }
    }

    /** Teinte d'un bloc : définition CL si elle existe, textures en repli. */
    public static int colorOf(int stateId) {
        // Any failure inside the computation caches WARM, which stays until clear.
        return COLOR_CACHE.computeIfAbsent(stateId, id -> {
            int defined = definedColor(net.minecraft.world.level.block.Block.stateById(id));
            if (defined >= 0) return defined;
            try {
            net.minecraft.world.level.block.state.BlockState state =
                net.minecraft.world.level.block.Block.stateById(id);
            net.minecraft.client.resources.model.BakedModel model =
                net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModel(state);

            // Tous les sprites utilisés par le modèle, particules comprises.
            java.util.Set<net.minecraft.client.renderer.texture.TextureAtlasSprite> sprites =
                new java.util.HashSet<>();
            // A fixed seed makes quad selection the same on every call.
            net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
            for (net.minecraft.core.Direction direction
                    : net.minecraft.core.Direction.values()) {
                for (net.minecraft.client.renderer.block.model.BakedQuad quad
                        : model.getQuads(state, direction, random)) sprites.add(quad.getSprite());
            }
            for (net.minecraft.client.renderer.block.model.BakedQuad quad
                    : model.getQuads(state, null, random)) sprites.add(quad.getSprite());
            sprites.add(model.getParticleIcon());

            double r = 0;
            double g = 0;
            double b = 0;
            double total = 0;
            for (net.minecraft.client.renderer.texture.TextureAtlasSprite sprite : sprites) {
                net.minecraft.client.renderer.texture.SpriteContents contents = sprite.contents();
                com.mojang.blaze3d.platform.NativeImage image = originalImage(contents);
                if (image == null) continue;
                for (int y = 0; y < image.getHeight(); y++) {
                    for (int x = 0; x < image.getWidth(); x++) {
                        // The packed value has red in its lowest byte, then green, blue and alpha.
                        int abgr = image.getPixelRGBA(x, y);
                        int a = (abgr >>> 24) & 0xFF;
                        int pr = abgr & 0xFF;
                        int pg = (abgr >> 8) & 0xFF;
                        int pb = (abgr >> 16) & 0xFF;
                        int max = Math.max(pr, Math.max(pg, pb));
                        int min = Math.min(pr, Math.min(pg, pb));
                        // Pixels with alpha below 128 or a brightest channel below 170 are
                        // skipped.
                        if (a < 128 || max < 170) continue;
                        double sat = (double) (max - min) / max;
                        // Weight is saturation squared times brightness: pure red (255,0,0) weighs
                        // 255, while grey (200,200,200) has saturation 0 and adds nothing.
                        double weight = sat * sat * max;
                        r += pr * weight;
                        g += pg * weight;
                        b += pb * weight;
                        total += weight;
                    }
                }
            }
            // No qualifying pixel in any sprite gives WARM.
            if (total <= 0) return WARM;
            int cr = (int) Math.min(255, r / total);
            int cg = (int) Math.min(255, g / total);
            int cb = (int) Math.min(255, b / total);
            return (cr << 16) | (cg << 8) | cb;
            } catch (Throwable t) {
                // En cas d'échec, ambre par défaut.
                return WARM;
            }
        });
    }

    private static java.lang.reflect.Method resolveDefinition;
    private static boolean definitionsMissing;

    /** Définition CL de ce bloc ; -1 signifie « calculer par les textures ». */
    private static int definedColor(net.minecraft.world.level.block.state.BlockState state) {
        // After one failure, the definition lookup is never tried again.
        if (definitionsMissing) return -1;
        try {
            if (resolveDefinition == null) {
                resolveDefinition = Class.forName("xyz.atmerek.contraptionlights.light.color.LightSourceColor")
                    .getMethod("of", net.minecraft.world.level.block.state.BlockState.class);
            }
            float[] color = (float[]) resolveDefinition.invoke(null, state);
            if (color == null || color.length < 3) return -1;
            // CL déclare la couleur parfois en 0..1, parfois en 255 selon la définition.
            float scale = color[0] > 1f || color[1] > 1f || color[2] > 1f ? 1f : 255f;
            int r = Math.min(255, Math.round(color[0] * scale));
            int g = Math.min(255, Math.round(color[1] * scale));
            int b = Math.min(255, Math.round(color[2] * scale));
            return (r << 16) | (g << 8) | b;
        } catch (Throwable t) {
            definitionsMissing = true;
            LOGGER.info("[Planarium Panorama] Couleurs definies de Contraption Lights indisponibles, couleur tiree des textures");
            return -1;
        }
    }

    private static java.lang.reflect.Field imageField;

    /** Lit par réflexion l'image d'origine d'un sprite. */
    private static com.mojang.blaze3d.platform.NativeImage originalImage(
        net.minecraft.client.renderer.texture.SpriteContents contents) {
        try {
            // Found once by type: the first declared NativeImage field of SpriteContents.
            if (imageField == null) {
                for (java.lang.reflect.Field field : net.minecraft.client.renderer.texture.SpriteContents.class
                        .getDeclaredFields()) {
                    if (field.getType() == com.mojang.blaze3d.platform.NativeImage.class) {
                        field.setAccessible(true);
                        imageField = field;
                        break;
                    }
                }
            }
            // Without such a field, or on any error, null is returned and the sprite is skipped.
            return imageField == null ? null : (com.mojang.blaze3d.platform.NativeImage) imageField.get(contents);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void clear() {
        // light and colors keep their values, but faceLight reports null and colorAt returns PASS
        // until the next payload.
        dim = null;
        COLOR_CACHE.clear();
    }
}
