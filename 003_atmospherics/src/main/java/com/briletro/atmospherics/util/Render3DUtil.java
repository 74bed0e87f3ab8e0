/*
 * begin gets a BufferBuilder from Tesselator and passes it the mode and format, the caller adds
 * vertices, and draw hands builder.m_231175_() to BufferUploader.
 */
package com.briletro.atmospherics.util;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class Render3DUtil {
    private Render3DUtil() {}

    public static BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(mode, format);
        return builder;
    }

    public static void draw(BufferBuilder builder) {
        BufferUploader.m_231202_(builder.m_231175_());
    }

    /**
     * A null RenderedBuffer is skipped, so callers with nothing built can pass null.
     */
    public static void drawBuilt(BufferBuilder.RenderedBuffer built) {
        if (built != null) {
            BufferUploader.m_231202_(built);
        }
    }
}
