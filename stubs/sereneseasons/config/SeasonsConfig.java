// Stand-in for Serene Seasons' season settings, written for this project's callers: whether the
// seasons change grass and foliage colours, and the dimensions that have seasons (the overworld).
package sereneseasons.config;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class SeasonsConfig {
    public boolean changeGrassColor = true;
    public boolean changeFoliageColor = true;
    private final Set<ResourceLocation> whitelist = Set.of(ResourceLocation.withDefaultNamespace("overworld"));

    public boolean isDimensionWhitelisted(ResourceKey<Level> dimension) {
        return whitelist.contains(dimension.location());
    }
}
