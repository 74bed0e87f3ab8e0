// Stand-in of Blaze3D's BufferUploader (not the real game): the host has no GPU, so a drawn mesh is
// only kept, for the host to read.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class BufferUploader {
    private static final List<MeshData> DRAWN = new ArrayList<>();

    private BufferUploader() {
    }

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(mesh);
    }

    /** Host: the meshes drawn since the last call. */
    public static List<MeshData> takeDrawn() {
        List<MeshData> drawn = List.copyOf(DRAWN);
        DRAWN.clear();
        return drawn;
    }
}
