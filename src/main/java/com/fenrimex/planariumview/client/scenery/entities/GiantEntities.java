/*
 * Copies decorative entities (hanging entities and armor stands) out of a cube of a server level
 * into template NBT under `KEY`, stripping per-instance live state. Later it rebuilds them in a
 * fake level at positions relative to an origin and renders them with light read from that level.
 * `entities` keeps one rebuilt list for the render data object it last saw, compared by identity,
 * and `clear` drops it. While `render` runs, the static `renderingEntity` and `renderingWorld`
 * name the copy being drawn, so `bedOrientation` and `renderingCopy` can answer from inside the
 * renderer.
 */
package com.fenrimex.planariumview.client.scenery.entities;

import com.fenrimex.planariumview.client.scenery.FaceHueConsumer;
import com.fenrimex.planariumview.integration.contraption_lights.ClTag;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.mixin.client.entities.EntityRenderDispatcherInvoker;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.GlowSquid;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decor geant : capture des entites decoratives (tableaux, cadres, porte-armures) d'une cellule, recreation dans un
 * monde factice relativement a son origine, puis rendu avec la lumiere de ce monde.
 */
public final class GiantEntities {
    private static final Logger LOGGER = LoggerFactory.getLogger("planariumview");
    /**
     * Template tag key under which `capture` stores the list and `create` reads it back.
     */
    public static final String KEY = "planariumview_entities";
    /** Champs d'etat vivant ou physique retires des entites capturees. */
    private static final String[] VOLATILE = { "UUID", "Motion", "FallDistance", "Fire", "Air", "OnGround",
        "PortalCooldown", "HurtTime", "HurtByTimestamp", "DeathTime", "AbsorptionAmount", "Brain",
        "FallFlying", "Health" };
    /**
     * Render data object that the cached `entities` list was built for, compared with ==.
     */
    private static Object builtFor;

    private GiantEntities() {
    }

    /** Ajoute au modele les entites decoratives du cube, s'il y en a. */
    public static void capture(ServerLevel level, BlockPos min, int size, CompoundTag templateTag) {
        // Covers `size` blocks from `min` along each axis.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(), min.getX() + size, min.getY() + size,
            min.getZ() + size);
        ListTag list = list(level, box);
        // An empty list is not stored, so `create` later finds no key and returns an empty list.
        if (!list.isEmpty()) {
            templateTag.put(KEY, list);
        }
    }

    /** Sauvegarde les tableaux, cadres et porte-armures touchant la boite, sans leurs champs volatils. */
    public static ListTag list(ServerLevel level, AABB box) {
        ListTag list = new ListTag();
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box, GiantEntities::decoration)) {
            CompoundTag tag = new CompoundTag();
            // Entities whose save reports false are left out; the rest lose every `VOLATILE` key
            // before being kept.
            if (entity.save(tag)) {
                for (String key : VOLATILE) {
                    tag.remove(key);
                }
                list.add(tag);
            }
        }
        return list;
    }

    private static boolean decoration(Entity entity) {
        return entity instanceof HangingEntity || entity instanceof ArmorStand;
    }

    /**
     * Last rebuilt list, returned as is while `builtFor` still matches.
     */
    private static List<Entity> entities = Collections.emptyList();
    /**
     * Set only for the duration of `render`, then restored to the previous values.
     */
    private static Entity renderingEntity;
    private static Level renderingWorld;

    public static List<Entity> entities(Object renderData, Level fakeWorld, CompoundTag templateTag, BlockPos origin) {
        // A different render data object triggers a rebuild even if it holds the same template.
        if (renderData == builtFor) {
            return entities;
        }
        builtFor = renderData;
        entities = create(fakeWorld, templateTag, origin);
        if (!entities.isEmpty()) {
            LOGGER.debug("[Planarium Panorama] Decor geant : {} tableaux, cadres ou porte-armures", entities.size());
        }
        return entities;
    }

    /**
     * Works on a copy, so the stored template keeps absolute coordinates. Subtracts the origin
     * from a three-element `Pos` and from the tile anchor; for example, Pos x 105.5 with origin x
     * 100 becomes 5.5.
     */
    public static CompoundTag shifted(CompoundTag tag, BlockPos origin) {
        CompoundTag shifted = tag.copy();
        ListTag pos = shifted.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) {
            ListTag moved = new ListTag();
            moved.add(DoubleTag.valueOf(pos.getDouble(0) - origin.getX()));
            moved.add(DoubleTag.valueOf(pos.getDouble(1) - origin.getY()));
            moved.add(DoubleTag.valueOf(pos.getDouble(2) - origin.getZ()));
            shifted.put("Pos", moved);
        }
        if (shifted.contains("TileX")) {
            shifted.putInt("TileX", shifted.getInt("TileX") - origin.getX());
            shifted.putInt("TileY", shifted.getInt("TileY") - origin.getY());
            shifted.putInt("TileZ", shifted.getInt("TileZ") - origin.getZ());
        }
        return shifted;
    }

    /** Recopie l'orientation sauvegardee dans les valeurs precedentes pour que l'interpolation ne parte pas d'ailleurs. */
    public static void faceSaved(LivingEntity living) {
        // Head, body and previous angles all take the current yaw and pitch, so the first
        // interpolated frame shows the saved facing.
        float yaw = living.getYRot();
        living.yRotO = yaw;
        living.yBodyRot = yaw;
        living.yBodyRotO = yaw;
        living.yHeadRot = yaw;
        living.yHeadRotO = yaw;
        living.xRotO = living.getXRot();
    }

    public static List<Entity> create(Level fakeWorld, CompoundTag templateTag, BlockPos origin) {
        List<Entity> entities = new ArrayList<>();
        // Missing inputs or a missing list yield an empty, mutable list.
        if (templateTag == null || fakeWorld == null || origin == null || !templateTag.contains(KEY, Tag.TAG_LIST)) {
            return entities;
        }
        ListTag list = templateTag.getList(KEY, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Each entry is shifted before creation so the entity loads at its origin-relative
            // place in the fake world.
            CompoundTag tag = shifted(list.getCompound(i), origin);
            try {
                // An entry `EntityType.create` cannot build is skipped silently, and one that
                // throws is logged and skipped, so the remaining entries still load.
                EntityType.create(tag, fakeWorld).ifPresent(entity -> {
                    if (entity instanceof ArmorStand stand) {
                        // Orientation figee, et dernier coup tres loin dans le passe (sans debordement) : pas
                        // d'oscillation de coup au rendu.
                        float yaw = stand.getYRot();
                        stand.yRotO = yaw;
                        stand.yBodyRot = yaw;
                        stand.yBodyRotO = yaw;
                        stand.yHeadRot = yaw;
                        stand.yHeadRotO = yaw;
                        stand.lastHit = -4611686018427387904L;
                    }
                    entities.add(entity);
                });
            } catch (Exception exception) {
                LOGGER.debug("[Planarium Panorama] Entite du decor ignoree : {}", tag.getString("id"), exception);
            }
        }
        return entities;
    }

    /**
     * The next `entities` call rebuilds from its arguments.
     */
    public static void clear() {
        builtFor = null;
        entities = Collections.emptyList();
    }

    /** Execute le dessin avec la matrice de vue donnee comme model-view global, puis la restaure. */
    public static void withCamera(Matrix4f view, Runnable draw) {
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        modelView.pushMatrix();
        try {
            // Replaces the top matrix instead of multiplying onto it, so outer transforms have no
            // effect while `draw` runs.
            modelView.set(view);
            RenderSystem.applyModelViewMatrix();
            draw.run();
        } finally {
            // Restauree meme si le dessin leve une exception.
            modelView.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Nouvelle pile dont le sommet reprend la pose et la normale donnees. */
    public static PoseStack copyPose(PoseStack.Pose source) {
        // A fresh stack starts at identity, so multiplying by the source pose reproduces it; the
        // normal matrix is then copied explicitly.
        PoseStack result = new PoseStack();
        result.mulPose(source.pose());
        result.last().normal().set(source.normal());
        return result;
    }

    /**
     * Null light means it is computed from the fake world.
     */
    static void render(Entity entity, Level fakeWorld, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        render(entity, fakeWorld, partialTick, poseStack, buffers, null);
    }

    public static void render(Entity entity, Level fakeWorld, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, Integer packedLight) {
        // Null fire rotation means no flame is drawn.
        render(entity, fakeWorld, partialTick, poseStack, buffers, packedLight, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void render(Entity entity, Level fakeWorld, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, Integer packedLight, Quaternionf fireRotation) {
        // L'entite et le monde factice en cours de rendu restent consultables pendant l'appel au renderer.
        EntityRenderer renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // Entities without a renderer are skipped without drawing.
        if (renderer == null) {
            return;
        }
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        // A light value passed in takes priority over one computed from the fake world.
        int light = packedLight != null ? packedLight.intValue()
                : packedLight(fakeWorld, entity, partialTick);
        poseStack.pushPose();
        // The outer values are saved and restored in `finally`, so a render started from inside
        // another render restores the outer copy afterwards.
        Entity previousEntity = renderingEntity;
        Level previousWorld = renderingWorld;
        renderingEntity = entity;
        renderingWorld = fakeWorld;
        try {
            // Entity coordinates are fake-world positions; the caller's pose stack supplies the
            // transform from there to the view.
            poseStack.translate(entity.getX() + offset.x, entity.getY() + offset.y, entity.getZ() + offset.z);
            renderer.render(entity, entity.getYRot(), partialTick, poseStack, buffers, light);
            // The flame is drawn only when a rotation is supplied and the entity shows its fire
            // animation, through the dispatcher's invoker interface.
            if (fireRotation != null && entity.displayFireAnimation()) {
                ((EntityRenderDispatcherInvoker) Minecraft.getInstance().getEntityRenderDispatcher())
                        .planariumview$renderFlame(poseStack, buffers, entity, fireRotation);
            }
        } finally {
            renderingEntity = previousEntity;
            renderingWorld = previousWorld;
            poseStack.popPose();
        }
    }

    public static Direction bedOrientation(Entity entity) {
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        // Reads the bed from the fake world of the copy being rendered, so it is meaningful only
        // during `render`.
        return BedBlock.getBedOrientation(renderingWorld, pos);
    }

    /** Vrai si cette entite est en cours de rendu comme copie dans un monde factice. */
    public static boolean renderingCopy(Entity entity) {
        // True only for the entity currently inside `render` with a non-null fake world.
        return entity == renderingEntity && renderingWorld != null;
    }

    /** Lumiere compacte lue dans le monde factice a la sonde de lumiere de l'entite. */
    public static int packedLight(BlockAndTintGetter fakeWorld, Entity entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getLightProbePosition(partialTick));
        // Keeps only the block-light nibble (bits 4 to 7) and the sky-light nibble (bits 20 to
        // 23); full light is 0xF000F0. Every other bit is left clear for the marks added below.
        int light = LevelRenderer.getLightColor(fakeWorld, pos) & 0xF000F0;
        // Une entite en feu recoit la lumiere de bloc maximale.
        if (entity.isOnFire()) {
            // 0x00f0 sets block light to 15.
            light |= 0x00f0;
        }
        if (entity instanceof GlowSquid squid) {
            // The current block light (0 to 15) and the squid's remaining dark ticks give a new
            // block light that replaces the old nibble; for example, 0x500050 passes 5.
            int glow = OutsideAquatic.glowLight(squid.getDarkTicksRemaining(), light >> 4 & 15);
            light = light & ~0x00f0 | glow << 4;
        }
        if (ColorCompat.building()) {
            // When `ColorCompat.building()` is true, the value is first passed through
            // `ClTag.retag` with the fake world and position.
            light = ClTag.retag(light, fakeWorld, pos);
            // Teinte des blocs voisins ajoutee seulement si la lumiere de bloc est non nulle et sans marque existante.
            if ((light & 0x00f0) != 0 && (light & ~0xF000F0) == 0) {
                light |= FaceHueConsumer.hueAround(fakeWorld, pos);
            }
        }
        return light;
    }
}
