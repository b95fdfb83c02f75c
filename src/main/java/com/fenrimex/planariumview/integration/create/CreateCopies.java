package com.fenrimex.planariumview.integration.create;

import com.hollingsworth.arsnouveau.client.renderer.PlanariumRenderingWorld;
import com.fenrimex.planariumview.client.scenery.ClientView;
import com.fenrimex.planariumview.client.scenery.CopyParticles;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.client.sound.MachineSounds;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Anime les copies de blocs Create dans la preview.
 * N'importe quel BlockEntity dont la classe descend de SmartBlockEntity est pris en charge :
 * les copies sont marquées virtuelles et tickées à chaque tick client.
 */
public final class CreateCopies {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A weak map, so preview worlds that are no longer referenced drop out without being cleared
     * here.
     */
    private static final Map<PlanariumRenderingWorld, Seen> VISIBLE = new WeakHashMap<>();

    public record Context(PlanariumRenderingWorld world, UnaryOperator<Vec3> source, Vec3 camera, boolean ticking) {
    }

    private static final class Seen {
        int rendered;
        /**
         * Starting at -1 means the first tick is not skipped when the counter is still 0.
         */
        int ticked = -1;
        Vec3 camera;
    }

    public static Context context() {
        return context;
    }

    /**
     * Position de la caméra dans le monde de la preview pendant le rendu d'un bloc, sinon null.
     */
    public static Vec3 camera() {
        return context == null ? null : context.camera();
    }

    public static boolean ticking() {
        return context != null && context.ticking();
    }

    private static int ticks;
    private static Context context;

    private static final class Hooks {
        /**
         * {@code markVirtual} de Create.
         */
        final Method markVirtual;
        final Method tick;

        /**
         * Vrai après un échec du tick : la classe n'est plus animée.
         */
        boolean failed;

        Hooks(Class<?> type) throws ReflectiveOperationException {
            this.markVirtual = type.getMethod("markVirtual");
            this.tick = type.getMethod("tick");
        }
    }

    private CreateCopies() {
    }

    /**
     * Les méthodes existent sur tout SmartBlockEntity ; elles sont résolues
     * une seule fois par classe.
     */
    private static final ClassValue<Hooks> HOOKS = new ClassValue<>() {
        // ClassValue stores no value when this throws, so each later get for the class tries
        // again. attach catches the exception as a RuntimeException.
        @Override
        protected Hooks computeValue(Class<?> type) {
            // Une méthode introuvable remonte en IllegalStateException.
            try {
                return new Hooks(type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * Champ booléen {@code virtualMode} de la classe ou de ses parents,
     * null s'il manque ou n'a pas le type attendu.
     */
    private static final ClassValue<Field> VIRTUAL_FLAG = new ClassValue<>() {
        @Override
        protected Field computeValue(Class<?> type) {
            // The search stops before BlockEntity, so only classes below it are checked.
            for (Class<?> at = type; at != null && at != BlockEntity.class; at = at.getSuperclass()) {
                try {
                    Field field = at.getDeclaredField("virtualMode");
                    // A field of the wrong type ends the search. Parent classes are not checked
                    // after that.
                    if (field.getType() != boolean.class) return null;
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                    // On continue vers la classe mère.
                } catch (RuntimeException | LinkageError e) {
                    return null;
                }
            }
            return null;
        }
    };

    /**
     * Renvoie l'ancienne valeur pour pouvoir la rétablir ensuite, false en cas d'échec.
     */
    private static boolean setVirtual(Field field, BlockEntity entity, boolean value) {
        try {
            boolean before = field.getBoolean(entity);
            field.setBoolean(entity, value);
            return before;
        } catch (IllegalAccessException | RuntimeException e) {
            // Returning false on failure tells the caller there is nothing to restore.
            return false;
        }
    }

    private static Class<?> smart;
    private static boolean checked;

    private static boolean supported(BlockEntity entity) {
        // Checked only once. If Create is missing, smart stays null and no block is ever
        // supported.
        if (!checked) {
            checked = true;
            try {
                smart = Class.forName("com.simibubi.create.foundation.blockEntity.SmartBlockEntity");
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Create absent : aucun bloc n'est pris en charge.
            }
        }
        return smart != null && smart.isInstance(entity);
    }

    /**
     * Marque le bloc comme virtuel et le rattache au monde de la preview ;
     * sinon il est rattaché au niveau de repli.
     */
    public static void attach(BlockEntity entity, PlanariumRenderingWorld world, Level fallback) {
        if (Config.enabled() && supported(entity)) {
            try {
                // markVirtual runs again on every attach, before the level is switched to the
                // preview world.
                HOOKS.get(entity.getClass()).markVirtual.invoke(entity);
                entity.setLevel(world);
                return;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // Le bloc garde alors le niveau de repli plutôt que de
                // faire échouer la preview.
                LOGGER.debug("[Planarium Panorama] Create preview attachment failed", e);
            }
        }

        // Reached when the preview is disabled, when the block is not a SmartBlockEntity, or after
        // a failed attach.
        entity.setLevel(fallback);
    }

    /**
     * Tick les blocs Create du monde de la preview, au plus une fois par tick client.
     */
    public static void tick(PlanariumRenderingWorld world, UnaryOperator<Vec3> source) {
        if (world == null || !Config.enabled()) return;
        Seen seen = VISIBLE.computeIfAbsent(world, ignored -> new Seen());
        // A world is ticked at most once per counter value, even when both tickVisible and another
        // caller reach it.
        if (seen.ticked == ticks) return;
        seen.ticked = ticks;

        // The outer context is saved so nested ticks or renders get it back when they finish.
        Context previous = context;
        context = new Context(world, source, null, true);
        Minecraft mc = Minecraft.getInstance();
        // Pendant le tick, la caméra est remplacée par un marqueur placé au
        // dernier point de vue de la preview.
        Entity realCamera = mc.cameraEntity;
        // The camera is swapped only after a render has recorded a point of view. The marker is
        // rebuilt when the client level changes.
        if (seen.camera != null && mc.level != null) {
            if (cameraProxy == null || cameraProxy.level() != mc.level)
                cameraProxy = new Marker(EntityType.MARKER, mc.level);
            cameraProxy.setPos(seen.camera);
            mc.cameraEntity = cameraProxy;
        }
        try {
            // Les particules émises pendant ce tick sont capturées pour la preview.
            CopyParticles.capture(world, () -> {
                for (BlockEntity entity : world.blockEntityMap.values()) {
                    if (!supported(entity) || entity.isRemoved()) continue;
                    // Les sifflets ne sont animés que s'ils sont alimentés.
                    if (entity.getClass().getName().endsWith(".WhistleBlockEntity")
                            && !entity.getBlockState().getOptionalValue(BlockStateProperties.POWERED).orElse(false))
                        continue;
                    Hooks hooks = HOOKS.get(entity.getClass());
                    // One failure stops animation for every block of that class, not just the one
                    // that failed.
                    if (hooks.failed) continue;
                    attach(entity, world, world);
                    try {
                        hooks.tick.invoke(entity);
                        // Sons des brûleurs, seulement pour un tick lié à une source.
                        if (source != null) MachineSounds.burner(entity);
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        hooks.failed = true;
                        LOGGER.warn("[Planarium Panorama] Create preview animation skipped for {}",
                                entity.getClass().getName(), e);
                    }
                }
            });
        } finally {
            // Restored even if the tick throws, so the real camera and the outer context are never
            // left replaced.
            mc.cameraEntity = realCamera;
            context = previous;
        }
    }

    // Marqueur servant de caméra pendant les ticks de la preview.
    private static Marker cameraProxy;

    /**
     * Avance le compteur de ticks des copies.
     */
    public static void beginTick() {
        ticks++;
    }

    /**
     * Anime les copies rendues récemment et oublie celles qui ne sont plus
     * rendues depuis plus de 20 ticks.
     */
    public static void tickVisible() {
        // This iterates over a snapshot, because tick() also reads and updates the map.
        for (Map.Entry<PlanariumRenderingWorld, Seen> entry : List.copyOf(VISIBLE.entrySet())) {
            // A world is ticked while it was rendered within the last 2 ticks and dropped after
            // 20. For example, rendered at 100 means ticked through 102 and forgotten at 121.
            if (ticks - entry.getValue().rendered <= 2) tick(entry.getKey(), null);
        }
        VISIBLE.entrySet().removeIf(entry -> ticks - entry.getValue().rendered > 20);
    }

    /**
     * Exécute l'action dans un contexte de tick pour le monde et la source donnés.
     */
    public static void soundTick(PlanariumRenderingWorld world, UnaryOperator<Vec3> source, Runnable action) {
        Context previous = context;
        context = new Context(world, source, null, true);
        try {
            action.run();
        } finally {
            context = previous;
        }
    }

    public static <T extends BlockEntity> void render(BlockEntityRenderer<T> renderer, T entity,
                                                      PlanariumRenderingWorld world, float partialTick,
                                                      PoseStack pose, MultiBufferSource buffers,
                                                      int light, int overlay) {
        if (world == null || !Config.enabled() || !supported(entity)) {
            renderer.render(entity, partialTick, pose, buffers, light, overlay);
            return;
        }

        attach(entity, world, world);

        Seen seen = VISIBLE.computeIfAbsent(world, ignored -> new Seen());
        seen.rendered = ticks;
        // Transmet aux particules la transformation utilisée pour dessiner ce bloc.
        if (world instanceof LitRenderingWorld lit) {
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            BlockPos at = entity.getBlockPos();
            // Maps the block's local space into world space: camera position, then the
            // camera-relative pose, then minus the block position.
            Matrix4d frame = new Matrix4d()
                    .translation(eye.x, eye.y, eye.z)
                    .mul(new Matrix4d(pose.last().pose()))
                    .translate(-at.getX(), -at.getY(), -at.getZ());
            double scale = LitRenderingWorld.isGiant(lit) ? ClientView.GIANT : ClientView.ARS_SCALE;
            CopyParticles.seen(lit, frame, scale, null);
        }
        // Inverting the pose and applying it to the origin gives the camera in block-local space.
        // For example, a pure translation of (-2, -1, -3) gives (2, 1, 3); with the block at (10,
        // 64, 5), the camera ends up at (12, 65, 8).
        Vector3f local = new Matrix4f(pose.last().pose()).invert().transformPosition(new Vector3f());
        Vec3 camera = new Vec3(local.x + entity.getBlockPos().getX(), local.y + entity.getBlockPos().getY(), local.z + entity.getBlockPos().getZ());
        seen.camera = camera;
        Context previous = context;
        context = new Context(world, null, camera, false);
        // The burner renderer can change depth test, culling and shader. All three are saved here
        // and restored in finally.
        boolean flame = entity.getClass().getName().endsWith(".HotAirBurnerBlockEntity");
        boolean depth = flame && GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = flame && GL11.glIsEnabled(GL11.GL_CULL_FACE);
        ShaderInstance shader = flame ? RenderSystem.getShader() : null;
        // Les PortableEngineBlockEntity virtuels sont dessinés comme des blocs
        // non virtuels le temps du rendu, puis l'état est rétabli.
        Field virtual = entity.getClass().getName().endsWith(".PortableEngineBlockEntity")
                ? VIRTUAL_FLAG.get(entity.getClass()) : null;
        // True only when the flag was read as true and then cleared. Only then is it set back
        // afterwards.
        boolean wasVirtual = virtual != null && setVirtual(virtual, entity, false);
        try {
            renderer.render(entity, partialTick, pose, buffers, light, overlay);
        } finally {
            if (wasVirtual) setVirtual(virtual, entity, true);
            context = previous;
            if (flame) {
                if (depth) RenderSystem.enableDepthTest();
                else RenderSystem.disableDepthTest();

                if (cull) RenderSystem.enableCull();
                else RenderSystem.disableCull();
                // If no shader was set beforehand, the current one is left in place.
                if (shader != null) RenderSystem.setShader(() -> shader);
            }
        }
    }

    public static void clear() {
        VISIBLE.clear();
        context = null;
        cameraProxy = null;
    }
}
