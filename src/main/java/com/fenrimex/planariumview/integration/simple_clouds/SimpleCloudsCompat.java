package com.fenrimex.planariumview.integration.simple_clouds;

import net.neoforged.fml.ModList;

/**
 * Detects whether Simple Clouds or Better Simple Clouds is loaded.
 */
public final class SimpleCloudsCompat {
	/**
	 * Cached once known; stays null until the mod list can be read.
	 */
	private static Boolean installed;

	private SimpleCloudsCompat() {
	}

	public static boolean installed() {
		if (installed == null) {
			ModList mods = ModList.get();
			// This answer is not cached, so a later call checks again once the mod list exists.
			if (mods == null) {
				return false;
			}
			installed = mods.isLoaded("simpleclouds") || mods.isLoaded("bettersimpleclouds");
		}
		return installed;
	}
}
