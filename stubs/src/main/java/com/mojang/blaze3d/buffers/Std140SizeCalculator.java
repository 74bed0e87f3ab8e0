// Stand-in of Blaze3D's Std140SizeCalculator (not the real game): the std140 size of a uniform block.
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(int alignment) {
        size = (size + alignment - 1) / alignment * alignment;
        return this;
    }

    public Std140SizeCalculator putFloat() {
        align(4).size += 4;
        return this;
    }

    public Std140SizeCalculator putInt() {
        align(4).size += 4;
        return this;
    }

    public Std140SizeCalculator putVec3() {
        align(16).size += 12;
        return this;
    }

    public Std140SizeCalculator putVec4() {
        align(16).size += 16;
        return this;
    }

    public int get() {
        return size;
    }
}
