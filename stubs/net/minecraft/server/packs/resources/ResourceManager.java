// Stand-in for Minecraft's ResourceManager, written for this project's callers: the loaded
// resource packs' files. EMPTY holds none, so opening any file fails as for a missing one.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    ResourceManager EMPTY = location -> {
        throw new FileNotFoundException(location.toString());
    };

    InputStream open(ResourceLocation location) throws IOException;
}
