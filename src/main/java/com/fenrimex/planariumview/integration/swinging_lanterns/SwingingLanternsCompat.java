package com.fenrimex.planariumview.integration.swinging_lanterns;

/**
 * Recognises Swinging Lanterns renderers by their package name.
 */
public final class SwingingLanternsCompat {
	/**
	 * The trailing dot stops packages that only share the prefix, such as one ending in
	 * "swinginglanternsextra", from matching.
	 */
	private static final String PACKAGE = "dev.rilith.swinginglanterns.";

	private SwingingLanternsCompat() {
		/*
		 * utility class: only static members
		 */
	}

	/**
	 * @return true when {@code renderer} belongs to Swinging Lanterns and should be skipped.
	 */
	public static boolean skip(Object renderer) {
		// A null renderer is never skipped.
		return renderer != null && renderer.getClass().getName().startsWith(PACKAGE);
	}
}
