// Stand-in for NeoForge's AddPackFindersEvent, written for this project's callers: posted on the
// mod bus for the mods to add packs from their own files; keeps the packs added (packs).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.neoforged.bus.api.Event;

public class AddPackFindersEvent extends Event {
    private final List<Found> packs = new ArrayList<>();

    /** A pack from the mod's folder at packLocation (namespace: the mod). */
    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packName,
            PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        packs.add(new Found(packLocation, packType, packName, packSource, alwaysActive, packPosition));
    }

    public List<Found> packs() {
        return packs;
    }

    public record Found(ResourceLocation location, PackType type, Component name, PackSource source,
            boolean alwaysActive, Pack.Position position) {
    }
}
