/*
 * Finds the planarium tile that a player's track follows and keeps that track's world-space anchor
 * matrix up to date. findPlanarium resolves the entry planarium in one of two ways: through a
 * registered ship body, or by scanning a cube around the recorded entry position. updateAnchor
 * checks the current tile on every call. When the tile is gone, it searches by body, then near the
 * last anchor, then by a block scan around the center, at most once every 20 server ticks.
 * relative inverts the anchor so OutsideSounds can express world points in the planarium's own
 * frame. All results are written into the mutable Track fields.
 */
package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.hollingsworth.arsnouveau.common.world.saved_data.JarDimData;
import com.fenrimex.planariumview.integration.ars_sable.ArsSableCompat;
import com.fenrimex.planariumview.integration.sable.SubLevelCompat;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Localise le planarium suivi par un track et tient à jour son repère monde,
 * qu'il soit posé dans le monde ou sur un vaisseau Sable.
 */
final class PlanariumAnchor {
    /**
     * Half-width of the cubic searches, so each scan covers 17x17x17 = 4913 positions.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerView.class);

    private PlanariumAnchor() {
    }

    // Nom personnalisé du planarium, tronqué à 64 caractères ; vide sinon
    static String planariumName(ServerLevel source, BlockPos pos) {
        // Returns "" when the position isn't loaded or holds no planarium. A 70-character name is
        // cut to its first 64 characters.
        if (source.isLoaded(pos) && source.getBlockEntity(pos) instanceof PlanariumTile tile) {
            Component custom = tile.getCustomName();
            if (custom == null) {
                return "";
            }
            String name = custom.getString();
            return name.length() > 64 ? name.substring(0, 64) : name;
        }
        return "";
    }

    // Planarium par lequel le joueur est entré dans [pocket] : par le vaisseau
    // enregistré s'il y en a un, sinon le plus proche de la position d'entrée
    // enregistrée dans [JarDimData]
    static GlobalPos findPlanarium(ServerPlayer player, ServerLevel pocket) {
        ArsSableCompat.Entry arsEntry = ArsSableCompat.entry(pocket, player.getUUID());
        // Ship case: the search uses the body id with radius 0.0. If nothing is found it returns
        // null and does not fall back to JarDimData.
        if (arsEntry != null && arsEntry.body() != null) {
            ServerLevel level = player.server.getLevel(arsEntry.position().dimension());
            if (level == null) {
                return null;
            }
            BlockPos pos = SubLevelCompat.findPlanarium(level, pocket.dimension(), null, arsEntry.body(), 0.0);
            return pos == null ? null : GlobalPos.of(level.dimension(), pos);
        }
        JarDimData data = JarDimData.from(pocket);
        JarDimData.RotPos entered = data.getEnteredFrom(player.getUUID());
        if (entered == null) {
            return null;
        }
        ServerLevel level = player.server.getLevel(entered.pos().dimension());
        if (level == null) {
            return null;
        }
        // If there is an Ars entry without a body, its position replaces the JarDimData one. The
        // JarDimData entry and its level must still exist, though.
        if (arsEntry != null) {
            level = player.server.getLevel(arsEntry.position().dimension());
            if (level == null) {
                return null;
            }
        }
        BlockPos anchor = arsEntry == null ? entered.pos().pos() : arsEntry.position().pos();
        BlockPos found = null;
        double best = Double.MAX_VALUE;
        // Keeps the closest tile whose key matches the pocket. Because the comparison is strict, a
        // tie keeps the first hit in iteration order. immutable() is needed because betweenClosed
        // reuses a single mutable position.
        for (BlockPos at : BlockPos.betweenClosed(anchor.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
                anchor.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS))) {
            BlockEntity be = level.getBlockEntity(at);
            if (be instanceof PlanariumTile tile && pocket.dimension().equals(tile.key)) {
                double distance = at.distSqr(anchor);
                if (distance < best) {
                    best = distance;
                    found = at.immutable();
                }
            }
        }
        // This wider search runs only when the block scan found no match.
        if (found == null) {
            found = SubLevelCompat.findPlanarium(level, pocket.dimension(),
                    Vec3.atLowerCornerOf(anchor), SEARCH_RADIUS);
        }
        return found == null ? null : GlobalPos.of(level.dimension(), found);
    }

    // Position dans le repère du planarium (origine sur l'ancre).
    static Vec3 relative(ServerView.Track track, Vec3 world) {
        // The matrix is copied before invert(), which works in place, so track.anchor is left
        // unchanged.
        Matrix4d inv = new Matrix4d(track.anchor).invert();
        Vector3d local = inv.transformPosition(new Vector3d(world.x, world.y, world.z));
        return new Vec3(local.x, local.y, local.z);
    }

    // Met à jour l'ancre du track. Si le planarium n'est plus à sa place, le
    // recherche (au plus toutes les 20 ticks) ; faux s'il reste introuvable.
    static boolean updateAnchor(ServerView.Track track, ServerLevel source) {
        // The anchor is valid only if the chunk is loaded, the tile is still at track.source, and
        // its key still points to this pocket.
        boolean ok = source.hasChunkAt(track.source.pos())
                && source.getBlockEntity(track.source.pos()) instanceof PlanariumTile tile
                && track.pocket.equals(tile.key);
        Matrix4d anchor = null;
        UUID body = track.body;
        if (ok) {
            if (body == null) {
                body = SubLevelCompat.ownerId(source, track.source.pos());
            }
            anchor = trackedAnchor(source, track.source.pos(), body);
            ok = anchor != null;
        }
        if (!ok) {
            // The loss is logged once, on the transition. The lost flag stays set until an update
            // succeeds.
            if (!track.lost) {
                track.lost = true;
                LOGGER.debug("[Planarium Panorama] Planarium perdu en {} (vaisseau {}) : recherche",
                        track.source.pos(), track.body);
            }
            // Sublevel désactivé : pas de ré-ancre possible
            if (track.body != null && !SubLevelCompat.available()) {
                return false;
            }
            long tick = source.getServer().getTickCount();
            // Throttle example: a search at tick 100 sets nextSearch to 120, so calls at ticks 101
            // to 119 return false without searching.
            if (tick < track.nextSearch) {
                return false;
            }
            track.nextSearch = tick + 20L;
            BlockPos at = null;
            if (track.body != null) {
                // Sur un vaisseau : recherche par son identifiant
                at = SubLevelCompat.findPlanarium(source, track.pocket, null, track.body, 0.0);
            }
            if (at == null) {
                // Puis autour de la dernière ancre connue
                at = SubLevelCompat.findPlanarium(source, track.pocket,
                        new Vec3(track.anchor.m30(), track.anchor.m31(), track.anchor.m32()),
                        SEARCH_RADIUS);
            }
            // The labelled block lets the loop exit on the first match, which is the first in scan
            // order, not the nearest. Positions in plot space are skipped.
            scan:
            if (at == null) {
                // Repli : scan des blocs autour du centre, hors espace de plot
                for (BlockPos around : BlockPos.betweenClosed(track.center.offset(-SEARCH_RADIUS, -SEARCH_RADIUS, -SEARCH_RADIUS),
                        track.center.offset(SEARCH_RADIUS, SEARCH_RADIUS, SEARCH_RADIUS))) {
                    if (!source.hasChunkAt(around)) {
                        continue;
                    }
                    if (source.getBlockEntity(around) instanceof PlanariumTile candidate
                            && track.pocket.equals(candidate.key)
                            && !SubLevelCompat.isPlotSpace(source, around)) {
                        at = around.immutable();
                        break scan;
                    }
                }
            }
            if (at == null) {
                return false;
            }
            body = SubLevelCompat.ownerId(source, at);
            anchor = trackedAnchor(source, at, body);
            // Moves track.source only when an anchor exists and the track either had no body or
            // Sable sublevels are available. Otherwise the track stays lost.
            if (anchor != null && (track.body == null || SubLevelCompat.available())) {
                track.source = GlobalPos.of(source.dimension(), at);
            } else {
                return false;
            }
        }
        // body may be null here when the tile sits directly in the world.
        track.body = body;
        if (track.lost) {
            track.lost = false;
            LOGGER.debug("[Planarium Panorama] Planarium retrouve en {} (vaisseau {})",
                    track.source.pos(), track.body);
        }
        // Runs on every successful update and passes the previous anchorBody, so the hold is
        // refreshed each time.
        track.anchorBody = SubLevelCompat.holdAnchor(source, track.source.pos(), track.owner, track.anchorBody);
        // The center is the block containing the anchor's translation. For example, (10.7, 64.2,
        // -3.5) becomes (10, 64, -4).
        BlockPos center = BlockPos.containing(anchor.m30(), anchor.m31(), anchor.m32());
        track.anchor = anchor;
        track.center = center;
        return true;
    }

    // Repère monde d'un tile : lié au vaisseau [body] s'il y en a un, sinon
    // nul en espace de plot.
    private static Matrix4d trackedAnchor(ServerLevel source, BlockPos pos, UUID body) {
        // With no body, a tile in plot space has no usable world frame, so the method returns null
        // and updateAnchor treats the planarium as lost.
        if (body != null) {
            return SubLevelCompat.anchorOnBody(source, pos, body);
        }
        return SubLevelCompat.isPlotSpace(source, pos) ? null : SubLevelCompat.anchor(source, pos);
    }
}
