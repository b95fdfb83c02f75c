// Stand-in for Sable, written for this project's callers: a box in the world.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.AABB;

public interface BoundingBox3dc {
    AABB toMojang();
}
