/*
 * Finds Create contraption entities near a sub-level's plot through reflection and turns each into
 * a snapshot: its block map, its transform into plot space, the sections it occupies, its X range,
 * a content signature and, for bearing-driven ones, controller position and angle. available()
 * resolves the Create classes and members once and keeps them in static fields, which find and
 * bearing then use. capture turns one 16-block section of a snapshot into NBT: a structure
 * template, an 18-cube neighbor template, light packed from samples on both sides of the sub-level
 * transform, the biome at the section's centre and an origin offset.
 */
package com.fenrimex.planariumview.server;

import com.fenrimex.planariumview.integration.SafeReflect;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;

final class ContraptionCapture {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Blocks added on every side of the plot box, so contraptions reaching beyond the plot are
     * still found.
     */
    private static final double SEARCH_MARGIN = 48.0;

    /**
     * Once checked is set, the lookup never runs again; failed keeps the outcome, so a failed
     * lookup also returns at once on later calls.
     */
    private static boolean checked;
    private static boolean failed;
    private static Class<?> entityType;
    private static Class<?> controlledType;
    private static SafeReflect.Call getContraption;
    private static SafeReflect.Call getBlocks;
    private static SafeReflect.Call toGlobalVector;
    private static SafeReflect.Call getAngle;
    private static Field controllerPos;

    /** @param signature hash of the contraption's non-air blocks and their data. */
    record Moving(UUID id, Matrix4d toPlot, Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks,
                  Set<Long> sections, int minX, int maxX, long signature, Bearing bearing) {}

    /** Controller position and current angle of a bearing-driven contraption. */
    record Bearing(BlockPos pos, float angle) {}

    private ContraptionCapture() {}

    private static boolean available() {
        if (!checked) {
            checked = true;
            try {
                // A missing class means Create is not installed; that path fails quietly, and only
                // classes that are present but lack the expected methods log a warning.
                entityType = Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
                Class<?> contraptionType = Class.forName("com.simibubi.create.content.contraptions.Contraption");
                getContraption = SafeReflect.find(entityType, "getContraption");
                getBlocks = SafeReflect.find(contraptionType, "getBlocks");
                toGlobalVector = SafeReflect.find(entityType, "toGlobalVector", Vec3.class, float.class);
                // Bearing support is optional: failure here clears controlledType, so bearing()
                // returns null while contraptions are still found.
                try {
                    controlledType = Class.forName("com.simibubi.create.content.contraptions.ControlledContraptionEntity");
                    getAngle = SafeReflect.find(controlledType, "getAngle", float.class);
                    controllerPos = controlledType.getDeclaredField("controllerPos");
                    controllerPos.setAccessible(true);
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    LOGGER.debug("[Planarium Panorama] Create bearing angles unavailable", e);
                    controlledType = null;
                }
            } catch (ClassNotFoundException | LinkageError ignored) {
                failed = true;
            } catch (ReflectiveOperationException e) {
                LOGGER.warn("[Planarium Panorama] Unsupported Create API; contraptions on sub-levels are not shown", e);
                failed = true;
            }
        }
        return !failed;
    }

    /** Create contraptions near the sub-level's plot, with their transforms into it. */
    static List<Moving> find(ServerLevel level, SubLevelCompat.Body body) {
        if (!available()) return List.of();

        // Body max is an inclusive block coordinate, so one is added to cover that whole block
        // before the margin is applied.
        AABB plot = new AABB(body.min().getX(), body.min().getY(), body.min().getZ(),
            body.max().getX() + 1, body.max().getY() + 1, body.max().getZ() + 1).inflate(SEARCH_MARGIN);
        List<Moving> result = new ArrayList<>();
        // Only instances of the resolved contraption entity class pass the filter; the null
        // argument excludes no entity.
        for (Entity entity : level.getEntities((Entity) null, plot, entityType::isInstance)) {
            if (!entity.isAlive()) continue;
            try {
                Object contraption = getContraption.invoke(entity);
                if (contraption == null) continue;
                Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks =
                    (Map<BlockPos, StructureTemplate.StructureBlockInfo>) getBlocks.invoke(contraption);
                if (blocks == null || blocks.isEmpty()) continue;

                // Affine transform: observe the three basis images to derive the columns.
                Vec3 origin = global(entity, 0, 0, 0);
                Vec3 x = global(entity, 1, 0, 0).subtract(origin);
                Vec3 y = global(entity, 0, 1, 0).subtract(origin);
                Vec3 z = global(entity, 0, 0, 1).subtract(origin);
                // JOML's 16-argument constructor is column-major, so the images of the three unit
                // axes become the first three columns and the origin the translation; a
                // contraption only shifted to (10, 64, 5) gives unit columns and translation (10,
                // 64, 5).
                Matrix4d toPlot = new Matrix4d(
                    x.x, x.y, x.z, 0.0,
                    y.x, y.y, y.z, 0.0,
                    z.x, z.y, z.z, 0.0,
                    origin.x, origin.y, origin.z, 1.0);

                // Sections use local block coordinates shifted right by 4, so local x = -1 falls
                // in section -1 and x = 17 in section 1.
                Set<Long> sections = new HashSet<>();
                int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
                long signature = 0;
                for (var block : blocks.entrySet()) {
                    var info = block.getValue();
                    // Air counts toward neither sections, X range nor signature.
                    if (info.state().isAir()) continue;
                    var position = block.getKey();
                    sections.add(SectionPos.asLong(position.getX() >> 4, position.getY() >> 4, position.getZ() >> 4));
                    minX = Math.min(minX, position.getX());
                    maxX = Math.max(maxX, position.getX());
                    // Block states are shared instances, so equal states give the same identity
                    // hash within one server run; the signature is thus only comparable within
                    // that run.
                    long block_hash = position.asLong() * 0x9E3779B97F4A7C15L + System.identityHashCode(info.state());
                    if (info.nbt() != null) block_hash = block_hash * 31 + info.nbt().hashCode();
                    // Summing mixed hashes makes the signature independent of the map's iteration
                    // order.
                    signature += mix(block_hash);
                }
                // A contraption made only of air is left out.
                if (sections.isEmpty()) continue;
                result.add(new Moving(entity.getUUID(), toPlot, blocks, sections, minX, maxX, signature, bearing(entity)));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                LOGGER.debug("[Planarium Panorama] Contraption skipped", e);
            }
        }
        return result;
    }

    private static Bearing bearing(Entity entity) {
        // Returns null when bearing support could not be resolved or the entity is not a
        // controlled contraption.
        if (controlledType == null || !controlledType.isInstance(entity)) return null;
        try {
            BlockPos controller = (BlockPos) controllerPos.get(entity);
            // immutable() keeps the record from following later changes to a mutable position.
            return controller == null ? null : new Bearing(controller.immutable(),
                (float) getAngle.invoke(entity, 1f));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }

    /** MurmurHash3 finalizer: spreads per-block hashes before they are summed. */
    private static long mix(long value) {
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static Vec3 global(Entity entity, double x, double y, double z) throws ReflectiveOperationException {
        // Partial tick 1 is passed to the contraption's local-to-global mapping.
        return (Vec3) toGlobalVector.invoke(entity, new Vec3(x, y, z), 1f);
    }

    /** A 16^3 template of the contraption from {@code sectionOrigin}, with an 18^3 neighbor template and light around it. */
    static CompoundTag capture(ServerLevel source, SubLevelCompat.Body body, Moving moving, BlockPos sectionOrigin, BlockPos minOffset) {
        // The neighbor template starts one block lower on each axis and is 18 wide, adding a
        // one-block border around the 16-cube.
        CompoundTag geometry = template(moving.blocks(), sectionOrigin, 16);
        CompoundTag neighbors = template(moving.blocks(), sectionOrigin.offset(-1, -1, -1), 18);
        geometry.put("neighbors", neighbors);
        // Index is ((x+1)*18 + y+1)*18 + z+1, so (-1, -1, -1) maps to 0 and (16, 16, 16) to 5831.
        byte[] light = new byte[18 * 18 * 18];
        var point = new Vector3d();
        var world = new Vector3d();
        for (int x = -1; x <= 16; x++) {
            for (int y = -1; y <= 16; y++) {
                for (int z = -1; z <= 16; z++) {
                    // Block centres (+0.5) go from contraption space into plot space (inside),
                    // then through the body transform into the world (outside).
                    moving.toPlot().transformPosition(point.set(sectionOrigin.getX() + x + 0.5,
                        sectionOrigin.getY() + y + 0.5, sectionOrigin.getZ() + z + 0.5));
                    BlockPos inside = BlockPos.containing(point.x, point.y, point.z);
                    body.transform().transformPosition(world.set(point));
                    BlockPos outside = BlockPos.containing(world.x, world.y, world.z);
                    // Sky light is the darker of both sides, block light the brighter.
                    int sky = Math.min(source.getBrightness(LightLayer.SKY, inside),
                        source.getBrightness(LightLayer.SKY, outside));
                    int block = Math.max(source.getBrightness(LightLayer.BLOCK, inside),
                        source.getBrightness(LightLayer.BLOCK, outside));
                    // Sky light fills the high nibble and block light the low one: sky 15 with
                    // block 7 packs to 247.
                    light[((x + 1) * 18 + y + 1) * 18 + z + 1] = (byte) ((sky << 4) | block);
                }
            }
        }
        geometry.putByteArray("light", light);
        // The biome is sampled at the section's centre after mapping it through both transforms
        // into the world.
        moving.toPlot().transformPosition(point.set(sectionOrigin.getX() + 8, sectionOrigin.getY() + 8, sectionOrigin.getZ() + 8));
        body.transform().transformPosition(point);
        // When the biome holder has no key, no biome string is written.
        source.getBiome(BlockPos.containing(point.x, point.y, point.z)).unwrapKey()
            .ifPresent(b -> geometry.putString("biome", b.location().toString()));
        geometry.putIntArray("origin", new int[] {minOffset.getX(), minOffset.getY(), minOffset.getZ()});
        return geometry;
    }

    /**
     * Builds structure-template NBT holding the non-air blocks inside a size-wide cube at min,
     * with positions relative to min, palette indices and an empty entity list.
     */
    private static CompoundTag template(Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks,
                                        BlockPos min, int size) {
        ListTag palette = new ListTag();
        Map<BlockState, Integer> palette_ids = new HashMap<>();
        ListTag list = new ListTag();
        for (var entry : blocks.entrySet()) {
            BlockState state = entry.getValue().state();
            if (state.isAir()) continue;

            int x = entry.getKey().getX() - min.getX();
            int y = entry.getKey().getY() - min.getY();
            int z = entry.getKey().getZ() - min.getZ();
            // Blocks outside [0, size) on any axis are dropped, so each template holds only its
            // own cube.
            if (x < 0 || y < 0 || z < 0 || x >= size || y >= size || z >= size) continue;

            // The palette is deduplicated: the first stone gets 0, the first dirt 1, and later
            // stone reuses 0.
            Integer state_id = palette_ids.get(state);
            if (state_id == null) {
                state_id = palette.size();
                palette.add(NbtUtils.writeBlockState(state));
                palette_ids.put(state, state_id);
            }

            CompoundTag block = new CompoundTag();
            block.put("pos", ints(x, y, z));
            block.putInt("state", state_id);
            CompoundTag info = entry.getValue().nbt();
            // Copying keeps the template from sharing the tag held in the contraption's block map.
            if (info != null) block.put("nbt", info.copy());
            list.add(block);
        }

        CompoundTag template = new CompoundTag();
        template.put("size", ints(size, size, size));
        template.put("blocks", list);
        template.put("entities", new ListTag());
        template.put("palette", palette);
        // The DataVersion stamp lets template loaders apply data fixing.
        return NbtUtils.addCurrentDataVersion(template);
    }

    private static ListTag ints(int... values) {
        ListTag list = new ListTag();
        for (int value : values) list.add(IntTag.valueOf(value));
        return list;
    }
}
