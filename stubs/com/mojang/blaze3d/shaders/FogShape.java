// Stand-in for Mojang's (blaze3d) FogShape, written for this project's callers.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER
}
