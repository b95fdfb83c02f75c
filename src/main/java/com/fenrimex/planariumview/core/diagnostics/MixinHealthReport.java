/*
 * Logs the mixin report collected by MixinHealth at two points in the lifecycle. At load
 * completion it only surfaces a reason the report cannot be produced. At the first server start it
 * builds the report: it groups the combined requirements by group, puts core first and the rest in
 * alphabetical order, and logs one line per group. Each line carries the module's display name,
 * the installed version when known, counts per state, and the labels of disabled or failed
 * requirements.
 */
package com.fenrimex.planariumview.core.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wires the load-complete and server-started hooks and logs the mixin summary, one line per group,
 * from the states collected by {@link MixinHealth}.
 */
public final class MixinHealthReport {
    private static final Logger LOGGER = LoggerFactory.getLogger("planariumview");

    /** Group -> display name, followed by the mod ids to read the version from (first present wins). */
    private static final Map<String, String[]> MODS = Map.ofEntries(
            Map.entry(MixinHealth.CORE, new String[] {"Planarium Panorama (Minecraft, NeoForge)"}),
            Map.entry("alexs_caves", new String[] {"Alex's Caves", "alexscaves"}),
            Map.entry("ambient_sounds", new String[] {"AmbientSounds", "ambientsounds"}),
            Map.entry("ars_nouveau", new String[] {"Ars Nouveau", "ars_nouveau"}),
            Map.entry("contraption_lights", new String[] {"Contraption Lights", "contraptionlights"}),
            Map.entry("create", new String[] {"Create", "create"}),
            Map.entry("distant_horizons", new String[] {"Distant Horizons", "distanthorizons"}),
            Map.entry("dynamic_surroundings", new String[] {"Dynamic Surroundings", "dsurround"}),
            Map.entry("enhanced_celestials", new String[] {"Enhanced Celestials", "enhancedcelestials"}),
            Map.entry("flywheel", new String[] {"Flywheel", "flywheel"}),
            Map.entry("puddle_flood", new String[] {"Puddle Flood", "puddleflood"}),
            Map.entry("travelers_titles", new String[] {"Traveler's Titles", "travelerstitles"}),
            Map.entry("yacl", new String[] {"YACL", "yet_another_config_lib_v3"}));

    private static boolean summarized;

    private MixinHealthReport() {}

    public static void init(IEventBus modBus) {
        // Load completion is a mod-bus event, so it goes on the bus passed in, while server start
        // is a game event and goes on NeoForge's global bus.
        modBus.addListener(FMLLoadCompleteEvent.class, event -> loadComplete());
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, event -> summary());
    }

    /**
     * Reports at the end of loading if the report is already known to be unavailable.
     */
    private static void loadComplete() {
        String reason = MixinHealth.unavailableReason();
        if (reason != null) {
            // The first recorded reason always wins inside unavailable, so this call only warns if
            // nothing was recorded yet, as when the extension was never installed.
            MixinHealth.unavailable(reason);
        }
    }

    /**
     * Logs the summary once, at the first server start; if no target of our mixins was observed,
     * the report is declared unavailable instead.
     */
    public static synchronized void summary() {
        if (summarized) {
            return;
        }
        // The flag is set before any check, so an unavailable report is not retried on a later
        // server start within the same process.
        summarized = true;

        String reason = MixinHealth.unavailableReason();
        // No observed target means the export hook never saw a class our mixins register against,
        // so every unit would still read PENDING and the counts would mean nothing.
        if (reason == null && !MixinHealth.hasObservedTarget()) {
            reason = "aucune cible de nos mixins observee par l'extension au premier monde ouvert";
        }
        if (reason != null) {
            MixinHealth.unavailable(reason);
            return;
        }

        // The equality test comes first so that core compared with core yields 0 rather than -1.
        // Example: groups yacl, core, create come out as core, create, yacl.
        Map<String, List<MixinHealth.Requirement>> groups = new TreeMap<>((a, b) ->
                a.equals(b) ? 0
                        : a.equals(MixinHealth.CORE) ? -1
                        : b.equals(MixinHealth.CORE) ? 1
                        : a.compareTo(b));
        // Each entry is already one requirement with its combined state, so the variants of an
        // alternative count once here.
        for (MixinHealth.Requirement requirement : MixinHealth.requirements()) {
            groups.computeIfAbsent(requirement.group(), g -> new ArrayList<>()).add(requirement);
        }
        for (Map.Entry<String, List<MixinHealth.Requirement>> entry : groups.entrySet()) {
            report(entry.getKey(), entry.getValue());
        }
    }

    private static void report(String group, List<MixinHealth.Requirement> units) {
        int ok = 0, pending = 0, inapplicable = 0;
        List<String> disabled = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        for (MixinHealth.Requirement unit : units) {
            switch (unit.state()) {
                case OK -> ok++;
                case PENDING -> pending++;
                case FAILED -> failed.add(unit.label());
                case NOT_APPLICABLE -> inapplicable++;
                case DISABLED -> disabled.add(unit.label());
            }
        }
        // An unknown group falls back to its own name as display name with no mod ids, so no
        // version is looked up.
        String[] mod = MODS.getOrDefault(group, new String[] {group});
        String version = version(mod);

        StringBuilder line = new StringBuilder("[Planarium Panorama] Mixins ").append(mod[0]);
        if (version != null) {
            line.append(' ').append(version);
        }
        // Non-applicable requirements are left out of the ratio.
        int applicable = units.size() - inapplicable;
        // Pending requirements stay in the denominator. Example: 5 requirements, 1 not applicable,
        // 3 OK and 1 pending gives "3/4 verifies, 1 pas encore charges, 1 non applicables".
        line.append(" : ").append(ok).append('/').append(applicable).append(" verifies");
        if (pending > 0) {
            line.append(", ").append(pending).append(" pas encore charges");
        }
        if (inapplicable > 0) {
            line.append(", ").append(inapplicable).append(" non applicables");
        }
        if (!disabled.isEmpty()) {
            line.append(", ").append(disabled.size()).append(" desactives avant injection : ")
                    .append(String.join(", ", disabled));
        }
        if (!failed.isEmpty()) {
            line.append(", ").append(failed.size()).append(" inactifs : ").append(String.join(", ", failed));
        }
        // Only disabled or failed requirements raise the line to a warning; pending ones alone
        // stay at info level.
        if (failed.isEmpty() && disabled.isEmpty()) {
            LOGGER.info(line.toString());
        } else {
            LOGGER.warn(line.toString());
        }
    }

    private static String version(String[] modIds) {
        // Index 0 holds the display name, so the ids start at 1. The core entry has no id and
        // therefore never gets a version.
        for (int i = 1; i < modIds.length; i++) {
            Optional<? extends ModContainer> container = ModList.get().getModContainerById(modIds[i]);
            if (container.isPresent()) {
                return container.get().getModInfo().getVersion().toString();
            }
        }
        return null;
    }
}
