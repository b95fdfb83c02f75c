package com.fenrimex.planariumview;

/** Horizontal disc test: a point is inside when {@code dx*dx + dz*dz <= R*R + R}. */
public final class DetailShape {

	private DetailShape() {}

	/** Integer-exact test: {@code dx*dx + dz*dz <= R*(R+1)}. */
	public static boolean horizontal(int dx, int dz, int radius) {
		// Widening to long before squaring keeps large offsets from overflowing int.
		long d2 = (long) dx * dx + (long) dz * dz;
		// R=2 gives a limit of 6, so (2,1) is inside and (2,2) is not.
		return d2 <= (long) radius * radius + radius;
	}

	/** Real-valued variant of the same test. */
	public static boolean horizontal(double dx, double dz, double radius) {
		return dx * dx + dz * dz <= radius * radius + radius;
	}
}
