/*
 * Decides whether an entity's box is hidden from a camera point behind opaque cells of a voxel
 * grid, treating camera and box coordinates as grid coordinates. `hidden` rejects bad input,
 * reuses a cached per-entity verdict while it is valid, and otherwise runs `occluded`. `occluded`
 * casts nine rays with `firstHit` and then looks for a fully solid grid slice, checked by
 * `coveredSlice`, that separates the camera from the target. `beginFrame` must be called once per
 * frame: it advances the counter that verdict expiry is measured against and resets the per-frame
 * test budget.
 */
package com.fenrimex.planariumview.client.scenery;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Test prudent d'occultation d'une etendue dans le diorama.  Neuf rayons (huit coins et le centre) doivent toucher un
 * voxel opaque, puis une tranche pleine doit couvrir toute la projection de la cible vue depuis la camera.  Les
 * boites de plus de 32 blocs de cote sont refusees.
 */
final class VoxelOcclusion {
    /** Nombre d'images pendant lesquelles un verdict reste valable. */
    static final int INTERVAL = 8;
    /** Nombre maximal de nouveaux tests par image. */
    static final int TESTS_PER_FRAME = 8;
    /**
     * Gap used by `coveredSlice`: a plane must clear both boxes by this much, and projected bounds
     * are widened by it before flooring, so near-ties take the cautious side.
     */
    private static final double EPSILON = 1.0E-5D;
    /**
     * Half-size of the cube built around the camera point; a cached hidden verdict survives only
     * while the camera stays inside that cube (1/16 block each way).
     */
    private static final double CAMERA_MARGIN = 0.0625D;
    /**
     * The target box is grown by a quarter block on every side before testing, so a hidden verdict
     * still covers small moves of the entity.
     */
    private static final double MOVEMENT_MARGIN = 0.25D;
    /**
     * Caps the cells `firstHit` visits; a ray with no hit within 256 cells counts as reaching its
     * end, which means visible.
     */
    private static final int MAX_STEPS = 256;
    /**
     * `coveredSlice` gives up (not covered) when the projected rectangle spans more cells than
     * this; for example 33 x 32 = 1056 is refused.
     */
    private static final int MAX_COVERAGE_CELLS = 1024;

    /** Grille cubique d'opacite, indexee par x, puis y, puis z. */
    static final class Grid {
        final int size;
        private final BitSet opaque;

        Grid(int size) {
            // Limiting size to 65 keeps size cubed (at most 274625) a small int bit index.
            if (size < 1 || size > 65) {
                throw new IllegalArgumentException("Invalid scenery grid size");
            }
            this.size = size;
            this.opaque = new BitSet(size * size * size);
        }

        void set(int x, int y, int z) {
            if (inside(x, y, z)) {
                // Flat index (x * size + y) * size + z; with size 4, cell (1,2,3) maps to (4 + 2)
                // * 4 + 3 = 27. Writes outside the cube are ignored.
                opaque.set((x * size + y) * size + z);
            }
        }

        boolean solid(int x, int y, int z) {
            // Cells outside the cube read as empty, so nothing beyond the grid can ever occlude.
            return inside(x, y, z) && opaque.get((x * size + y) * size + z);
        }

        private boolean inside(int x, int y, int z) {
            return x >= 0 && y >= 0 && z >= 0 && x < size && y < size && z < size;
        }
    }

    /** Verdict memorise par entite jusqu'a son expiration.  Un verdict "cache" n'est repris que si la camera et la
     * cible restent dans les boites elargies du test. */
    private record Result(AABB camera, AABB bounds, boolean hidden, long expires) {
    }

    /**
     * Keyed by object identity, not `equals`, so each entity instance keeps its own verdict.
     */
    private final Map<Object, Result> results = new IdentityHashMap<>();
    private final Grid grid;
    /**
     * Frame counter advanced only by `beginFrame`; verdict expiry is compared against it.
     */
    private long frame;
    private int tests;

    VoxelOcclusion(Grid grid) {
        this.grid = grid;
    }

    void beginFrame() {
        frame++;
        tests = 0;
        // Purge periodique des verdicts expires depuis longtemps.
        if ((frame & 63L) == 0L) {
            results.values().removeIf(result -> result.expires < frame - 64L);
        }
    }

    boolean hidden(Object entity, Vec3 camera, AABB bounds) {
        // Non-finite input, a box wider than 32 on any axis, or a camera inside the box all count
        // as visible, and nothing is cached for them.
        if (!finite(camera) || !finite(bounds) || bounds.contains(camera)) {
            return false;
        }
        Result previous = results.get(entity);
        // Until `frame` reaches `expires`, a visible verdict is reused as is. A hidden one is
        // reused only if the camera is still inside the stored camera cube and the new bounds fit
        // inside the stored grown target.
        if (previous != null && frame < previous.expires
                && (!previous.hidden || contains(previous.camera, camera) && contains(previous.bounds, bounds))) {
            return previous.hidden;
        }
        // Once the budget is spent, the answer is visible and nothing is cached, so the entity is
        // tested again on a later frame.
        if (tests >= TESTS_PER_FRAME) {
            return false;
        }
        tests++;
        AABB cameraBox = new AABB(camera, camera).inflate(CAMERA_MARGIN);
        AABB target = bounds.inflate(MOVEMENT_MARGIN);
        boolean hidden = occluded(camera, cameraBox, target);
        // Expiry is frame + 8; a test at frame 10 stores 18, so the verdict is reused on frames 10
        // to 17.
        results.put(entity, new Result(cameraBox, target, hidden, frame + INTERVAL));
        return hidden;
    }

    private boolean occluded(Vec3 camera, AABB cameraBox, AABB target) {
        // A camera cube touching the grown target, or a camera standing in a solid cell, can never
        // be separated from the target by a slice.
        if (target.intersects(cameraBox) || grid.solid(floor(camera.x), floor(camera.y), floor(camera.z))) {
            return false;
        }
        int[][] hits = new int[9][];
        // Points 0 to 7 are the target's corners, with bits 0, 1 and 2 of the index picking the
        // max x, y and z; point 8 is the centre. Any ray that reaches its point without a hit
        // makes the target visible.
        for (int point = 0; point < 9; point++) {
            Vec3 end = point == 8 ? target.getCenter() : corner(target, point);
            hits[point] = firstHit(camera, end);
            if (hits[point] == null) {
                return false;
            }
        }
        // Each hit cell proposes one slice per axis at its own coordinate. A slice value already
        // proposed for the same axis by an earlier hit is skipped, and the first fully covered
        // slice proves the target hidden.
        for (int point = 0; point < hits.length; point++) {
            for (int axis = 0; axis < 3; axis++) {
                int slice = hits[point][axis];
                boolean duplicate = false;
                for (int prior = 0; prior < point; prior++) {
                    duplicate |= hits[prior][axis] == slice;
                }
                if (!duplicate && coveredSlice(axis, slice, cameraBox, target)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Grid traversal along the segment from `start` to `end`, with the parameter t running from 0
     * to 1. It visits cells in the order the segment enters them and returns the first solid
     * cell's coordinates, or null if the segment ends first or the step cap runs out.
     */
    int[] firstHit(Vec3 start, Vec3 end) {
        int x = floor(start.x), y = floor(start.y), z = floor(start.z);
        double dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        // Sets t at the first cell boundary on each axis; for example, with start.x = 2.3 and dx =
        // 5, tx = (3 - 2.3) / 5 = 0.14, and each later x boundary adds stepx = 0.2.
        double tx = boundary(start.x, x, dx), ty = boundary(start.y, y, dy), tz = boundary(start.z, z, dz);
        double stepx = dx == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dx);
        double stepy = dy == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dy);
        double stepz = dz == 0.0D ? Double.POSITIVE_INFINITY : Math.abs(1.0D / dz);
        for (int step = 0; step < MAX_STEPS; step++) {
            if (grid.solid(x, y, z)) {
                return new int[]{x, y, z};
            }
            double next = Math.min(tx, Math.min(ty, tz));
            // `next` is non-finite only when start equals end, since all three deltas are then
            // zero; that ray and any ray passing t = 1 report no hit.
            if (!Double.isFinite(next) || next >= 1.0D) {
                return null;
            }
            // Ties advance every axis at the minimum together, so a segment through an edge or
            // corner moves diagonally instead of clipping a neighbouring cell.
            if (tx <= next) {
                x += sx;
                tx += stepx;
            }
            if (ty <= next) {
                y += sy;
                ty += stepy;
            }
            if (tz <= next) {
                z += sz;
                tz += stepz;
            }
        }
        return null;
    }

    /**
     * Tests whether the cell layer `slice` on `axis` is solid wherever a line of sight from the
     * camera cube to the target could cross it, sampled on the layer's middle plane.
     */
    private boolean coveredSlice(int axis, int slice, AABB camera, AABB target) {
        double plane = slice + 0.5D;
        // The camera cube and the target must lie strictly on opposite sides of the plane; this
        // also keeps the divisor (ta - ca) below from being zero.
        if (!(max(camera, axis) < plane - EPSILON && min(target, axis) > plane + EPSILON
                || max(target, axis) < plane - EPSILON && min(camera, axis) > plane + EPSILON)) {
            return false;
        }
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;
        double minU = Double.POSITIVE_INFINITY, minV = Double.POSITIVE_INFINITY;
        double maxU = Double.NEGATIVE_INFINITY, maxV = Double.NEGATIVE_INFINITY;
        // Projection sur le plan de la tranche de tous les segments coin camera -> coin cible.
        for (int cornerA = 0; cornerA < 8; cornerA++) {
            for (int cornerB = 0; cornerB < 8; cornerB++) {
                double ca = coordinate(camera, cornerA, axis), ta = coordinate(target, cornerB, axis);
                double t = (plane - ca) / (ta - ca);
                double cu = coordinate(camera, cornerA, u), cv = coordinate(camera, cornerA, v);
                double pu = cu + t * (coordinate(target, cornerB, u) - cu);
                double pv = cv + t * (coordinate(target, cornerB, v) - cv);
                minU = Math.min(minU, pu);
                maxU = Math.max(maxU, pu);
                minV = Math.min(minV, pv);
                maxV = Math.max(maxV, pv);
            }
        }
        // Widening before flooring pulls in the neighbour at an exact cell edge: a minU of 2.0
        // gives floor(1.99999) = 1.
        int fromU = floor(minU - EPSILON), toU = floor(maxU + EPSILON);
        int fromV = floor(minV - EPSILON), toV = floor(maxV + EPSILON);
        // A rectangle leaving the grid would rely on cells that read as empty, so it fails at
        // once. The long product keeps a huge span from overflowing the size check.
        if (fromU < 0 || fromV < 0 || toU >= grid.size || toV >= grid.size
                || (long) (toU - fromU + 1) * (toV - fromV + 1) > MAX_COVERAGE_CELLS) {
            return false;
        }
        for (int i = fromU; i <= toU; i++) {
            for (int j = fromV; j <= toV; j++) {
                // Maps the (u, v) cell back to (x, y, z): axis 0 has u = y and v = z, axis 1 has u
                // = z and v = x, and axis 2 has u = x and v = y.
                boolean solid = switch (axis) {
                    case 0 -> grid.solid(slice, i, j);
                    case 1 -> grid.solid(j, slice, i);
                    default -> grid.solid(i, j, slice);
                };
                if (!solid) {
                    return false;
                }
            }
        }
        return true;
    }

    private static double boundary(double from, int cell, double delta) {
        // Returns the t where the coordinate first reaches a cell edge in the direction of travel;
        // going from 2.3 with delta -1, the edge is 2 and t = 0.3.
        return delta == 0.0D ? Double.POSITIVE_INFINITY : ((delta > 0.0D ? cell + 1 : cell) - from) / delta;
    }

    private static int floor(double value) {
        // Floors before casting so negative values round down: -0.5 becomes -1, not 0.
        return (int) Math.floor(value);
    }

    private static Vec3 corner(AABB box, int index) {
        return new Vec3(coordinate(box, index, 0), coordinate(box, index, 1), coordinate(box, index, 2));
    }

    private static double coordinate(AABB box, int index, int axis) {
        // Bit `axis` of the corner index selects the max; index 5 (binary 101) is (maxX, minY,
        // maxZ).
        return (index & 1 << axis) == 0 ? min(box, axis) : max(box, axis);
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }

    private static boolean contains(AABB outer, Vec3 point) {
        // Inclusive on every face, so a camera exactly on the stored cube's surface still counts
        // as inside.
        return outer.minX <= point.x && outer.minY <= point.y && outer.minZ <= point.z
                && outer.maxX >= point.x && outer.maxY >= point.y && outer.maxZ >= point.z;
    }

    private static boolean contains(AABB outer, AABB inner) {
        return outer.minX <= inner.minX && outer.minY <= inner.minY && outer.minZ <= inner.minZ
                && outer.maxX >= inner.maxX && outer.maxY >= inner.maxY && outer.maxZ >= inner.maxZ;
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    private static boolean finite(AABB box) {
        // Besides finiteness, refuses boxes larger than 32 on any axis, which `hidden` then treats
        // as visible.
        return Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ)
                && box.getXsize() <= 32.0D && box.getYsize() <= 32.0D && box.getZsize() <= 32.0D;
    }
}
