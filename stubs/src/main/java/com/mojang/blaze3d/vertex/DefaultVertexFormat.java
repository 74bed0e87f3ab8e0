// Stand-in of Blaze3D's DefaultVertexFormat (not the real game): the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat PARTICLE = new VertexFormat("PARTICLE");
    /** Position: three floats. */
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);
    /** Position and a packed colour: three floats and four bytes. */
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16);

    private DefaultVertexFormat() {
    }
}
