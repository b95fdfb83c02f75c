// Stand-in for Dynamic Surroundings, written for this project's callers: a particle the wind
// blows (the mod's mixin gives every particle this), pushed in proportion to its exposure.
package org.orecruncher.dsurround.mixinutils;

public interface IWindBlown {
    void dsurround$blowInWind(float exposure);
}
