// Stand-in of Blaze3D's VertexConsumer (not the real game): where a particle's quad would be written.
// The host has no GPU, so nothing reads the vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** A vertex's position; a consumer that keeps vertices overrides the vertex methods. */
    default VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(org.joml.Matrix4f pose, float x, float y, float z) {
        org.joml.Vector3f position = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(position.x(), position.y(), position.z());
    }

    default VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    /** The older generation's name of addVertex, with doubles. */
    default VertexConsumer vertex(double x, double y, double z) {
        return addVertex((float) x, (float) y, (float) z);
    }

    /** The older generation's name of setColor. */
    default VertexConsumer color(float red, float green, float blue, float alpha) {
        return setColor(red, green, blue, alpha);
    }

    /** The older generation's name of setUv. */
    default VertexConsumer uv(float u, float v) {
        return setUv(u, v);
    }
}
