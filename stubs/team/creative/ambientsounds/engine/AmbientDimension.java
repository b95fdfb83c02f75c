// Stand-in for AmbientSounds, written for this project's callers: a dimension entry of the engine's
// config: the dimensions it claims (names, patterns, excluded patterns) and whether it has sounds.
package team.creative.ambientsounds.engine;

import java.util.regex.Pattern;

public class AmbientDimension {
    public final String name;
    public final boolean silent;
    public String[] dimensionNames;
    public Pattern[] dimensionPatterns;
    public Pattern[] badDimensionPatterns;

    public AmbientDimension(String name, boolean silent, String... dimensionNames) {
        this.name = name;
        this.silent = silent;
        if (dimensionNames.length > 0) {
            this.dimensionNames = dimensionNames;
            this.dimensionPatterns = new Pattern[dimensionNames.length];
            for (int i = 0; i < dimensionNames.length; i++) dimensionPatterns[i] = Pattern.compile(Pattern.quote(dimensionNames[i]));
        }
    }

    public boolean is(String dimension) {
        if (badDimensionPatterns != null) {
            for (Pattern bad : badDimensionPatterns) if (bad.matcher(dimension).matches()) return false;
        }
        if (dimensionPatterns == null) return false;
        for (Pattern good : dimensionPatterns) if (good.matcher(dimension).matches()) return true;
        return false;
    }
}
