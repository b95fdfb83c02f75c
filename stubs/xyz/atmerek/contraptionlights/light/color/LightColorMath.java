// Stand-in for Contraption Lights' LightColorMath, written for this project's callers. A colour cell
// is 16 bits: the light level (0..15) in the top four, then red, green and blue (0..15 each, the
// colour scaled to its strongest channel). A tint is the 12 colour bits alone, 0 for white.
package xyz.atmerek.contraptionlights.light.color;

public final class LightColorMath {
    private LightColorMath() {
    }

    public static float srgbToLinear(float c) {
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4);
    }

    /** The strength (0..1) of a light level (0..15). */
    public static float brightness(double level) {
        return (float) Math.max(0.0, Math.min(1.0, level / 15.0));
    }

    /** The cell of a linear colour (three values from offset) whose strongest channel is its strength. */
    public static int toCell(float[] value, int offset) {
        float max = Math.max(value[offset], Math.max(value[offset + 1], value[offset + 2]));
        int level = Math.round(Math.min(1.0F, max) * 15);
        if (level <= 0) return 0;
        return level << 12 | channel(value[offset], max) << 8 | channel(value[offset + 1], max) << 4
                | channel(value[offset + 2], max);
    }

    /** The tint of a linear colour: its channels on its strongest, 0 for no colour or white. */
    public static int tint(float r, float g, float b) {
        float max = Math.max(r, Math.max(g, b));
        if (max <= 0) return 0;
        int tint = channel(r, max) << 8 | channel(g, max) << 4 | channel(b, max);
        return tint == 0xFFF ? 0 : tint;
    }

    private static int channel(float value, float max) {
        return Math.round(Math.max(0.0F, value) / max * 15);
    }
}
