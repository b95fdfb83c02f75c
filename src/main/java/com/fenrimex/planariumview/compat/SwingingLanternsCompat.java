package com.fenrimex.planariumview.compat;

/** Recognizes renderers that belong to the Swinging Lanterns mod so they can be skipped. */
public final class SwingingLanternsCompat {
	private static final String PACKAGE = "dev.rilith.swinginglanterns.";

	private SwingingLanternsCompat() {
	}

	public static boolean skip(Object renderer) {
		// Matched by class name prefix, so the mod is not needed at compile or run time. A null
		// renderer is never skipped.
		return renderer != null && renderer.getClass().getName().startsWith(PACKAGE);
	}
}
