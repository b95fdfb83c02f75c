// Stand-in for Ars Nouveau's ParticleColor, written for this project's callers: a particle's RGB
// colour (0 to 255 each).
package com.hollingsworth.arsnouveau.client.particle;

public record ParticleColor(int red, int green, int blue) {
}
