// Stand-in for Minecraft's AbstractTexture, written for this project's callers: a texture held by
// the texture manager.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
