// Stand-in for Iris' IrisApi, written for this project's callers: whether a shader pack is in use
// (none is chosen in this host).
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private boolean shaderPack;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPack;
    }
}
