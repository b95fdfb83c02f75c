// Stand-in for Enhanced Celestials 2's LunarForecast, written for this project's callers: a level's
// lunar forecast. It plans the nights of the coming days from its dimension's settings (each day's
// roll seeded by the forecast's seed and the day), and its tick takes the event of tonight from the
// level's day time; saved to and loaded from NBT.
package dev.corgitaco.enhancedcelestials2core.api.lunarevent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import dev.corgitaco.enhancedcelestials2core.api.EnhancedCelestialsRegistry;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class LunarForecast {
    private static final int DAYS = 7;
    private final ResourceLocation key;
    private final Level level;
    private final Holder<LunarDimensionSettings> settings;
    private long seed;
    private long firstDay = Long.MIN_VALUE;
    /** The events of the nights from firstDay on. */
    private final List<Holder<LunarEvent>> nights = new ArrayList<>();
    private Holder<LunarEvent> current;

    public LunarForecast(ResourceLocation key, Level level, Holder<LunarDimensionSettings> settings) {
        this.key = key;
        this.level = level;
        this.settings = settings;
        this.seed = level.dimension().location().toString().hashCode();
        this.current = settings.value().defaultEvent();
    }

    /** Tonight's event from the level's day time, the days ahead planned. */
    public void tick() {
        long time = level.getDayTime();
        long day = Math.floorDiv(time, 24000L);
        if (day != firstDay) {
            List<Holder<LunarEvent>> planned = new ArrayList<>();
            for (long d = day; d < day + DAYS; d++) {
                long known = d - firstDay;
                planned.add(known >= 0 && known < nights.size() ? nights.get((int) known) : roll(d));
            }
            nights.clear();
            nights.addAll(planned);
            firstDay = day;
        }
        long hour = Math.floorMod(time, 24000L);
        current = hour >= 13000L && hour < 23000L ? nights.getFirst() : settings.value().defaultEvent();
    }

    private Holder<LunarEvent> roll(long day) {
        SplittableRandom random = new SplittableRandom(seed * 31L + day);
        for (Map.Entry<Holder<LunarEvent>, Double> chance : settings.value().chances().entrySet()) {
            if (random.nextDouble() < chance.getValue()) return chance.getKey();
        }
        return settings.value().defaultEvent();
    }

    public Holder<LunarEvent> currentLunarEventHolder() {
        return current;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("key", key.toString());
        tag.putLong("seed", seed);
        tag.putLong("firstDay", firstDay);
        tag.putIntArray("nights", nights.stream().mapToInt(n -> EnhancedCelestialsRegistry.LUNAR_EVENTS.getId(n.value())).toArray());
        return tag;
    }

    public void load(CompoundTag tag) {
        seed = tag.getLong("seed");
        firstDay = tag.getLong("firstDay");
        nights.clear();
        for (int id : tag.getIntArray("nights")) {
            nights.add(EnhancedCelestialsRegistry.LUNAR_EVENTS.getHolder(id).orElseThrow());
        }
    }
}
