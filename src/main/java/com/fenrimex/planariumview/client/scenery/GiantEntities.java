package com.fenrimex.planariumview.client.scenery;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entites de decor (tableaux, cadres, porte-armures) de la structure,
 * capturees puis rendues dans le panorama.
 */
public final class GiantEntities {
    private static final Logger LOGGER = LoggerFactory.getLogger("planariumview");

    /** Cle des entites dans le CompoundTag du modele structure. */
    public static final String KEY = "planariumview_entities";

    private GiantEntities() {}

    /** Enregistre les decorations de la zone de la structure capturee. */
    public static void capture(ServerLevel level, BlockPos min, int size, CompoundTag templateTag) {
        // The box spans size blocks from min on each axis. For example, min (10, 64, 10) with size
        // 32 gives 10..42, 64..96 and 10..42.
        AABB box = new AABB(min.getX(), min.getY(), min.getZ(),
                min.getX() + size, min.getY() + size, min.getZ() + size);

        ListTag list = list(level, box);
        // The key is written only when something was found. Without it, create() returns an empty
        // list because the tag has no list under KEY.
        if (!list.isEmpty()) {
            templateTag.put(KEY, list);
        }
    }

    /** Les tableaux, cadres et porte-armures d'une zone, sous forme de CompoundTags. */
    public static ListTag list(ServerLevel level, AABB box) {
        ListTag list = new ListTag();
        for (Entity entity : level.getEntitiesOfClass(Entity.class, box, GiantEntities::decoration)) {
            CompoundTag entityTag = new CompoundTag();
            // Entities whose save returns false are left out of the capture.
            if (entity.save(entityTag)) {
                // The keys in VOLATILE are stripped before the tag is stored, so the capture keeps
                // no UUID, motion, health or similar state.
                for (String volatileKey : VOLATILE) entityTag.remove(volatileKey);
                list.add(entityTag);
            }
        }
        return list;
    }

    /** Les decorations que la capture retient : entites accrochees et porte-armures. */
    private static boolean decoration(Entity entity) {
        return entity instanceof HangingEntity || entity instanceof ArmorStand;
    }

    /**
     * This caches one structure at a time, keyed by identity, not by content.
     */
    private static Object builtFor;
    private static java.util.List<Entity> entities = java.util.Collections.emptyList();

    /** Entites d'une structure, construites une fois par donnees de rendu. */
    static java.util.List<Entity> entities(Object renderData, Level fakeWorld, CompoundTag templateTag, BlockPos origin) {
        // The check is by reference, so a new renderData with the same content still rebuilds. A
        // null renderData matches the initial or cleared state and returns the empty list without
        // building.
        if (renderData == builtFor) return entities;
        builtFor = renderData;
        entities = create(fakeWorld, templateTag, origin);
        if (!entities.isEmpty()) {
            LOGGER.debug("[Planarium Panorama] Decor geant : {} tableaux, cadres ou porte-armures",
                    entities.size());
        }
        return entities;
    }

    /** Donnees propres a une entite vivante, retirees de la capture. */
    private static final String[] VOLATILE = {"UUID", "Motion", "FallDistance", "Fire", "Air",
            "OnGround", "PortalCooldown", "HurtTime", "HurtByTimestamp", "DeathTime",
            "AbsorptionAmount", "Brain", "FallFlying", "Health"};

    /**
     * Reconstruit les entites capturees dans le monde factice, leurs positions
     * ramenees a l'origine de la structure.
     */
    public static java.util.List<Entity> create(Level fakeWorld, CompoundTag templateTag, BlockPos origin) {
        java.util.List<Entity> entities = new java.util.ArrayList<>();
        // Tag type 9 is an NBT list. A missing key, or a value of another type, yields an empty
        // result.
        if (templateTag == null || fakeWorld == null || origin == null
                || !templateTag.contains(KEY, 9)) {
            return entities;
        }
        // Tag type 10 is a compound; elements of any other type make the list read as empty.
        ListTag list = templateTag.getList(KEY, 10);
        for (int i = 0; i < list.size(); i++) {
            // The shift is applied to a copy, so templateTag keeps world positions and can be
            // rebuilt again without shifting twice.
            CompoundTag entityTag = list.getCompound(i).copy();
            try {
                // Tag type 6 is a double. For example, Pos x = 105.5 with origin x = 100 becomes
                // 5.5.
                ListTag pos = entityTag.getList("Pos", 6);
                if (pos.size() == 3) {
                    ListTag shifted = new ListTag();
                    shifted.add(net.minecraft.nbt.DoubleTag.valueOf(pos.getDouble(0) - origin.getX()));
                    shifted.add(net.minecraft.nbt.DoubleTag.valueOf(pos.getDouble(1) - origin.getY()));
                    shifted.add(net.minecraft.nbt.DoubleTag.valueOf(pos.getDouble(2) - origin.getZ()));
                    entityTag.put("Pos", shifted);
                }
                // Only TileX is checked, and all three block coordinates are shifted together with
                // Pos.
                if (entityTag.contains("TileX")) {
                    entityTag.putInt("TileX", entityTag.getInt("TileX") - origin.getX());
                    entityTag.putInt("TileY", entityTag.getInt("TileY") - origin.getY());
                    entityTag.putInt("TileZ", entityTag.getInt("TileZ") - origin.getZ());
                }
                // An unknown or unreadable id yields nothing, and the entry is skipped.
                EntityType.create(entityTag, fakeWorld).ifPresent(entity -> {
                    if (entity instanceof ArmorStand armorStand) {
                        // Le corps et la tete du porte-armures sont alignes sur
                        // son cap, sans interpolation depuis un autre angle.
                        float yaw = armorStand.getYRot();
                        armorStand.yRotO = yaw;
                        armorStand.yBodyRot = yaw;
                        armorStand.yBodyRotO = yaw;
                        armorStand.yHeadRot = yaw;
                        armorStand.yHeadRotO = yaw;
                        // Dernier coup fixe et tres ancien : pas d'animation de coup au rendu.
                        armorStand.lastHit = -4611686018427387904L;
                    }
                    entities.add(entity);
                });
            } catch (Exception e) {
                // One failing entity is logged with its id and the rest are still rebuilt.
                LOGGER.debug("[Planarium Panorama] Entite du decor ignoree : {}", entityTag.getString("id"), e);
            }
        }
        return entities;
    }

    /** Jette le cache des entites ; la prochaine image les reconstruit. */
    public static void clear() {
        builtFor = null;
        entities = java.util.Collections.emptyList();
    }

    /** Dessine une entite avec son renderer, sans echelle propre. */
    static void render(Entity entity, Level fakeWorld, float partialTick, PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource buffers) {
        render(entity, fakeWorld, partialTick, poseStack, buffers, null);
    }

    /** {@code light} peut etre force ; sinon il est pris dans le monde factice. */
    public static void render(Entity entity, Level fakeWorld, float partialTick, PoseStack poseStack,
                              net.minecraft.client.renderer.MultiBufferSource buffers, Integer light) {
        net.minecraft.client.renderer.entity.EntityRenderer<? super Entity> renderer =
                net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        // An entity with no renderer is not drawn.
        if (renderer == null) return;

        // Translation a la position de l'entite plus l'offset de rendu de son renderer.
        Vec3 offset = renderer.getRenderOffset(entity, partialTick);
        int packed = light != null ? light : packedLight(fakeWorld, entity, partialTick);
        // Push and pop keep the translation from leaking into the caller's pose.
        poseStack.pushPose();
        poseStack.translate(entity.getX() + offset.x, entity.getY() + offset.y, entity.getZ() + offset.z);
        renderer.render(entity, entity.getYRot(), partialTick, poseStack, buffers, packed);
        poseStack.popPose();
    }

    /**
     * Lumiere d'une entite, prise a sa sonde de lumiere dans le monde factice,
     * et reteintee quand un effet couleur est en construction.
     */
    public static int packedLight(net.minecraft.world.level.BlockAndTintGetter fakeWorld, Entity entity, float partialTick) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(entity.getLightProbePosition(partialTick));
        // The mask keeps block light (bits 4-7) and sky light (bits 20-23) and drops every other
        // bit. Full light is 0x00F000F0.
        int light = net.minecraft.client.renderer.LevelRenderer.getLightColor(fakeWorld, pos) & 0x00f000f0;
        if (com.fenrimex.planariumview.compat.ColorCompat.building()) {
            light = com.fenrimex.planariumview.compat.ClTag.retag(light, fakeWorld, pos);
            // Hue is added only when block light is non-zero and retag left no bits outside the
            // standard light mask.
            if ((light & 0xf0) != 0 && (light & ~0x00f000f0) == 0) {
                light |= FaceHueConsumer.hueAround(fakeWorld, pos);
            }
        }
        return light;
    }
}
