package com.fenrimex.planariumview.server;

/**
 * Marque, par thread, les sons causés par un joueur ; lue par [OutsideSounds]
 * pour ne pas les relayer.
 */
public final class PlayerSoundCause {
    private static final ThreadLocal<Boolean> PLAYER_SOUND = new ThreadLocal<>();

    private PlayerSoundCause() {
    }

    /// Exécute [sound], marqué comme causé par un joueur si [playerCaused].
    /// Une marque déjà posée plus haut sur le thread est laissée en place.
    public static void play(boolean playerCaused, Runnable sound) {
        // A nested call leaves an existing mark alone, so only the outermost call clears it.
        if (!playerCaused || PlayerSoundCause.isPlayerCaused()) {
            sound.run();
        } else {
            PLAYER_SOUND.set(true);
            try {
                sound.run();
            } finally {
                // remove() leaves no value behind on a reused thread.
                PLAYER_SOUND.remove();
            }
        }
    }

    /// Faux sauf dans la pile d'un son venu d'un joueur ([play]).
    public static boolean isPlayerCaused() {
        return Boolean.TRUE.equals(PLAYER_SOUND.get());
    }
}
