// Stand-in for Minecraft's MinecraftServer, written for this project's callers: the server's
// levels, players and tick count. Its thread is the one that made it; work handed to it (execute)
// runs at the start of its next tick. A tick (tickServer) posts NeoForge's server tick events
// around the levels' tick, as the game does.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        ServerLifecycleHooks.setCurrentServer(this);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The levels by dimension; the server's levels are put here as they are made. */
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }
}
