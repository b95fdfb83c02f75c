package com.fenrimex.planariumview.client.mini;

import com.hollingsworth.arsnouveau.client.renderer.tile.PlanariumRenderer;
import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.client.jar.JarColor;
import com.fenrimex.planariumview.client.jar.JarLight;
import com.fenrimex.planariumview.client.jar.JarWalls;
import com.fenrimex.planariumview.client.jar.WallColors;
import com.fenrimex.planariumview.client.scenery.LitRenderingWorld;
import com.fenrimex.planariumview.integration.contraption_lights.ColorCompat;
import com.fenrimex.planariumview.core.config.Config;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Lumière extérieure appliquée au monde factice de la miniature
 *
 * La lumière autour du bocal est mesurée dans le vrai niveau, et la miniature est reconstruite
 * quand elle change
 */
public final class MiniOutsideLight {
    private MiniOutsideLight() {
    }

    private static boolean enabled() {
        return Config.realLighting();
    }

    /**
     * Mesure la lumière de bloc aux 10 positions d'échantillon et au bocal, puis la lumière du ciel au bocal
     */
    public static int[] measure(Level level, BlockPos planarium) {
        BlockPos[] p = JarWalls.samplePositions(planarium);
        int[] l = new int[12];
        for (int i = 0; i < JarWalls.FACES; i++) {
            l[i] = level.getBrightness(LightLayer.BLOCK, p[i]);
        }
        l[10] = level.getBrightness(LightLayer.BLOCK, planarium);
        l[11] = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling()
                ? level.getBrightness(LightLayer.SKY, planarium) : 0;
        return l;
    }

    // Plusieurs bocaux d'une même dimension partagent une miniature : un seul, le propriétaire, fournit sa lumière
    private static final class Owner {
        BlockPos pos;
        int[] light; // dernière mesure appliquée
        boolean built; // la miniature a été construite sur cette mesure ?

        Owner(BlockPos pos) {
            this.pos = pos;
        }
    }

    private static final Map<ResourceKey<Level>, Owner> OWNERS = new HashMap<>(); // clé = dimension du bocal
    /**
     * Example: owner 20 blocks from the camera. A jar at 11 takes over (11 + 8 < 20), a jar at 12
     * does not.
     */
    private static final double OWNER_MARGIN = 8.0; // avance en blocs nécessaire pour prendre la place du propriétaire

    // Appelé par bocal ; toutes les 20 ticks, reconstruit la miniature si la lumière mesurée a changé
    public static void check(PlanariumTile tile) {
        // Runs on one tick in 20. The first jar to call becomes owner of its dimension.
        Level level = tile.getLevel();
        if (level == null || tile.key == null || level.getGameTime() % 20 != 0) return;

        BlockPos pos = tile.getBlockPos().immutable();
        Owner owner = OWNERS.computeIfAbsent(tile.key, k -> new Owner(pos)); // premier venu = propriétaire
        if (!owner.pos.equals(pos)) {
            // Un autre bocal de la même dimension ne prend la place que si le propriétaire a disparu
            // ou s'il est nettement plus proche de la caméra
            boolean ownerGone = !(level.getBlockEntity(owner.pos) instanceof PlanariumTile other)
                    || !tile.key.equals(other.key);
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            double dMe = Math.sqrt(pos.distToCenterSqr(cam));
            double dOwner = Math.sqrt(owner.pos.distToCenterSqr(cam));
            if (ownerGone || dMe + OWNER_MARGIN < dOwner) {
                owner.pos = pos;
                owner.built = false;
                rebuild(tile.key);
            }
            return;
        }
        // The miniature is already evicted, and applyShared sets built again on the rebuild. This
        // avoids evicting it every second.
        if (!owner.built) return; // reconstruction déjà en attente

        int[] snap = enabled() ? measure(level, pos) : null;
        // snap is null while real lighting is off, so nothing rebuilds until the setting flips or
        // the measurement changes.
        if (Arrays.equals(snap, owner.light)) return;

        owner.built = false;
        rebuild(tile.key);
    }

    /**
     * Evicts the miniature so the renderer builds it again. Release errors are ignored.
     */
    private static void rebuild(ResourceKey<Level> key) {
        PlanariumRenderer.StructureRenderData data = PlanariumRenderer.structureRenderData.remove(key);
        if (data != null) {
            try {
                PlanariumRenderer.clearByteBuffers(data);
                for (VertexBuffer b : data.vertexBuffers.values()) b.close();
            } catch (Exception ignored) {
            }
        }
    }

    // Applique la lumière du propriétaire de la dimension ; renderPos = le bocal ou le bloc au-dessus
    public static void applyShared(PlanariumRenderer.StructureRenderData data, Level level, BlockPos renderPos) {
        if (level == null) {
            apply(data, level, renderPos);
            return;
        }
        // renderPos may be the block above the jar. The jar is whichever of the two holds a
        // planarium.
        BlockPos jar = level.getBlockEntity(renderPos) instanceof PlanariumTile ? renderPos : renderPos.below();
        if (level.getBlockEntity(jar) instanceof PlanariumTile jarTile && jarTile.key != null) {
            BlockPos jarImmutable = jar.immutable();
            Owner owner = OWNERS.computeIfAbsent(jarTile.key, k -> new Owner(jarImmutable));
            if (owner.pos.equals(jar)
                    || !(level.getBlockEntity(owner.pos) instanceof PlanariumTile ownerTile)
                    || !jarTile.key.equals(ownerTile.key)) {
                owner.pos = jarImmutable;
            } else {
                // le propriétaire existe encore : sa position fait foi
                jar = owner.pos;
            }
            owner.light = enabled() ? measure(level, jar) : null;
            owner.built = true;
        }
        apply(data, level, jar);
    }

    // Applique la mesure du bocal au monde factice
    public static void apply(PlanariumRenderer.StructureRenderData data, Level level, BlockPos renderPos) {
        // Cleared before any early return, so earlier mini colors never carry over.
        JarColor.clearMini();

        if (data == null || level == null || !(data.fakeRenderingWorld instanceof LitRenderingWorld world)) {
            return;
        }

        BlockPos center = level.getBlockEntity(renderPos) instanceof PlanariumTile ? renderPos : renderPos.below();
        world.setTintBiome(Config.biomeColors() ? level.getBiome(center) : null);

        if (!enabled()) {
            world.setOutsideLight(null);
            world.setOutsideSky(-1);
            return;
        }

        BlockPos planarium = center;
        int[] l = measure(level, planarium);
        int[] receivers = Arrays.copyOf(l, JarWalls.FACES);
        boolean dark = true;
        // Dark only if all ten samples and the jar block have no block light. Sky light is not
        // counted, and a dark jar gets no table.
        for (int i = 0; i <= 10; i++) dark &= l[i] <= 0;
        byte[] table = dark ? null : JarLight.computeTable(receivers, l[10]);

        world.setOutsideLight(table);
        world.setOutsideSky(l[11]);

        // Colors need a light table. A sample with no source found (negative index) gets the warm
        // default.
        if (table != null && Config.coloredLight() && ColorCompat.present()) {
            // couleur de chaque source trouvée, teinte chaude par défaut sinon
            int[] sources = JarWalls.findSources(level, planarium);
            int[] dye = new int[JarWalls.FACES];
            for (int i = 0; i < JarWalls.FACES; i++) {
                dye[i] = sources[i] < 0 ? WallColors.WARM : WallColors.colorOf(sources[i]);
            }
            JarColor.setMini(JarColor.buildCells(receivers, dye, table));
        }
    }
}
