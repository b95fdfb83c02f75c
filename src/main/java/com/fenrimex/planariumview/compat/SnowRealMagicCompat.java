package com.fenrimex.planariumview.compat;

import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Support de Snow Real Magic dans le rendu planetaire, entierement par reflexion.
 * <ul>
 *   <li>un bloc {@code SnowVariant} est rendu par {@code ClientHooks.renderHook} de SRM, avec un
 *       {@code RenderAPI} qui peint chaque partie via le {@link Painter};</li>
 *   <li>la moitie haute d'une plante double posee sur un {@code SnowVariant} est rendue avec sa
 *       variante enneigee.</li>
 * </ul>
 * Si SRM est absent ou incompatible, tout renvoie false et le chemin normal s'applique.
 */
public final class SnowRealMagicCompat {

    /** Peint un modele de bloc a la pose donnee. */
    public interface Painter {
        void paint(BlockState state, BakedModel model, PoseStack pose);
    }

    private static boolean checked;
    private static Class<?> snowVariant;
    private static Class<?> renderApi;
    private static Method renderHook;
    private static Method getRenderData;
    private static Method camo;
    private static Method options;

    private SnowRealMagicCompat() {}

    private static boolean ready() {
        if (!checked) {
            // Checked only once; any failed lookup nulls snowVariant, so ready() stays false for
            // the session even if other fields were resolved.
            checked = true;
            try {
                snowVariant = Class.forName("snownee.snow.block.SnowVariant");
                renderApi = Class.forName("snownee.snow.client.RenderAPI");
                Class<?> clientHooks = Class.forName("snownee.snow.client.ClientHooks");
                Class<?> renderData = Class.forName("snownee.snow.block.entity.RenderData");
                Class<?> optionsType = Class.forName("snownee.snow.block.entity.SnowBlockEntity$Options");
                renderHook = clientHooks.getMethod("renderHook", BlockState.class, BlockState.class,
                        optionsType, RenderType.class, renderApi);
                camo = renderData.getMethod("camo");
                options = renderData.getMethod("options");
            } catch (Throwable t) {
                snowVariant = null;
            }
        }
        return snowVariant != null;
    }

    /**
     * Rend {@code state} via SRM s'il s'agit d'un bloc enneige de SRM (ou de la moitie haute d'une
     * plante posee dessus), en peignant chaque partie via {@code painter}.
     *
     * @return true si le bloc a ete pris en charge; sinon le chemin normal s'applique.
     */
    public static boolean render(BlockAndTintGetter blockAccess, BlockState state, BlockPos pos,
                                 RenderType layer, PoseStack pose, Painter painter) {
        if (!ready()) {
            return false;
        }
        if (!snowVariant.isInstance(state.getBlock())) {
            return upperPlant(blockAccess, state, pos, layer, pose, painter);
        }
        try {
            BlockEntity be = blockAccess.getBlockEntity(pos);
            if (be == null) {
                return false;
            }
            if (getRenderData == null) {
                // Resolue sur la classe concrete du bloc-entite.
                getRenderData = be.getClass().getMethod("getRenderData");
            }
            Object data = getRenderData.invoke(be);
            if (data == null) {
                return false;
            }
            BlockState camoState = (BlockState) camo.invoke(data);
            Object camoOptions = options.invoke(data);
            RandomSource random = RandomSource.create();
            Object api = Proxy.newProxyInstance(renderApi.getClassLoader(), new Class<?>[]{renderApi},
                    (proxy, method, args) -> switch (method.getName()) {
                        case "level" -> blockAccess;
                        case "pos" -> pos;
                        // Le bloc lui-meme: modele deballe; le camouflage: sa variante enneigee.
                        case "render" -> {
                            BlockState shape = (BlockState) args[0];
                            // Identity comparison: the block's own shape gets the model SRM wraps,
                            // any other shape (the camouflage) its snowy variant when it has one.
                            BakedModel model = shape == state ? unwrap((BakedModel) args[1])
                                    : variant((BakedModel) args[1]);
                            double yOffset = ((Number) args[2]).doubleValue();
                            // Reseeded with a fixed value before each query so the render-type
                            // lookup gives the same answer on every call.
                            random.setSeed(42L);
                            // A null layer paints every part; otherwise a part whose model lacks
                            // this layer is skipped and reports false.
                            if (layer != null && !model.getRenderTypes(shape, random,
                                    ModelData.EMPTY).contains(layer)) {
                                yield false;
                            }
                            pose.pushPose();
                            if (yOffset != 0.0) {
                                pose.translate(0.0, yOffset, 0.0);
                            }
                            try {
                                painter.paint(shape, model, pose);
                            } finally {
                                pose.popPose();
                            }
                            yield true;
                        }
                        // Proxy routes Object methods through this handler too, so they are
                        // answered here; every other RenderAPI method returns null.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        case "toString" -> "PlanariumPanoramaRenderAPI";
                        default -> null;
                    });
            renderHook.invoke(null, state, camoState, camoOptions, layer, api);
            // True once the hook returns, whether or not any part was painted, so the normal path
            // does not draw the block again.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Moitie haute d'une plante double dont la moitie basse est un {@code SnowVariant}: peinte avec
     * la variante enneigee de son modele, si elle en a une.
     */
    private static boolean upperPlant(BlockAndTintGetter blockAccess, BlockState state, BlockPos pos,
                                      RenderType layer, PoseStack pose, Painter painter) {
        try {
            if (!state.hasProperty(DoublePlantBlock.HALF)
                    || state.getValue(DoublePlantBlock.HALF) != DoubleBlockHalf.UPPER) {
                return false;
            }
            BlockState below = blockAccess.getBlockState(pos.below());
            if (!snowVariant.isInstance(below.getBlock())) {
                return false;
            }
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getBlockRenderer().getBlockModel(state);
            BakedModel snowed = variant(model);
            // No snowy variant: the plant is left to the normal path.
            if (snowed == model) {
                return false;
            }
            // Returns true even when the layer does not match, so the plain model is not drawn in
            // that layer instead.
            if (layer == null || snowed.getRenderTypes(state, RandomSource.create(42L),
                    ModelData.EMPTY).contains(layer)) {
                painter.paint(state, snowed, pose);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Le modele variant d'un {@code SnowVariantModel} (champ "variantModel"), sinon le modele lui-meme. */
    private static BakedModel variant(BakedModel model) {
        // Only the concrete class is searched for the field, unlike unwrap.
        if (!model.getClass().getName().endsWith("SnowVariantModel")) {
            return model;
        }
        try {
            Field field = model.getClass().getDeclaredField("variantModel");
            field.setAccessible(true);
            Object inner = field.get(model);
            return inner instanceof BakedModel baked ? baked : model;
        } catch (Throwable t) {
            return model;
        }
    }

    /**
     * Le modele enveloppe (champ "wrapped", cherche en remontant les superclasses) d'un modele de
     * SRM, sinon le modele lui-meme.
     */
    private static BakedModel unwrap(BakedModel model) {
        if (!model.getClass().getName().startsWith("snownee.snow")) {
            return model;
        }
        for (Class<?> cls = model.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField("wrapped");
                field.setAccessible(true);
                Object inner = field.get(model);
                // A field of another type continues the search up the hierarchy.
                if (inner instanceof BakedModel baked) {
                    return baked;
                }
            } catch (NoSuchFieldException nsf) {
                // continuer vers la superclasse
            } catch (Throwable t) {
                return model;
            }
        }
        return model;
    }
}
