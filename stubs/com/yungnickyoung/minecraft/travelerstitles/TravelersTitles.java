// Stand-in for Traveler's Titles, written for this project's callers: the mod's entry. On a client
// tick where the player's level is another dimension than before, its title renderer shows the
// dimension's title: the name it knows for the dimension, "???" for one it doesn't know.
package com.yungnickyoung.minecraft.travelerstitles;

import java.util.Map;

import com.yungnickyoung.minecraft.travelerstitles.render.TitleRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class TravelersTitles {
    private static final Map<ResourceLocation, String> DIMENSIONS = Map.of(
            ResourceLocation.withDefaultNamespace("overworld"), "Overworld",
            ResourceLocation.withDefaultNamespace("the_nether"), "The Nether",
            ResourceLocation.withDefaultNamespace("the_end"), "The End");
    private static final TitleRenderer RENDERER = new TitleRenderer();
    private static ResourceLocation shown;

    static {
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            Minecraft mc = Minecraft.getInstance();
            ResourceLocation dimension = mc.level == null ? null : mc.level.dimension().location();
            if (dimension == null || dimension.equals(shown)) return;
            shown = dimension;
            RENDERER.displayTitle(Component.literal(DIMENSIONS.getOrDefault(dimension, "???")));
        });
    }

    private TravelersTitles() {
    }
}
