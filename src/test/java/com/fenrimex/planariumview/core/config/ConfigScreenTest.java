package com.fenrimex.planariumview.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrimex.planariumview.client.ClientWorld;

import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.gui.YACLScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigScreenTest {
    @TempDir
    Path dir;

    @Test
    void theScreenListsItsCategoriesAndSavesAChangeAtOnce() throws Exception {
        new ClientWorld(dir);
        YACLScreen screen = (YACLScreen) ClientWorld.CONTAINER.extensionPoint(IConfigScreenFactory.class)
                .createScreen(ClientWorld.CONTAINER, null);

        // No integrated mod is installed, so no integrations tab.
        List<String> tabs = screen.config.categories().stream().map(ConfigCategory::name).map(Component::getString).toList();
        assertEquals(List.of("planariumview.config.section.general", "planariumview.config.section.display",
                "planariumview.config.section.entities"), tabs);
        @SuppressWarnings("unchecked")
        Option<Boolean> master = (Option<Boolean>) screen.config.categories().get(0).options().get(0);
        Option<?> lighting = screen.config.categories().get(0).options().get(1);
        assertTrue(master.pendingValue() && lighting.available());

        master.requestSet(false);
        assertFalse(Config.ENABLED.get());
        assertTrue(Files.readString(dir.resolve("planariumview-client.toml")).contains("enabled = false"));
        // The options behind the master switch grey out.
        assertFalse(lighting.available());
    }
}
