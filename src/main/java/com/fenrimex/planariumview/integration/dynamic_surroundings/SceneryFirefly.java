package com.fenrimex.planariumview.integration.dynamic_surroundings;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

/** Portée par la luciole de Dynamic Surroundings pour retenir l'espace du décor qui l'accueille. */
public interface SceneryFirefly {
    /**
     * Firefly support stays off unless the particle class implements this interface.
     */
    SceneryParticles.Space planariumview$space();

    void planariumview$space(SceneryParticles.Space space);
}
