// Stand-in for Minecraft's GameRenderer, written for this project's callers: the main camera, the
// lightmap, the far plane and the game's shaders.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", false);
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle", false);

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private float renderDistance = 192.0F;

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    /** Four times the render distance in blocks, as the game's far plane. */
    public float getDepthFar() {
        return renderDistance * 4.0F;
    }

    /** The field of view in degrees, narrower with the camera under water or lava. */
    public double getFov(Camera camera, float partialTick, boolean useFovSetting) {
        double fov = 70.0;
        FogType fluid = camera.getFluidInCamera();
        if (fluid == FogType.WATER || fluid == FogType.LAVA) fov *= 6.0 / 7.0;
        return fov;
    }

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }

    public static ShaderInstance getParticleShader() {
        return PARTICLE;
    }
}
