/*
 * Gathers the animated block and fluid textures that a structure's block states use and keeps them
 * marked active in Sodium through reflection. Sodium's SpriteUtil is looked up lazily by sodium(),
 * which spritesOf and add call; markActive and markMini do nothing until that lookup has
 * succeeded. The main list is rebuilt by collect and grown by add, while per-structure mini lists
 * live in a weak map. Lists are always replaced, never changed in place.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Garde actives, aupres de Sodium, les textures animees du panorama.
 */
public final class GiantSprites {
    private GiantSprites() {}

    /** Releve les sprites animes d'une structure. */
    public static void collect(PlanariumRenderer.StructureRenderData data) {
        // Replaces the whole main list, so it becomes empty when data is null or Sodium is absent.
        animated = spritesOf(data);
    }

    /** Ajoute les sprites animes d'autres etats de blocs. */
    public static void add(Collection<BlockState> states) {
        // The sodium() call here also runs the one-time reflective lookup if nothing else has yet.
        if (states.isEmpty() || !sodium()) return;
        List<TextureAtlasSprite> extra = spritesOfStates(states);
        if (extra.isEmpty()) return;
        // The LinkedHashSet keeps the current order and drops duplicates. addAll returns false
        // when every extra sprite was already present, and the list is then left as it is. A new
        // list is built because animated may be the immutable List.of().
        Set<TextureAtlasSprite> merged = new LinkedHashSet<>(animated);
        if (merged.addAll(extra)) {
            animated = new ArrayList<>(merged);
        }
    }

    /** Sprites animes des mini-meshes, par structure. */
    private static final Map<PlanariumRenderer.StructureRenderData, List<TextureAtlasSprite>> MINI = Collections.synchronizedMap(new WeakHashMap<>());

    /** Nombre de graines essayees pour couvrir les variantes aleatoires des modeles. */
    private static final int VARIANT_SEEDS = 8;

    /**
     * Only non-empty lists are stored. The weak key lets an entry vanish once its render data is
     * no longer reachable.
     */
    public static void collectMini(PlanariumRenderer.StructureRenderData data) {
        if (data == null) return;
        List<TextureAtlasSprite> sprites = spritesOf(data);
        if (!sprites.isEmpty()) {
            MINI.put(data, sprites);
        }
    }

    /**
     * A non-null spriteUtil means an earlier collect or add already resolved the handles that mark
     * needs.
     */
    public static void markMini(PlanariumRenderer.StructureRenderData data) {
        if (data == null || spriteUtil == null) return;
        List<TextureAtlasSprite> sprites = MINI.get(data);
        if (sprites != null) {
            mark(sprites);
        }
    }

    private static List<TextureAtlasSprite> spritesOf(PlanariumRenderer.StructureRenderData data) {
        // Returns empty without Sodium, because the hasAnimation handle would be unresolved.
        if (data == null || data.statePosCache == null || !sodium()) return List.of();
        java.util.Set<BlockState> states = new java.util.HashSet<>();
        // Collecting into a set means each distinct block state is modelled once, however many
        // positions use it.
        for (CulledStatePos statePos : data.statePosCache) states.add(statePos.state);
        return spritesOfStates(states);
    }

    /** Les sprites animes portes par des etats de blocs. */
    private static List<TextureAtlasSprite> spritesOfStates(Collection<BlockState> states) {
        java.util.Set<TextureAtlasSprite> sprites = new java.util.HashSet<>();
        java.util.Set<BlockState> seen = new java.util.HashSet<>();
        // Graines fixes : les memes variantes de modele a chaque releve.
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create(42L);
        java.util.function.Function<net.minecraft.resources.ResourceLocation, TextureAtlasSprite> atlas =
                net.minecraft.client.Minecraft.getInstance().getTextureAtlas(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS);
        for (BlockState state : states) {
            if (state == null || !seen.add(state)) continue;
            // A state whose model or fluid lookup throws is skipped, and sprites found so far are
            // kept.
            try {
                net.minecraft.client.resources.model.BakedModel model =
                        net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModel(state);
                // Eight seeds cover random model variants. For example, seed 0 gives 42 and seed 1
                // gives 42 + 341873128712.
                for (int seed = 0; seed < VARIANT_SEEDS; seed++) {
                    random.setSeed(42L + seed * 341873128712L);
                    for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.values()) {
                        for (net.minecraft.client.renderer.block.model.BakedQuad quad : model.getQuads(state, dir, random)) {
                            sprites.add(quad.getSprite());
                        }
                    }
                    // Reseeding lets the unculled quads see the same random sequence that the face
                    // loop started from.
                    random.setSeed(42L + seed * 341873128712L);
                    for (net.minecraft.client.renderer.block.model.BakedQuad quad : model.getQuads(state, null, random)) {
                        sprites.add(quad.getSprite());
                    }
                }
                // Les fluides posent leurs quads a part : on prend leurs textures
                // immobile et coulante.
                net.minecraft.world.level.material.FluidState fluid = state.getFluidState();
                // Fluid textures are resolved in the block atlas through the NeoForge client fluid
                // extension.
                if (!fluid.isEmpty()) {
                    net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions extensions =
                            net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions.of(fluid);
                    sprites.add(atlas.apply(extensions.getStillTexture()));
                    sprites.add(atlas.apply(extensions.getFlowingTexture()));
                }
            } catch (Throwable ignored) {
            }
        }
        // On ne garde que les sprites animes.
        List<TextureAtlasSprite> result = new java.util.ArrayList<>();
        for (TextureAtlasSprite sprite : sprites) {
            try {
                // A null sprite, or a failed reflective call, simply leaves that sprite out.
                if (sprite != null && (boolean) hasAnimation.invoke(spriteUtil, sprite)) result.add(sprite);
            } catch (Throwable ignored) {
            }
        }
        return result;
    }

    private static List<TextureAtlasSprite> animated = List.of();

    /**
     * These handles are set only together with spriteUtil, by sodium().
     */
    private static java.lang.invoke.MethodHandle markActive;
    private static java.lang.invoke.MethodHandle hasAnimation;
    private static Object spriteUtil;
    /**
     * Remembers a failed lookup, so the reflection is tried at most once after a failure.
     */
    private static boolean missing;

    private static boolean sodium() {
        if (spriteUtil != null) return true;
        if (missing) return false;
        try {
            Class<?> type = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
            spriteUtil = type.getField("INSTANCE").get(null);
            java.lang.invoke.MethodHandles.Lookup lookup = java.lang.invoke.MethodHandles.publicLookup();
            markActive = lookup.findVirtual(type, "markSpriteActive",
                    java.lang.invoke.MethodType.methodType(void.class, TextureAtlasSprite.class));
            hasAnimation = lookup.findVirtual(type, "hasAnimation",
                    java.lang.invoke.MethodType.methodType(boolean.class, TextureAtlasSprite.class));
            return true;
        } catch (Throwable ignored) {
            // Pas de Sodium, ou son API n'a pas ces methodes.
            missing = true;
            // A later findVirtual can fail after spriteUtil was already set. Resetting it keeps
            // the rule that a non-null spriteUtil means every handle is ready.
            spriteUtil = null;
            return false;
        }
    }

    /** Signale a Sodium les sprites animes du panorama. */
    public static void markActive() {
        if (animated.isEmpty() || spriteUtil == null) return;
        // One failed call empties the main list, which stops further marking until the next
        // collect or add.
        if (!mark(animated)) {
            // L'appel a echoue : on cesse de marquer.
            animated = List.of();
        }
    }

    private static boolean mark(List<TextureAtlasSprite> sprites) {
        for (TextureAtlasSprite sprite : sprites) {
            try {
                markActive.invoke(spriteUtil, sprite);
            } catch (Throwable ignored) {
                // Stops at the first failure, after the earlier sprites in the list have already
                // been marked.
                return false;
            }
        }
        return true;
    }

    /** Oublie les sprites animes releves. */
    public static void clear() {
        // Only the main list is dropped; the mini lists in MINI stay.
        animated = List.of();
    }
}
