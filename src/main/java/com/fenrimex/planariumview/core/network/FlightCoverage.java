package com.fenrimex.planariumview.core.network;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** Couverture du vol : sections prêtes et rayon de vue, d'où se déduit
 * le rayon couvert autour d'une position. */
public final class FlightCoverage {

    private final LongOpenHashSet ready = new LongOpenHashSet();
    private int radius;
    private int minSection;
    private int maxSection;
    private BlockPos cachedCenter;
    private int cachedEdge;

    /** Fixe le rayon (borné à 0..96) et les bornes verticales en sections. */
    public void view(int radius, int minSection, int maxSection) {
        // Every input of edge changes here, so the cached result is dropped.
        this.radius = Math.max(0, Math.min(96, radius));
        this.minSection = minSection;
        this.maxSection = maxSection;
        this.cachedCenter = null;
    }

    public int radius() {
        return this.radius;
    }

    public void ready(long packedSection) {
        // The cache is invalidated only when the set actually changes.
        if (this.ready.add(packedSection)) {
            this.cachedCenter = null;
        }
    }

    public void drop(long packedSection) {
        if (this.ready.remove(packedSection)) {
            this.cachedCenter = null;
        }
    }

    /** Vide la couverture et le rayon. */
    public void clear() {
        this.ready.clear();
        this.radius = 0;
        this.cachedCenter = null;
    }

    /** Rayon couvert autour de {@code center} : distance horizontale à la
     * plus proche colonne ayant une section non prête, moins une marge de
     * 2, bornée par le rayon de vue. */
    public int edge(BlockPos center) {
        // The cache is keyed on the center alone; view, ready, drop and clear reset it.
        if (center.equals(this.cachedCenter)) {
            return this.cachedEdge;
        }
        // The search reaches 2 blocks past the radius so that, after the 2-block margin is
        // subtracted, the result can still equal the radius.
        int search = this.radius + 2;
        double safeSquared = (double) search * search;
        // Subtraction binds tighter than >>, so this is the section of the lowest block in range.
        int lowY = Math.max(this.minSection, center.getY() - this.radius >> 4);
        int highY = Math.min(this.maxSection, center.getY() + this.radius >> 4);
        for (int sx = (center.getX() - search) >> 4; sx <= (center.getX() + search) >> 4; sx++) {
            // This is the distance from the center to the nearest edge of column sx, or 0 inside
            // it. Example: x = 20 and sx = 3 (blocks 48..63) give 28.
            double rdx = Math.max(0, Math.max((sx << 4) - center.getX(), center.getX() - (sx + 1 << 4)));
            for (int sz = (center.getZ() - search) >> 4; sz <= (center.getZ() + search) >> 4; sz++) {
                double rdz = Math.max(0, Math.max((sz << 4) - center.getZ(), center.getZ() - (sz + 1 << 4)));
                double ringSquared = rdx * rdx + rdz * rdz;
                if (ringSquared >= safeSquared) {
                    continue; // pas plus proche que le bord déjà trouvé
                }
                for (int sy = lowY; sy <= highY; sy++) {
                    if (!this.ready.contains(SectionPos.asLong(sx, sy, sz))) {
                        // Any missing section in the vertical range makes this column the new
                        // nearest gap.
                        safeSquared = ringSquared;
                        break;
                    }
                }
            }
        }
        this.cachedCenter = center.immutable();
        // A gap 10 blocks away gives an edge of 8. With no gap, floor(radius + 2) - 2 gives
        // exactly the radius.
        this.cachedEdge = Math.max(0, Math.min(this.radius, (int) Math.floor(Math.sqrt(safeSquared)) - 2));
        return this.cachedEdge;
    }
}
