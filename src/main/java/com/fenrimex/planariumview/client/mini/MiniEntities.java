package com.fenrimex.planariumview.client.mini;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.scenery.GiantEntities;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.compat.ColorCompat;
import com.fenrimex.planariumview.config.Config;
import com.fenrimex.planariumview.network.MiniEntitiesPayload;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Entités de la grotte rendues dans la miniature du bocal
 *
 * Le serveur envoie les entités sérialisées de chaque dimension de bocal ; le client les recrée
 * dans le monde factice de la miniature et les dessine réduites à l'échelle de la cage
 */
public final class MiniEntities {
    private MiniEntities() {
    }

    /**
     * Spawn origin handed to GiantEntities.create for every miniature build.
     */
    private static final BlockPos ORIGIN = new BlockPos(0, 1, 0);

    /** dernière liste reçue du serveur, indexée par dimension */
    private static final Map<ResourceLocation, ListTag> RECEIVED = new HashMap<>();
    /**
     * Entités construites pour une miniature, recréées quand la liste reçue, le monde ou le mode d'éclairage change
     *
     * la clé faible suit la durée de vie du StructureRenderData
     */
    private static final Map<PlanariumRenderer.StructureRenderData, Built> BUILT =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** entrées de la construction et son résultat, rangés ensemble pour détecter un changement */
    private record Built(ListTag source, Object world, boolean fakeLighting, boolean coloredLighting,
                         List<Entity> entities, Map<Entity, Integer> lights) {
    }

    /**
     * An empty list drops the dimension, so render draws nothing for it. A non-empty list is kept
     * as received, and its identity marks a rebuild in render.
     */
    public static void receive(MiniEntitiesPayload payload) {
        ListTag list = payload.entities().getList("entities", Tag.TAG_COMPOUND);
        if (list.isEmpty()) {
            RECEIVED.remove(payload.pocketDim());
        } else {
            RECEIVED.put(payload.pocketDim(), list);
        }
    }

    /**
     * Rebuilds the entity set when the received list, the fake world or either lighting flag
     * changes, then draws it scaled into the jar block. With nothing received, no miniature data
     * or no fake world, it draws nothing.
     */
    public static void render(PlanariumTile tile, float partialTicks, PoseStack poseStack, MultiBufferSource bufferSource, int light) {
        if (tile == null || tile.key == null || !Config.enabled() || RECEIVED.isEmpty()) {
            return;
        }
        ListTag list = RECEIVED.get(tile.key.location());
        PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.get(tile.key);
        if (list == null || data == null || data.fakeRenderingWorld == null) {
            return;
        }

        Built built = BUILT.get(data);
        boolean fakeLighting = Config.realLighting() && data.fakeRenderingWorld instanceof LitRenderingWorld;
        boolean coloredLighting = fakeLighting && Config.coloredLight();
        // Compared by reference, so each new payload forces a rebuild even if its content is
        // equal.
        if (built == null || built.source() != list || built.world() != data.fakeRenderingWorld
                || built.fakeLighting() != fakeLighting || built.coloredLighting() != coloredLighting) {
            // The list is wrapped under the key that GiantEntities.create reads.
            CompoundTag holder = new CompoundTag();
            holder.put("planariumview_entities", list);
            List<Entity> entities = GiantEntities.create(data.fakeRenderingWorld, holder, ORIGIN);
            // Stays empty when fake lighting is off. Render then uses the block light and never
            // reads it.
            Map<Entity, Integer> lights = new IdentityHashMap<>();
            if (fakeLighting) {
                // la lumière de chaque entité est sondée une fois, à la construction
                ColorCompat.begin(data.fakeRenderingWorld);
                // The finally keeps ColorCompat.begin and end paired even if a light probe throws.
                try {
                    for (Entity entity : entities) {
                        lights.put(entity, GiantEntities.packedLight(data.fakeRenderingWorld, entity, 0));
                    }
                } finally {
                    ColorCompat.end();
                }
            }
            built = new Built(list, data.fakeRenderingWorld, fakeLighting, coloredLighting, entities, lights);
            BUILT.put(data, built);
        }
        List<Entity> entities = built.entities();
        if (entities.isEmpty()) {
            return;
        }

        // grotte de 32 blocs ramenée dans le bloc, avec une petite marge sur chaque bord
        float gap = 0.0025f;
        // base = 0.995 / 32 = 0.03109375, so range is 0 and offset equals gap, 0.0025.
        // MiniParticles uses the same scale as sc.
        float base = (1f - 2 * gap) / 32f;
        float range = (1f - 2 * gap) - 32 * base;
        float offset = gap + range * 0.5f;

        // Same test as fakeLighting above, and the build just matched that flag, so lights holds
        // every entity whenever this is true.
        boolean litMode = Config.realLighting() && data.fakeRenderingWorld instanceof LitRenderingWorld;
        poseStack.pushPose();
        poseStack.translate(offset, offset, offset);
        poseStack.scale(base, base, base);
        // Lifts by 26 cave blocks, the same 26 * sc offset the particle space uses.
        poseStack.translate(0, 26f, 0);
        for (Entity entity : entities) {
            try {
                // lumière du monde factice en éclairage réel, sinon celle du bloc
                int lightHere = litMode ? built.lights().get(entity) : light;
                GiantEntities.render(entity, data.fakeRenderingWorld, partialTicks, poseStack, bufferSource, lightHere);
            } catch (Exception ignored) {
                // une entité qui ne rend pas ne doit pas casser le dessin du bocal
            }
        }
        // Each render error is caught inside the loop, so this pop always balances the push.
        poseStack.popPose();
    }

    public static void clear() {
        RECEIVED.clear();
        BUILT.clear();
    }
}
