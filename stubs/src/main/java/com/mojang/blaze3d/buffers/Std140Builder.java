// Stand-in of Blaze3D's Std140Builder (not the real game): writes a uniform block in std140 layout.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private Std140Builder align(int alignment) {
        buffer.position((buffer.position() + alignment - 1) / alignment * alignment);
        return this;
    }

    public Std140Builder putFloat(float value) {
        align(4).buffer.putFloat(value);
        return this;
    }

    public Std140Builder putInt(int value) {
        align(4).buffer.putInt(value);
        return this;
    }

    public Std140Builder putVec3(float x, float y, float z) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        align(16).buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }

    public ByteBuffer get() {
        return buffer.flip();
    }
}
