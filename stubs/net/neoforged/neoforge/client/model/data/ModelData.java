// Stand-in for NeoForge's ModelData, written for this project's callers: extra data a block entity
// hands its model; EMPTY holds none.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
