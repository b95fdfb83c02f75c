// Stand-in for Contraption Lights' ColorLightPayload, written for this project's callers: a tint
// carried in a packed light value, in the bits the block and sky levels leave free (red in 0-3,
// green in 8-11, blue in 24-27).
package xyz.atmerek.contraptionlights.light.color;

public final class ColorLightPayload {
    private ColorLightPayload() {
    }

    public static int fromLevels(int tint) {
        return (tint >> 8 & 0xF) | (tint >> 4 & 0xF) << 8 | (tint & 0xF) << 24;
    }
}
