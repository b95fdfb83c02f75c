// Stand-in for YACL's YACLScreen, written for this project's callers: the screen of a config, over
// the screen it was opened from.
package dev.isxander.yacl3.gui;

import dev.isxander.yacl3.api.YetAnotherConfigLib;

import net.minecraft.client.gui.screens.Screen;

public class YACLScreen extends Screen {
    public final YetAnotherConfigLib config;
    private final Screen parent;

    public YACLScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }
}
