package com.fenrimex.planariumview.client.jar;

import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * Reporte les valeurs de l'interieur du bocal sur les sections d'un sub-level qui le recouvrent.
 */
public final class SubLevelColors {
    private SubLevelColors() {}

    /**
     * Renvoie une copie de {@code original} ou chaque case de la section (sx, sy, sz) qui tombe,
     * par {@code pose}, dans l'interieur du bocal prend la valeur de {@code interior}, tant que
     * celle-ci n'a pas un niveau (4 bits hauts) plus faible. Renvoie {@code original} si rien ne change.
     */
    public static short[] apply(final short[] original, final int sx, final int sy, final int sz, final Matrix4dc pose, final short[] interior) {
        // The interior grid is 32 x 33 x 32 = 33792 entries, indexed (x * height + y) * size + z.
        // Any other length leaves the section unchanged.
        final int size = 32, height = 33;
        if (interior == null || interior.length != size * height * size) {
            return original;
        }
        short[] result = null;
        Vector3d point = new Vector3d();
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Centre de la case, passe dans le repere du bocal.
                    pose.transformPosition(point.set((sx << 4) + x + 0.5, (sy << 4) + y + 0.5, (sz << 4) + z + 0.5));
                    int wx = (int) Math.floor(point.x);
                    int wy = (int) Math.floor(point.y);
                    int wz = (int) Math.floor(point.z);
                    if (wx < 0 || wx >= size || wy < 0 || wy >= height || wz < 0 || wz >= size) {
                        continue;
                    }
                    // The read is unsigned, so a level of 8 or more in the top 4 bits does not
                    // come out negative.
                    int ours = Short.toUnsignedInt(interior[(wx * height + wy) * size + wz]);
                    if (ours == 0) {
                        continue;
                    }
                    // This is the section index with x fastest: y * 256 + z * 16 + x.
                    int index = y << 8 | z << 4 | x;
                    // A null or short original counts as zero everywhere, and a fresh 4096-entry
                    // array is used.
                    int existing = original != null && original.length >= 4096 ? Short.toUnsignedInt(original[index]) : 0;
                    // La valeur existante l'emporte si son niveau est plus haut.
                    if (existing >>> 12 > ours >>> 12) {
                        continue;
                    }
                    // The copy is made lazily: when nothing changes the caller gets original
                    // itself back, and original is never written.
                    if (result == null) {
                        result = original != null && original.length >= 4096 ? original.clone() : new short[4096];
                    }
                    result[index] = (short) ours;
                    if (result.length > 4096 + index) {
                        // Efface l'entree correspondante de la seconde moitie du tableau.
                        result[4096 + index] = 0;
                    }
                }
            }
        }
        return result == null ? original : result;
    }

}
