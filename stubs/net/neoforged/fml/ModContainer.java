// Stand-in for FML's ModContainer, written for this project's callers: one loaded mod, with the
// configs and extension points it registers kept for the host.
package net.neoforged.fml;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public class ModContainer {
    private final IModInfo info;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();
    private final IEventBus eventBus = BusBuilder.builder().build();

    public ModContainer(String modId, String version) {
        ArtifactVersion artifactVersion = new DefaultArtifactVersion(version);
        this.info = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public ArtifactVersion getVersion() {
                return artifactVersion;
            }
        };
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        configs.put(type, spec);
    }

    public Map<ModConfig.Type, ModConfigSpec> configs() {
        return configs;
    }

    /** An extension point given as the extension itself (as the config screen factory). */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, () -> extension);
    }

    /** The mod's own event bus. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    @SuppressWarnings("unchecked")
    public <T> T extensionPoint(Class<T> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? null : (T) supplier.get();
    }
}
