// Stand-in for Minecraft's Options, written for this project's callers: the video settings the mod
// reads, at the game's defaults.
package net.minecraft.client;

public class Options {
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>(true);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<Integer> biomeBlendRadius() {
        return biomeBlendRadius;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    /**
     * Unlike the game, the server's view distance does not cap this value.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /**
     * The game gives OFF below a render distance of 4, but this stub does not.
     */
    public CloudStatus getCloudsType() {
        return cloudStatus.get();
    }
}
