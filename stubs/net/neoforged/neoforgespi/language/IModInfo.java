// Stand-in for NeoForge's IModInfo, written for this project's callers.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    ArtifactVersion getVersion();
}
