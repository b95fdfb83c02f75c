package com.fenrimex.planariumview.server;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;
import com.fenrimex.planariumview.DetailShape;
import com.fenrimex.planariumview.core.network.FarRingPayload;
import com.fenrimex.planariumview.core.network.NeighborPocketsPayload;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Coeur serveur du panorama des voisins. Pour un joueur qui contemple une poche :
 * trouve les planariums proches de celui qu'il utilise dans le monde source, charge
 * brièvement leurs poches, les capture via {@link VisibleCapture}, et renvoie le tout
 * dans {@link NeighborPocketsPayload}.
 *
 * <p>Limité à {@code radius} autour du planarium, et au nombre de poches réglé par le
 * joueur (au plus 10). Charge non bloquante : les chunks sont demandés via des tickets
 * et, s'ils ne sont pas encore chargés, la capture est <i>mise en file</i> (réessayée
 * aux ticks suivants) au lieu d'être ignorée. Les panoramas de poche capturés sont mis
 * en cache.</p>
 */
public final class NeighborPocketsServer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Tickets de chunk : la poche reste chargée assez longtemps pour capturer (expire seule). */
    private static final TicketType<UUID> TICKET = TicketType.create(
            "planariumview_neighbors", UUID::compareTo, 600);

    // Limité à 64 entrées pour que le cache ne grossisse pas sans fin.
    /** Panoramas de poche capturés mis en cache. */
    private static final Map<ResourceKey<Level>, FarRingPayload.Data> CACHE =
            new LinkedHashMap<ResourceKey<Level>, FarRingPayload.Data>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<ResourceKey<Level>, FarRingPayload.Data> eldest) {
                    // The access-order flag (true) makes eviction drop the pocket least recently
                    // read or written, and CACHE.get in step counts as a read.
                    return size() > 64;
                }
            };

    private static final int MIN = -1;
    private static final int MAX = 32;
    private static final int MIN_Y = 0;   // bas de la capture d'une poche
    private static final int MAX_Y = 32;  // haut de la capture d'une poche

    /**
     * Records compare by value, so changing the source dimension, the planarium position or the
     * radius makes a different key.
     */
    private record Key(ResourceKey<Level> source, BlockPos planarium, int radius) {}

    private record Neighbor(BlockPos offset, ResourceKey<Level> pocket) {}

    /** État par joueur : la dernière offre envoyée et la capture en cours. */
    private static final class State {
        Key sent;
        // Vrai seulement si la dernière réponse envoyée contenait des voisins.
        // Sert à savoir si l'on doit envoyer une réponse vide pour effacer l'offre du client.
        boolean sentAny;
        int sentCount;
        Job job;
    }

    // Planariums vus par joueur : modulable de 0 (rien) à 10 (jusqu'au plafond).
    private static final Map<UUID, Integer> COUNTS = new HashMap<>();

    /** Enregistre le nombre de planariums voulu par le joueur (borné à [0..10]). */
    public static void setCount(UUID id, int count) {
        // Out-of-range settings are clamped, so 15 becomes 10 and -3 becomes 0.
        COUNTS.put(id, Math.clamp(count, 0, NeighborPocketsPayload.MAX));
    }

    static void reset(UUID id) { COUNTS.remove(id); }

    /**
     * A player who never set a count gets the maximum of 10.
     */
    private static int count(UUID id) { return COUNTS.getOrDefault(id, NeighborPocketsPayload.MAX); }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private NeighborPocketsServer() {}

    /**
     * @param pocket     la poche où se trouve le joueur, dont l'identifiant accompagne la réponse.
     * @param ready      vrai une fois que le joueur contemple vraiment la poche ; faux ⇒ rien
     *                   n'est envoyé.
     * @param radius     portée de recherche des voisins autour du planarium ; ≤ 0 ⇒ rien.
     */
    static void tick(ServerPlayer player, ServerLevel source, ResourceKey<Level> pocket,
                     BlockPos planarium, int radius, boolean ready) {
        // Pas prêt ⇒ on ne touche pas à l'état et on n'envoie rien.
        if (!ready || radius <= 0
                || !player.connection.hasChannel(NeighborPocketsPayload.TYPE)) return;
        UUID id = player.getUUID();
        // State is created only once the player is ready and the channel exists.
        State s = STATES.computeIfAbsent(id, k -> new State());
        Key want = new Key(source.dimension(), planarium, radius);
        int count = count(id);

        // Le joueur a mis le panorama à 0 : on coupe tout — capture en cours abandonnée,
        // réponse vide envoyée pour effacer une éventuelle offre déjà reçue.
        if (count == 0) {
            // Tickets are released before the job is dropped, since nothing else points to it
            // afterwards.
            if (s.job != null) { s.job.release(player.getServer()); s.job = null; }
            if (s.sentAny) {
                PacketDistributor.sendToPlayer(player,
                        new NeighborPocketsPayload(pocket.location(), List.of()));
            }
            // With sentCount at 0, any later count above 0 fails the freshness check and starts a
            // new search.
            s.sent = want;
            s.sentAny = false;
            s.sentCount = 0;
            return;
        }

        // Si la cible ou le réglage change pendant la capture, on l'abandonne ;
        // la suite de cette même méthode relance au bon compte.
        if (s.job != null && (!s.job.key.equals(want) || s.job.count != count)) {
            s.job.release(player.getServer());
            s.job = null;
        }
        if (s.job == null) {
            // Pas d'offre à jour pour ce réglage ⇒ on cherche les voisins. S'il n'y en a aucun,
            // on ne répond (vide) que si une offre avait été envoyée.
            if (!(want.equals(s.sent) && count <= s.sentCount)) {
                List<Neighbor> neighbors = find(source, planarium, radius, count);
                if (neighbors.isEmpty()) {
                    if (s.sentAny) {
                        PacketDistributor.sendToPlayer(player,
                                new NeighborPocketsPayload(pocket.location(), List.of()));
                    }
                    s.sent = want;
                    s.sentAny = false;
                    // 10 is the highest count, so this value makes the check above skip every
                    // later search for the same key.
                    s.sentCount = NeighborPocketsPayload.MAX; // 0 voisin, c'est définitif : inutile de réinterroger
                    return;
                }
                // startedAt is the server tick count, the same clock step compares against.
                s.job = new Job(want, id, neighbors, player.getServer().getTickCount(), count);
            } else {
                return; // offre déjà envoyée, pas de recalcul
            }
        }

        // step returns false on its first call, so a result is sent at the earliest one tick after
        // the search.
        if (!s.job.step(player.getServer())) return;
        Job done = s.job;
        s.job = null;

        List<NeighborPocketsPayload.Entry> entries = new ArrayList<>();
        for (int i = 0; i < done.neighbors.size(); i++) {
            // results lines up with neighbors by index, because step adds exactly one entry per
            // neighbor, null when its level is missing.
            FarRingPayload.Data data = done.results.get(i);
            if (data != null) {
                entries.add(new NeighborPocketsPayload.Entry(done.neighbors.get(i).offset(), data));
            }
        }
        PacketDistributor.sendToPlayer(player,
                new NeighborPocketsPayload(pocket.location(), entries));
        s.sent = want;
        s.sentAny = !entries.isEmpty();
        // Moins de voisins que demandé ⇒ le résultat est complet, valable pour tout compte.
        // Sinon il ne vaut que pour le compte demandé : un compte plus grand relancera la recherche.
        s.sentCount = done.neighbors.size() < done.count ? NeighborPocketsPayload.MAX : done.count;
        LOGGER.debug("[Planarium Panorama] Planariums voisins envoyes : {} sur {} trouves",
                entries.size(), done.neighbors.size());
    }

    /**
     * Planariums chargés autour de {@code center} qui portent un {@code key}, les plus
     * PRÈS d'abord.
     *
     * <p>Zone horizontale découpée par {@link DetailShape#horizontal} selon {@code radius},
     * et verticale bornée par ±{@code radius}. Seuls les chunks déjà chargés sont inspectés.</p>
     *
     * <p>Ordre : distance 3D, puis écart de hauteur, puis (z, x, y) pour départager
     * stablement les égalités exactes. Au plus {@code limit} voisins, plafonné à 10.</p>
     */
    private static List<Neighbor> find(ServerLevel level, BlockPos center, int radius, int limit) {
        List<Neighbor> found = new ArrayList<>();
        // The arithmetic shift floors negative coordinates, so x = -5 maps to chunk -1, not 0.
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof PlanariumTile tile) || tile.key == null) continue;
                    // Le planarium lui-même est exclu ; la hauteur relative est bornée par `radius`.
                    BlockPos off = tile.getBlockPos().subtract(center);
                    if (off.equals(BlockPos.ZERO)) continue;
                    // Chunks cover the full height, so the vertical limit has to be checked per
                    // block entity.
                    if (Math.abs(off.getY()) > radius) continue;
                    // Découpe horizontale, même `radius`.
                    if (!DetailShape.horizontal(off.getX(), off.getZ(), radius)) continue;
                    found.add(new Neighbor(off, tile.key));
                }
            }
        }
        // Squares are summed as long so that large offsets cannot overflow int.
        found.sort(Comparator
                .comparingLong((Neighbor n) -> (long) n.offset().getX() * n.offset().getX()
                        + (long) n.offset().getY() * n.offset().getY()
                        + (long) n.offset().getZ() * n.offset().getZ())
                .thenComparingInt(n -> Math.abs(n.offset().getY()))
                .thenComparingInt(n -> n.offset().getZ())
                .thenComparingInt(n -> n.offset().getX())
                .thenComparingInt(n -> n.offset().getY()));
        // On ne garde que les `limit` plus proches, au plus 10.
        int keep = Math.min(limit, NeighborPocketsPayload.MAX);
        // The copy keeps only the kept elements instead of a view that holds the whole sorted
        // list.
        return found.size() > keep ? new ArrayList<>(found.subList(0, keep)) : found;
    }

    /** Vide tout l'état. */
    static void clearAll() { STATES.clear(); COUNTS.clear(); CACHE.clear(); }

    /** Oublie tout ce qui concerne un joueur, y compris sa capture en cours. */
    static void forget(MinecraftServer server, UUID id) {
        // The count setting is kept here; reset is what removes it.
        State s = STATES.remove(id);
        if (s != null && s.job != null) s.job.release(server);
    }

    /**
     * Un bloc de la poche a changé ⇒ son panorama mis en cache est périmé. On l'oublie :
     * au prochain regard, on recapture. Invalide toute la poche, un peu large mais jamais
     * incohérent.
     */
    static void blockChanged(ResourceKey<Level> level) {
        if (!CACHE.isEmpty()) CACHE.remove(level);
    }

    /**
     * At 20 ticks per second, 200 ticks is about 10 seconds.
     */
    private static final int LOAD_WAIT_TICKS = 200; // ~10 s max à attendre un chunk

    /** Une capture en cours : on la déroule sur plusieurs ticks pour ne pas poser de lag. */
    private static final class Job {
        final Key key;
        final UUID owner;
        final long startedAt;
        final List<Neighbor> neighbors;
        final int count; // combien on cherche
        final List<FarRingPayload.Data> results = new ArrayList<>();
        int index;
        boolean ticketsAdded;

        Job(Key key, UUID owner, List<Neighbor> neighbors, long now, int count) {
            this.key = key;
            this.count = count;
            this.owner = owner;
            this.neighbors = neighbors;
            this.startedAt = now;
        }

        /**
         * Sixteen chunks, 4 by 4, covering blocks -16 to 47 in x and z.
         */
        private static List<ChunkPos> chunks() {
            List<ChunkPos> all = new ArrayList<>();
            // Chunks de la poche à capturer : -1..2 en x et en z autour de l'origine.
            for (int cx = -1; cx <= 2; cx++) {
                for (int cz = -1; cz <= 2; cz++) {
                    all.add(new ChunkPos(cx, cz));
                }
            }
            return all;
        }

        /**
         * Avance d'un cran. Renvoie {@code true} quand tout est terminé.
         *
         * <p>Ne charge jamais de chunk lui-même : au premier appel, pose des tickets sur les
         * poches non encore en cache ; ensuite, ne capture qu'avec les chunks déjà chargés
         * ({@code getChunkNow}), en attendant au plus {@link #LOAD_WAIT_TICKS} ticks.</p>
         */
        boolean step(MinecraftServer server) {
            if (!ticketsAdded) {
                for (Neighbor n : neighbors) {
                    if (CACHE.containsKey(n.pocket())) continue; // jamais de ticket pour rien
                    ServerLevel level = server.getLevel(n.pocket());
                    if (level == null) continue;
                    for (ChunkPos cp : chunks()) {
                        // Removal must match type, position, level 0 and owner exactly; the
                        // 600-tick lifetime of TICKET frees the chunks even if release is never
                        // reached.
                        level.getChunkSource().addRegionTicket(TICKET, cp, 0, owner);
                    }
                }
                ticketsAdded = true;
                // The first call never captures, which gives the engine at least one tick to start
                // loading under the new tickets.
                return false; // on laisse les chunks se charger
            }

            final long now = server.getTickCount();
            List<ChunkPos> want = chunks();
            while (index < neighbors.size()) {
                Neighbor n = neighbors.get(index);

                FarRingPayload.Data cached = CACHE.get(n.pocket());
                if (cached != null) { results.add(cached); index++; continue; }

                ServerLevel level = server.getLevel(n.pocket());
                if (level == null) { results.add(null); index++; continue; }

                // On NE CHARGE RIEN : on attend juste que le moteur le fasse sous notre ticket.
                List<LevelChunk> ready = new ArrayList<>();
                for (ChunkPos cp : want) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cp.x, cp.z);
                    if (chunk != null) ready.add(chunk);
                }
                // The clock runs from job creation and is shared by all neighbors, so after 200
                // ticks every remaining pocket is captured with whatever chunks are loaded.
                boolean timedOut = now - startedAt >= LOAD_WAIT_TICKS;
                if (ready.size() < want.size() && !timedOut) {
                    return false; // pas encore chargé : on attend sans bloquer
                }

                // On partage le budget de capture du tick (voir {@link CaptureBudget}) : s'il est
                // épuisé, le voisin repasse au tick suivant.
                if (!CaptureBudget.available()) {
                    return false;
                }
                long t0 = System.nanoTime();
                FarRingPayload.Data data = capture(level, ready);
                CaptureBudget.spend(System.nanoTime() - t0);
                // Mis en cache seulement si TOUTE la zone était chargée quand on a capturé :
                // sinon le cache garderait une vue amputée.
                if (ready.size() == want.size()) CACHE.put(n.pocket(), data);
                results.add(data);
                index++;
            }
            release(server);
            return true;
        }

        /** Retire les tickets de chunk posés par cette capture. */
        void release(MinecraftServer server) {
            // The flag makes a second call harmless, as when a finished job is released in step
            // and then abandoned.
            if (!ticketsAdded) return;
            for (Neighbor n : neighbors) {
                ServerLevel level = server.getLevel(n.pocket());
                if (level == null) continue;
                for (ChunkPos cp : chunks()) {
                    level.getChunkSource().removeRegionTicket(TICKET, cp, 0, owner);
                }
            }
            ticketsAdded = false;
        }
    }

    private static FarRingPayload.Data capture(ServerLevel level, List<LevelChunk> chunks) {
        // Capture de la poche autour de l'origine commune des poches.
        BlockPos c = NeighborPocketsPayload.ORIGIN;
        // The subtraction binds before the shift, so this is ((33 - x) >> 2) + 1; with an x of 0
        // it gives 8 + 1 = 9 cells.
        int q = (33 - c.getX() >> 2) + 1; // nombre de cellules de 4 blocs, référence = c.getX()

        VisibleCapture cap = new VisibleCapture(c.getX(), c.getY(), c.getZ(),
                c.getX(), c.getZ(), q);
        // Zone gardée : x et z dans [-2..33], y dans [-1..33] ; tout y reste visible dans le noir.
        VisibleCapture.Shape shape = new VisibleCapture.Shape() {
            @Override
            public boolean contains(int lx, int ly, int lz) {
                // Any point outside x, z in [-2..33] and y in [-1..33] is rejected, whatever the
                // chunk passed in.
                return lx >= -2 && lx <= 33 && lz >= -2 && lz <= 33 && ly >= -1 && ly <= 33;
            }
            @Override public boolean darkVisible(int lx, int ly, int lz) { return true; }
        };
        for (LevelChunk chunk : chunks) {
            cap.capture(level, chunk, MIN, MAX, MIN_Y, MAX_Y, MIN, MAX, shape);
        }
        return cap.result();
    }
}
