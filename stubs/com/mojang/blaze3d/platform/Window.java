// Stand-in for Mojang's (blaze3d) Window, written for this project's callers: the game window,
// handed to shaders as is.
package com.mojang.blaze3d.platform;

public class Window {
    private int width = 854;
    private int height = 480;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
