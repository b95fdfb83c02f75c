// Stand-in for Dynamic Surroundings, written for this project's callers: a fog range.
package org.orecruncher.dsurround.processing.fog;

public record FogRenderData(float start, float end) {
}
