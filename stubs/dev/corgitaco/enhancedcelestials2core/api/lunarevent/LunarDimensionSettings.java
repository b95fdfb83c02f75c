// Stand-in for Enhanced Celestials 2's lunar settings of a dimension, written for this project's
// callers: the event of an ordinary night and the events a night may bring, each with its chance.
package dev.corgitaco.enhancedcelestials2core.api.lunarevent;

import java.util.Map;

import net.minecraft.core.Holder;

public record LunarDimensionSettings(Holder<LunarEvent> defaultEvent, Map<Holder<LunarEvent>, Double> chances) {
}
