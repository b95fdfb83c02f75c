package com.fenrimex.planariumview.compat;

import net.neoforged.fml.ModList;

/**
 * Detecte si SimpleClouds ou Better Simple Clouds est charge, sans dependance de compilation. Le
 * resultat est memorise des que la liste des mods est disponible.
 */
public final class SimpleCloudsCompat {
    private static Boolean installed;

    private SimpleCloudsCompat() {}

    public static boolean installed() {
        if (installed == null) {
            ModList mods = ModList.get();
            // Before the mod list exists, false is returned without memoizing, so a later call
            // checks again.
            if (mods == null) {
                return false;
            }
            installed = mods.isLoaded("simpleclouds") || mods.isLoaded("bettersimpleclouds");
        }
        return installed;
    }
}
