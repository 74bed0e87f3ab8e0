// Stand-in of Blaze3D's VertexFormat (not the real game): a named vertex layout and the primitive modes.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name) {
        this(name, 0);
    }

    /** Host: a layout of the given size in bytes per vertex. */
    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        QUADS
    }
}
