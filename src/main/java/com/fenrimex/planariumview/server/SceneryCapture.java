/*
 * Builds a picture of the scenery around a Planarium in the source world and compares it with what
 * was last sent. capture first checks that the source level exists, that its chunks are loaded
 * unless loading is allowed, and that the block entity at the source position is a PlanariumTile
 * whose key is this jar. It then reads the cube of side 2*limit+1 around the track centre into a
 * structure template, followed by a biome palette and codes, per-column rain heights and
 * precipitation, and light sampled one block past the cube. Moving pistons in the saved tag are
 * swapped for the blocks they carry. describeSnapshotChanges compares a snapshot with the last*
 * fields kept on the Track and returns a one-line diagnostic.
 */
package com.fenrimex.planariumview.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Capture du paysage autour du Planarium : structure, lumiere, biomes et
 * precipitations, reunis dans un {@link Snapshot}. Tout est lu dans le monde
 * de la source, cote serveur.
 */
final class SceneryCapture {
    private SceneryCapture() {}

    /**
     * Une capture du paysage.
     * {@code origin} = coin origine de la capture dans le monde.
     */
    record Snapshot(CompoundTag tag, byte[] light, BlockPos origin,
                    List<net.minecraft.resources.ResourceLocation> biomePalette, byte[] biomes,
                    int[] rainTops, byte[] precip) {}

    /**
     * Describes what changed between the last snapshot sent and the current one
     * (diagnostic).
     */
    static String describeSnapshotChanges(ServerView.Track track, Snapshot current) {
        // With no previous tag there is nothing to compare against, so none of the other last*
        // fields on the track are read.
        if (track.lastSent == null) return "premiere capture";
        ListTag previousBlocks = track.lastSent.getList("blocks", Tag.TAG_COMPOUND);
        ListTag currentBlocks = current.tag().getList("blocks", Tag.TAG_COMPOUND);
        ListTag previousPalette = track.lastSent.getList("palette", Tag.TAG_COMPOUND);
        ListTag currentPalette = current.tag().getList("palette", Tag.TAG_COMPOUND);

        boolean blocksChanged = false;
        boolean blockEntitiesChanged = false;
        @org.jetbrains.annotations.Nullable String changedBlockPosition = null;
        @org.jetbrains.annotations.Nullable String changedState = null;
        @org.jetbrains.annotations.Nullable String changedBlockEntityPosition = null;
        // Only the first differing block compound is reported. For example, with 10 and 12 blocks
        // and the first 10 equal, first ends at 10, which equals sharedSize, so the length branch
        // below runs.
        int first = 0;
        int sharedSize = Math.min(previousBlocks.size(), currentBlocks.size());
        for (; first < sharedSize; first++) {
            if (!previousBlocks.getCompound(first).equals(currentBlocks.getCompound(first))) break;
        }
        if (first < sharedSize) {
            CompoundTag previous = previousBlocks.getCompound(first);
            CompoundTag next = currentBlocks.getCompound(first);
            int[] previousPos = pos(previous);
            int[] nextPos = pos(next);
            boolean samePos = Arrays.equals(previousPos, nextPos);
            int previousStateIndex = previous.getInt("state");
            int nextStateIndex = next.getInt("state");
            // && binds tighter than ||, so the states count as the same either when the index and
            // the whole palette match, or when the two palette entries print the same text.
            boolean sameBlockState = previousStateIndex == nextStateIndex
                    && previousPalette.equals(currentPalette)
                    || paletteState(previousPalette, previousStateIndex).equals(
                            paletteState(currentPalette, nextStateIndex));
            if (!samePos || !sameBlockState) {
                blocksChanged = true;
                changedBlockPosition = worldPosition(next, current.origin());
                changedState = paletteState(previousPalette, previousStateIndex)
                        + " -> " + paletteState(currentPalette, nextStateIndex);
            }
            // Block-entity data is only compared at a shared position; a position mismatch has
            // already been reported as a block change.
            if (samePos && !Objects.equals(previous.get("nbt"), next.get("nbt"))) {
                blockEntitiesChanged = true;
                changedBlockEntityPosition = worldPosition(next, current.origin());
            }
        } else if (previousBlocks.size() != currentBlocks.size()) {
            blocksChanged = true;
            CompoundTag changed = first < currentBlocks.size()
                    ? currentBlocks.getCompound(first) : previousBlocks.getCompound(first);
            changedBlockPosition = worldPosition(changed, current.origin());
            changedState = first < currentBlocks.size()
                    ? "<absent> -> " + paletteState(currentPalette, changed.getInt("state"))
                    : paletteState(previousPalette, changed.getInt("state")) + " -> <absent>";
        }
        boolean entitiesChanged = !track.lastSent.getList("entities", Tag.TAG_COMPOUND)
                .equals(current.tag().getList("entities", Tag.TAG_COMPOUND));
        boolean lightChanged = !Arrays.equals(current.light(), track.lastLight);
        boolean biomesChanged = !current.biomePalette().equals(track.lastBiomePalette)
                || !Arrays.equals(current.biomes(), track.lastBiomes);
        boolean weatherChanged = !Arrays.equals(current.rainTops(), track.lastRainTops)
                || !Arrays.equals(current.precip(), track.lastPrecip);
        // True only when the tags differ yet no block, block-entity or entity change was flagged,
        // for example when only the palette or other top-level keys differ.
        boolean otherRegisterChanged = !blocksChanged && !blockEntitiesChanged && !entitiesChanged
                && !current.tag().equals(track.lastSent);
        return "blocs=" + blocksChanged + positionSuffix(changedBlockPosition) + stateSuffix(changedState)
                + ", donnees de blocs speciaux=" + blockEntitiesChanged + positionSuffix(changedBlockEntityPosition)
                + ", entites=" + entitiesChanged
                + ", lumiere=" + lightChanged
                + ", biomes=" + biomesChanged
                + ", meteo=" + weatherChanged
                + ", autres donnees=" + otherRegisterChanged;
    }

    /**
     * An out-of-range index gives a placeholder instead of throwing, so the diagnostic can always
     * be built.
     */
    private static String paletteState(ListTag palette, int index) {
        return index >= 0 && index < palette.size()
                ? palette.getCompound(index).toString()
                : "<index invalide:" + index + ">";
    }

    /** A template block's position, which the template keeps as a list of three ints. */
    private static int[] pos(CompoundTag block) {
        ListTag pos = block.getList("pos", Tag.TAG_INT);
        // A pos that is not exactly three ints gives an empty array, which worldPosition renders
        // as an unknown position.
        return pos.size() == 3 ? new int[] {pos.getInt(0), pos.getInt(1), pos.getInt(2)} : new int[0];
    }

    /**
     * Adds the template-relative offsets to the origin: origin (100,64,-20) with pos [2,3,4] gives
     * "[102,67,-16]".
     */
    private static String worldPosition(CompoundTag block, BlockPos origin) {
        int[] pos = pos(block);
        return pos.length == 3
                ? "[" + (origin.getX() + pos[0]) + "," + (origin.getY() + pos[1]) + ","
                        + (origin.getZ() + pos[2]) + "]"
                : "[position inconnue]";
    }

    private static String positionSuffix(@org.jetbrains.annotations.Nullable String position) {
        return position == null ? "" : " (exemple " + position + ")";
    }

    private static String stateSuffix(@org.jetbrains.annotations.Nullable String state) {
        return state == null ? "" : " [" + state + "]";
    }

    /**
     * Capture le cube de rayon {@code limit} autour du centre du suivi : blocs,
     * entites, lumiere, biomes et precipitations. Renvoie null si le monde source
     * manque, si ses chunks ne sont pas charges (sans {@code allowLoad}), ou si la
     * source n'est plus le Planarium de ce bocal.
     */
    static @org.jetbrains.annotations.Nullable Snapshot capture(MinecraftServer server, ServerView.Track track,
            int limit, boolean allowLoad) {
        ServerLevel level = server.getLevel(track.source.dimension());
        if (level == null) return null;
        BlockPos center = track.center;
        BlockPos min = center.offset(-limit, -limit, -limit);
        BlockPos max = center.offset(limit, limit, limit);
        // Without allowLoad, every chunk of the cube must already be loaded, so this call never
        // forces chunk loading.
        if (!allowLoad && !level.hasChunksAt(min, max)) return null;
        // The pattern match also fails when there is no block entity at all, which covers a
        // Planarium that was broken or replaced.
        if (!(level.getBlockEntity(track.source.pos()) instanceof com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile tile)
                || !track.pocket.equals(tile.key)) return null;
        net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate tpl =
                new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate();
        // Both bounds are inclusive: a limit of 8 gives size 17, from centre-8 to centre+8.
        int size = limit * 2 + 1;
        // false leaves entities out of the template, and AIR is passed as the block to skip.
        tpl.fillFromWorld(level, min, new net.minecraft.core.Vec3i(size, size, size),
                false, net.minecraft.world.level.block.Blocks.AIR);
        // Les biomes : un indice de palette par cellule de la grille.
        com.fenrimex.planariumview.client.scenery.BiomeGrid bgrid =
                com.fenrimex.planariumview.client.scenery.BiomeGrid.of(min, size);
        java.util.List<net.minecraft.resources.ResourceLocation> bpalette = new java.util.ArrayList<>();
        java.util.Map<net.minecraft.resources.ResourceLocation, Integer> bindex = new java.util.HashMap<>();
        byte[] biomeCodes = new byte[bgrid.volume()];
        for (int qx = bgrid.minQx(); qx < bgrid.minQx() + bgrid.sizeX(); qx++)
            for (int qy = bgrid.minQy(); qy < bgrid.minQy() + bgrid.sizeY(); qy++)
                for (int qz = bgrid.minQz(); qz < bgrid.minQz() + bgrid.sizeZ(); qz++) {
                    // A biome holder with no registry key is recorded as plains.
                    net.minecraft.resources.ResourceLocation key = level.getNoiseBiome(qx, qy, qz).unwrapKey()
                            .map(net.minecraft.resources.ResourceKey::location)
                            .orElse(net.minecraft.resources.ResourceLocation.withDefaultNamespace("plains"));
                    Integer code = bindex.get(key);
                    if (code == null) {
                        // The palette holds at most 255 entries. A biome seen after that gets code
                        // 0, meaning the first palette entry, and is never added to bindex, so
                        // each later cell with that key takes this path again.
                        if (bpalette.size() >= 255) { code = 0; } // palette pleine : indice 0
                        else { code = bpalette.size(); bpalette.add(key); bindex.put(key, code); }
                    }
                    // Codes 128 to 254 are stored as negative bytes, so the code is recovered with
                    // & 0xFF.
                    biomeCodes[bgrid.index(qx, qy, qz)] = (byte) (int) code;
                }
        // Par colonne : hauteur de la pluie et, sous un ciel ouvert, type de precipitation.
        int[] rainTops = new int[size * size];
        byte[] precip = new byte[size * size];
        // Precipitation is computed only in dimensions with sky light and no ceiling. Elsewhere
        // every precip byte stays 0, while rainTops is still filled.
        boolean sky = level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        BlockPos.MutableBlockPos col = new BlockPos.MutableBlockPos();
        for (int x = 0; x < size; x++) for (int z = 0; z < size; z++) {
            int wx = min.getX() + x, wz = min.getZ() + z;
            int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, wx, wz);
            // Columns are indexed x*size+z, with x as the outer axis.
            rainTops[x * size + z] = top;
            if (!sky) continue;
            col.set(wx, top, wz);
            net.minecraft.world.level.biome.Biome.Precipitation p =
                    com.fenrimex.planariumview.integration.serene_seasons.SeasonCompat
                            .precipitation(level, level.getBiome(col), col);
            // 1 means rain, 2 means snow, and 0 means any other precipitation.
            precip[x * size + z] = (byte) (p == net.minecraft.world.level.biome.Biome.Precipitation.RAIN ? 1
                    : p == net.minecraft.world.level.biome.Biome.Precipitation.SNOW ? 2 : 0);
        }
        // settleMovingPistons edits this saved tag in place, so it has to run after save.
        CompoundTag snap = tpl.save(new CompoundTag());
        // Un piston en mouvement est remplace par le bloc qu'il deplace.
        settleMovingPistons(snap);
        com.fenrimex.planariumview.client.scenery.entities.GiantEntities.capture(level, min, size, snap);
        return new Snapshot(snap, captureLight(level, min, size), min, bpalette, biomeCodes, rainTops, precip);
    }

    /**
     * Lumiere de la capture, elargie d'un bloc de chaque cote : un cube de
     * (size+2)^3 voxels.
     */
    private static byte[] captureLight(ServerLevel level, BlockPos min, int size) {
        // Widening by one block on each side means size 17 samples from min-1 over 19^3 = 6859
        // voxels.
        return captureLight(level, min.offset(-1, -1, -1), size + 2, size + 2, size + 2);
    }

    /** Echantillonneur generique : un octet par voxel, ciel en haut nibble, bloc en bas. */
    static byte[] captureLight(ServerLevel level, BlockPos origin, int nx, int ny, int nz) {
        // x is the outer loop and z the inner one, so the voxel (x,y,z) is at index (x*ny + y)*nz
        // + z. Each brightness is 0 to 15, so it fits in one nibble.
        byte[] out = new byte[nx * ny * nz];
        var cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
        int i = 0;
        for (int x = 0; x < nx; x++) for (int y = 0; y < ny; y++) for (int z = 0; z < nz; z++) {
            cursor.set(origin.getX() + x, origin.getY() + y, origin.getZ() + z);
            int sky = level.getBrightness(net.minecraft.world.level.LightLayer.SKY, cursor);
            int block = level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, cursor);
            out[i++] = (byte) ((sky << 4) | block);
        }
        return out;
    }

    /**
     * Remplace chaque {@code minecraft:moving_piston} de la capture par l'etat
     * du bloc qu'il deplace (lu dans ses donnees), ajoute a la palette si besoin.
     */
    private static void settleMovingPistons(CompoundTag snap) {
        ListTag palette = snap.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = snap.getList("blocks", Tag.TAG_COMPOUND);
        Set<Integer> targets = new HashSet<>();
        Map<Tag, Integer> seen = new HashMap<>();
        // seen maps each palette compound to its first index, so a duplicate entry reuses the
        // earliest index. targets collects every moving_piston index.
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag st = palette.getCompound(i);
            seen.putIfAbsent(st, i);
            if ("minecraft:moving_piston".equals(st.getString("Name"))) targets.add(i);
        }
        if (targets.isEmpty()) return;
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            if (!targets.contains(b.getInt("state"))) continue;
            // A moving piston without nbt or without a blockState compound is left unchanged.
            if (!b.contains("nbt", Tag.TAG_COMPOUND)) continue;
            CompoundTag nbt = b.getCompound("nbt");
            if (!nbt.contains("blockState", Tag.TAG_COMPOUND)) continue;
            CompoundTag moved = nbt.getCompound("blockState");
            Integer idx = seen.get(moved);
            // The moved state is appended as a copy, so the palette does not keep the compound
            // that belongs to nbt, which is removed below.
            if (idx == null) {
                idx = palette.size();
                palette.add(moved.copy());
                seen.put(moved, idx);
            }
            b.putInt("state", idx);
            // Removing nbt drops the piston's block-entity data, leaving only the plain moved
            // state.
            b.remove("nbt");
        }
    }
}
