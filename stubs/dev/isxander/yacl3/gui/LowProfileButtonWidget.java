// Stand-in for YACL's LowProfileButtonWidget, written for this project's callers: a flat button,
// such as a group's expand and collapse toggle.
package dev.isxander.yacl3.gui;

import net.minecraft.client.gui.components.Button;

public class LowProfileButtonWidget extends Button {
    public LowProfileButtonWidget(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
