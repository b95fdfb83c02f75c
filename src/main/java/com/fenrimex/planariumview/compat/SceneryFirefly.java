package com.fenrimex.planariumview.compat;

import com.fenrimex.planariumview.client.scenery.SceneryParticles;

/** Accès à l'espace de scène rattaché à une luciole. */
public interface SceneryFirefly {
    /**
     * Getter and setter share one name and differ only by parameter.
     */
    SceneryParticles.Space planariumview$space();

    void planariumview$space(SceneryParticles.Space space);
}
