// Stand-in of Minecraft's MultiBufferSource (not the real game): the host has no GPU, so every
// render type gets a consumer that keeps nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate() {
        return new BufferSource();
    }

    class BufferSource implements MultiBufferSource {
        public VertexConsumer getBuffer(Object renderType) {
            return new VertexConsumer() {
            };
        }

        public void endBatch() {
        }
    }
}
