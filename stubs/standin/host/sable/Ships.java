// The stand-in host's ships, installed with Sable (its stand-ins are built with Sable's, in mods/, so
// they load only when Sable is): commands that make a ship of a box of blocks, as Sable assembles one
// (the blocks go into the ship's plot, a Planarium with its block entity, and the ship's pose puts them
// back where they stood), move and turn it over the following ticks, and remove it.
//   ship X1 Y1 Z1 X2 Y2 Z2 [LEVEL] | ship move N DX DY DZ TURN TICKS | ship remove N
package standin.host.sable;

import com.hollingsworth.arsnouveau.common.block.tile.PlanariumTile;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.tracking_points.SubLevelTrackingPointSavedData;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public final class Ships implements Consumer<String[]> {
    private final MinecraftServer server;
    private final List<PlanariumTile> planariums;
    private final PrintStream out;
    private final List<Ship> ships = new ArrayList<>();

    /** A ship, with the motion it is given: a step and a turn (radians about the vertical) each tick, for so many ticks. */
    private static final class Ship {
        final ServerLevel level;
        final ServerSubLevel subLevel;
        final Vector3d step = new Vector3d();
        double turn;
        int ticks;

        Ship(ServerLevel level, ServerSubLevel subLevel) {
            this.level = level;
            this.subLevel = subLevel;
        }
    }

    public Ships(MinecraftServer server, List<PlanariumTile> planariums, PrintStream out) {
        this.server = server;
        this.planariums = planariums;
        this.out = out;
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, event -> ships.forEach(ship -> {
            if (ship.ticks <= 0 || ship.subLevel.isRemoved()) return;
            ship.ticks--;
            Pose3d pose = ship.subLevel.logicalPose();
            pose.position.add(ship.step);
            pose.orientation.rotateLocalY(ship.turn);
        }));
    }

    @Override
    public void accept(String[] w) {
        switch (w[1]) {
            case "move" -> {
                Ship ship = ship(w[2]);
                ship.ticks = Integer.parseInt(w[7]);
                ship.step.set(Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])).div(ship.ticks);
                ship.turn = Math.toRadians(Double.parseDouble(w[6])) / ship.ticks;
            }
            case "remove" -> {
                Ship ship = ship(w[2]);
                ((ServerSubLevelContainer) SubLevelContainer.getContainer(ship.level)).remove(ship.subLevel);
                ship.level.getLightEngine().runLightUpdates();
            }
            default -> build(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])),
                    new BlockPos(Integer.parseInt(w[4]), Integer.parseInt(w[5]), Integer.parseInt(w[6])),
                    w.length > 7 ? w[7] : "overworld");
        }
    }

    /** The ship's number of a sub-level id, 0 for none of the ships. */
    public int number(UUID id) {
        for (int i = 0; i < ships.size(); i++) if (ships.get(i).subLevel.getUniqueId().equals(id)) return i + 1;
        return 0;
    }

    /** Sable's tickets on the ships, by ship, type and key (a player's, or a frame's anchor: its key ends so), and the
     *  tracking points on them, by ship, as the server's containers and saved data hold them; empty while none. */
    public String tickets() {
        Map<String, Integer> held = new TreeMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).getAllTickets().forEach((id, info) ->
                    info.tickets().forEach(ticket -> held.merge("ship " + number(id) + " " + ticket.type().id()
                            + (ticket.key().toString().endsWith("/anchor") ? " anchor" : ""), 1, Integer::sum)));
            SubLevelTrackingPointSavedData.getOrLoad(level).getAllTrackingPoints().forEach(point ->
                    held.merge("ship " + number(point.getValue().subLevelID()) + " tracking point", 1, Integer::sum));
        }
        return held.entrySet().stream().map(e -> e.getKey() + " x" + e.getValue()).collect(Collectors.joining(", "));
    }

    /** The client's ships in its level, as Sable's section renderer drew them: a block of each (the first built) where
     *  the ship's pose puts it, the light its top face was drawn with and the light the level gives there without the
     *  mod (the block and sky levels above it in the ship's plot), and the sections built so far; empty while none is drawn. */
    public String drawn(ClientLevel level) {
        List<String> seen = new ArrayList<>();
        for (ClientSubLevel subLevel : ((ClientSubLevelContainer) SubLevelContainer.getContainer(level)).getAllSubLevels()) {
            Map.Entry<BlockPos, Integer> first = subLevel.getRenderData().drawnLight().entrySet().stream().findFirst().orElse(null);
            if (first == null) continue;
            BlockPos at = first.getKey();
            Vector3d where = subLevel.logicalPose().bakeIntoMatrix(new Matrix4d()).transformPosition(
                    new Vector3d(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5));
            int own = Math.max(level.getBrightness(LightLayer.BLOCK, at.above()), level.getBlockState(at).getLightEmission());
            int light = first.getValue();
            // A tint in the bits the levels leave free (Contraption Lights' colour: red, green, blue in 0-3, 8-11, 24-27).
            String tint = (light & ~0xF000F0) == 0 ? "" : String.format(Locale.ROOT, " rgb %d %d %d", light & 15, light >> 8 & 15,
                    light >> 24 & 15);
            seen.add(String.format(Locale.ROOT, "ship %d block at %d %d %d drawn with block %d sky %d%s (without the jar's light"
                    + " block %d sky %d), %d sections built", number(subLevel.getUniqueId()), (int) Math.floor(where.x),
                    (int) Math.floor(where.y), (int) Math.floor(where.z), light >> 4 & 15, light >> 20 & 15, tint,
                    own, level.getBrightness(LightLayer.SKY, at.above()), subLevel.getRenderData().built()));
        }
        return String.join(", ", seen);
    }

    private Ship ship(String number) {
        return ships.get(Integer.parseInt(number) - 1);
    }

    /** The box's blocks (with their block entities) moved into a new ship's plot (its x and z shifted, its y kept), the
     *  pose placing them back. */
    private void build(BlockPos a, BlockPos b, String levelName) {
        ServerLevel level = null;
        for (ServerLevel candidate : server.getAllLevels()) {
            if (candidate.dimension().location().getPath().equals(levelName)) level = candidate;
        }
        if (level == null) throw new IllegalArgumentException("unknown level " + levelName);
        BlockPos min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
        BlockPos max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ()));
        if (max.getX() - min.getX() > 47 || max.getZ() - min.getZ() > 47) throw new IllegalArgumentException("ship wider than 48");
        ServerSubLevel subLevel = ((ServerSubLevelContainer) SubLevelContainer.getContainer(level)).allocate();
        BlockPos shift = new BlockPos(subLevel.getPlot().origin().getMinBlockX() + 8 - min.getX(), 0, 8 - min.getZ());
        int blocks = 0;
        List<String> carried = new ArrayList<>();
        for (BlockPos at : BlockPos.betweenClosed(min, max)) {
            BlockState state = level.getBlockState(at);
            if (state.isAir()) continue;
            level.setBlock(at.offset(shift), state, 3);
            blocks++;
            if (level.getBlockEntity(at) instanceof PlanariumTile tile) {
                PlanariumTile moved = new PlanariumTile(at.offset(shift), state);
                moved.key = tile.key;
                if (tile.getCustomName() != null) moved.setCustomName(tile.getCustomName());
                level.setBlockEntity(moved);
                planariums.replaceAll(p -> p == tile ? moved : p);
                carried.add(tile.key.location().toString());
            } else if (level.getBlockEntity(at) != null) {
                level.setBlockEntity(level.getBlockEntity(at).getType().create(at.offset(shift), state));
            }
        }
        for (BlockPos at : BlockPos.betweenClosed(min, max)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        // The box's entities that are not alive (a contraption standing in it) go into the plot with its blocks.
        List<Entity> things = level.getEntities((Entity) null, new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1,
                max.getY() + 1, max.getZ() + 1), e -> !(e instanceof LivingEntity));
        things.forEach(e -> e.setPos(e.position().add(shift.getX(), shift.getY(), shift.getZ())));
        level.getLightEngine().runLightUpdates();
        Pose3d pose = subLevel.logicalPose();
        pose.position.set((min.getX() + max.getX() + 1) / 2.0, (min.getY() + max.getY() + 1) / 2.0, (min.getZ() + max.getZ() + 1) / 2.0);
        pose.rotationPoint.set(pose.position).add(shift.getX(), shift.getY(), shift.getZ());
        ships.add(new Ship(level, subLevel));
        out.println(String.format(Locale.ROOT, "  ship %d: %d blocks into plot chunk %d %d of %s%s", ships.size(), blocks,
                subLevel.getPlot().origin().x, subLevel.getPlot().origin().z, level.dimension().location(),
                carried.isEmpty() ? "" : ", carrying the Planarium of " + String.join(", ", carried))
                + (things.isEmpty() ? "" : ", with " + things.size() + " entities"));
    }
}
