// Stand-in for Sable, written for this project's callers: a box of blocks, bounds inclusive.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
