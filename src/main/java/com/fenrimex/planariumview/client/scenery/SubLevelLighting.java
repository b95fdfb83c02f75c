/*
 * Serves block states and light for one sub-level section, in coordinates relative to that
 * section's origin. A position is mapped to a section of the same sub-level through the sections
 * map; when none exists, the wrapped getter answers. Air found there is filled from the projected
 * blocks of other nearby sub-levels. project builds that projection by transforming block centres
 * and light cells through the poses, and the constructor receives its result together with the
 * section map. The vertical extent is fixed at 48 blocks from -16: the section plus a 16-block
 * margin.
 */
package com.fenrimex.planariumview.client.scenery;

import com.hollingsworth.arsnouveau.client.renderer.world.CulledStatePos;
import com.fenrimex.planariumview.core.network.SubLevelTransforms;
import com.fenrimex.planariumview.integration.contraption_lights.SourceView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * Vue des blocs et de la lumière autour d'une section de sous-niveau : les sections du même
 * sous-niveau sont lues depuis leurs copies client, et les blocs et la lumière d'autres
 * sous-niveaux proches y sont projetés.
 */
final class SubLevelLighting extends SourceView {
    private final BlockPos origin;
    private final Map<Long, Section> sections;
    private final Projected projected;

    /**
     * True when both arrays hold three coordinates that differ by at most 16 on every axis. This
     * covers a section origin itself and the origins of its 26 adjacent sections. Long subtraction
     * avoids int overflow.
     */
    static boolean neighbors(int[] origin, int[] other) {
        return origin.length == 3 && other.length == 3
                && Math.abs((long) origin[0] - other[0]) <= 16
                && Math.abs((long) origin[1] - other[1]) <= 16
                && Math.abs((long) origin[2] - other[2]) <= 16;
    }

    /**
     * Compares only the block data tags, not light, so a section whose light alone changed counts
     * as unchanged. A null before never matches, and after must not be null.
     */
    static boolean sameContents(CompoundTag before, CompoundTag after) {
        return before != null
                && Objects.equals(before.get("blocks"), after.get("blocks"))
                && Objects.equals(before.get("palette"), after.get("palette"))
                && Objects.equals(before.get("palettes"), after.get("palettes"));
    }

    /** Blocs et lumière (18×18×18, bordure comprise) d'une section de sous-niveau. */
    static final class Section {
        final BlockPos origin;
        /**
         * Keyed by BlockPos.asLong of the position relative to origin.
         */
        final Map<Long, BlockState> states;
        /**
         * Sky light sits in the high nibble and block light in the low one. The array holds 18
         * cells per axis, from -1 to 16 relative to origin, indexed ((x + 1) * 18 + y + 1) * 18 +
         * z + 1.
         */
        final byte[] light;

        Section(BlockPos origin, byte[] light) {
            this.origin = origin;
            this.states = new HashMap<>();
            this.light = light;
        }

        /**
         * Any later change to the shared map shows in both sections.
         */
        Section(Section previous, byte[] light) {
            this.origin = previous.origin;
            this.light = light;
            // Les blocs sont partagés avec la section précédente ; seule la lumière change.
            this.states = previous.states;
        }

        Section(CompoundTag tag) {
            // The origin must be three ints; otherwise the section is rejected before anything is
            // loaded.
            int[] at = tag.getIntArray("origin");
            if (at.length != 3) {
                throw new IllegalArgumentException("Missing sub-level section origin");
            }
            this.origin = new BlockPos(at[0], at[1], at[2]);
            this.states = new HashMap<>();
            this.light = tag.getByteArray("light");
            StructureTemplate template = new StructureTemplate();
            // Needs a loaded client level to resolve blocks; without one this call fails.
            template.load(Minecraft.getInstance().level.holderLookup(Registries.BLOCK), tag);
            for (CulledStatePos statePos : ClientView.statesOf(template)) {
                states.put(statePos.pos.asLong(), statePos.state);
            }
        }
    }

    /** Section d'un autre sous-niveau et sa pose. */
    record Frame(Section section, Matrix4d pose) {}

    /** Blocs et lumière d'autres sous-niveaux projetés autour d'une section. */
    static final class Projected {
        /**
         * Keys are positions in the own section's frame, the same frame that getBlockState
         * receives.
         */
        final Map<Long, BlockState> states = new HashMap<>();
        final byte[] light;

        Projected(byte[] original) {
            // 18^3 = 5832 cells. An array of any other size is replaced by a dark one instead of
            // copied, and the clone leaves the caller's array untouched.
            this.light = original.length == 18 * 18 * 18 ? original.clone() : new byte[18 * 18 * 18];
        }
    }

    /**
     * Vrai si la section {@code other}, ramenée dans le repère de {@code own}, touche la zone
     * de 16 blocs autour de celle-ci.
     */
    static boolean nearby(Matrix4dc own, Matrix4dc other) {
        if (own == null || other == null) {
            return false;
        }
        // relative maps the other section's local coordinates into own's. Its 0..16 box is bounded
        // and tested against own's section grown by 16 blocks on each side, -16..32.
        Matrix4d relative = new Matrix4d(own).invert().mul(other);
        return SubLevelTransforms.bounds(relative, new AABB(0, 0, 0, 16, 16, 16))
                .intersects(new AABB(-16, -16, -16, 32, 32, 32));
    }

    /** Projette les blocs puis la lumière des sections d'autres sous-niveaux proches. */
    static Projected project(byte[] original, BlockPos origin, Matrix4dc pose, List<Frame> frames) {
        Projected projected = new Projected(original);
        // Without a pose nothing can be placed, so the original light comes back unchanged.
        if (pose == null) {
            return projected;
        }
        Vector3d point = new Vector3d();
        int[] own = {origin.getX(), origin.getY(), origin.getZ()};
        for (Frame frame : frames) {
            Section section = frame.section;
            int[] other = {section.origin.getX(), section.origin.getY(), section.origin.getZ()};
            // Sections with a neighbouring origin are skipped, as are sections whose box misses
            // the 16-block margin.
            if (neighbors(own, other) || !nearby(pose, frame.pose)) {
                continue;
            }
            // Own's inverse times the other pose: a point in the other section's frame comes out
            // in own's frame.
            Matrix4d toOwn = new Matrix4d(pose).invert().mul(frame.pose);
            for (Map.Entry<Long, BlockState> entry : section.states.entrySet()) {
                if (entry.getValue().isAir()) {
                    continue;
                }
                BlockPos at = BlockPos.of(entry.getKey());
                // Block centres (+0.5) are transformed, so flooring after a rotation lands in a
                // single cell.
                toOwn.transformPosition(point.set(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5));
                // Blocks are kept only within -16 to 32 on each axis, the same range
                // getMinBuildHeight and getHeight expose vertically.
                if (point.x < -16 || point.x >= 32 || point.y < -16 || point.y >= 32
                        || point.z < -16 || point.z >= 32) {
                    continue;
                }
                // Le premier bloc projeté sur une position l'emporte.
                projected.states.putIfAbsent(BlockPos.containing(point.x, point.y, point.z).asLong(),
                        entry.getValue());
            }
            // Light is projected only from a full 18-cube array.
            if (section.light.length != projected.light.length) {
                continue;
            }
            // JOML's invert works in place, so toOwn itself now maps own to other and must not be
            // reused as before.
            Matrix4d toOther = toOwn.invert();
            // Each own cell from -1 to 16, border included, samples the other section's light at
            // its centre mapped into that section.
            for (int x = -1; x <= 16; x++) {
                for (int y = -1; y <= 16; y++) {
                    for (int z = -1; z <= 16; z++) {
                        toOther.transformPosition(point.set(x + 0.5, y + 0.5, z + 0.5));
                        int sx = (int) Math.floor(point.x);
                        int sy = (int) Math.floor(point.y);
                        int sz = (int) Math.floor(point.z);
                        if (sx < -1 || sx > 16 || sy < -1 || sy > 16 || sz < -1 || sz > 16) {
                            continue;
                        }
                        // Index example: cell (-1,-1,-1) is 0, and (16,16,16) is 17*324 + 17*18 +
                        // 17 = 5831.
                        int index = ((x + 1) * 18 + y + 1) * 18 + z + 1;
                        int incoming = section.light[((sx + 1) * 18 + sy + 1) * 18 + sz + 1] & 0xff;
                        int previous = projected.light[index] & 0xff;
                        // Only block light merges, by maximum, and own's sky nibble is kept.
                        // Previous 0x52 with incoming 0xA7 gives 0x57.
                        projected.light[index] = (byte) ((previous & 0xf0) | Math.max(previous & 0xf, incoming & 0xf));
                    }
                }
            }
        }
        return projected;
    }

    SubLevelLighting(BlockAndTintGetter own, BlockPos origin, Map<Long, Section> sections,
                     Projected projected) {
        super(own);
        this.origin = origin;
        this.sections = sections;
        this.projected = projected;
    }

    private Section section(BlockPos pos) {
        // pos is relative to origin; adding origin and floor-dividing by 16 gives section
        // coordinates. For example, origin x 32 with pos x -1 gives world x 31, which is section
        // 1.
        return sections.get(SectionPos.asLong(Math.floorDiv(origin.getX() + pos.getX(), 16),
                Math.floorDiv(origin.getY() + pos.getY(), 16),
                Math.floorDiv(origin.getZ() + pos.getZ(), 16)));
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        Section section = section(pos);
        // With no section the wrapped getter answers; inside a section, a missing entry reads as
        // air.
        BlockState state = section == null ? super.getBlockState(pos)
                : section.states.getOrDefault(pos.offset(origin).subtract(section.origin).asLong(),
                Blocks.AIR.defaultBlockState());
        // Only air is replaced by projected blocks, so a non-air block of the own sub-level is
        // never overridden.
        return state.isAir() ? projected.states.getOrDefault(pos.asLong(), state) : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Inside the -1..16 border cube the wrapped getter supplies the light. Beyond it, the
        // stored light of the section holding the position is read.
        if (pos.getX() >= -1 && pos.getX() <= 16 && pos.getY() >= -1 && pos.getY() <= 16
                && pos.getZ() >= -1 && pos.getZ() <= 16) {
            return super.getBrightness(layer, pos);
        }
        Section section = section(pos);
        if (section == null || section.light.length != 18 * 18 * 18) {
            return super.getBrightness(layer, pos);
        }
        // at lies within 0..15 of that section and is shifted by one in the index to account for
        // the border.
        BlockPos at = pos.offset(origin).subtract(section.origin);
        int value = Byte.toUnsignedInt(section.light[((at.getX() + 1) * 18 + at.getY() + 1) * 18
                + at.getZ() + 1]);
        // The high nibble is sky light and the low nibble block light.
        return layer == LightLayer.SKY ? value >> 4 : value & 15;
    }

    @Override
    public int getMinBuildHeight() {
        // Together with getHeight, this spans y from -16 to 31: the section and a 16-block margin.
        return -16;
    }

    @Override
    public int getHeight() {
        return 48;
    }
}
