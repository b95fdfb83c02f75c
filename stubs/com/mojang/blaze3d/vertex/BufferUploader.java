// Stand-in for Mojang's (blaze3d) BufferUploader, written for this project's callers: draws an
// immediate mesh, kept as the last drawn.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private static MeshData lastDrawn;

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        lastDrawn = mesh;
        mesh.close();
    }
}
