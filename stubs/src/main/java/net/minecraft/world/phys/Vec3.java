// Stand-in of Minecraft's Vec3 (not the real game): a position or direction.
package net.minecraft.world.phys;

/**
 * An immutable vector whose operations each return a new instance; normalize gives ZERO for
 * lengths under 1.0E-5 rather than dividing.
 */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 add(Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 subtract(Vec3 other) {
        return add(-other.x, -other.y, -other.z);
    }

    public Vec3 scale(double factor) {
        return new Vec3(x * factor, y * factor, z * factor);
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public double lengthSqr() {
        return x * x + y * y + z * z;
    }

    public double distanceTo(Vec3 other) {
        return subtract(other).length();
    }

    public double distanceToSqr(Vec3 other) {
        return subtract(other).lengthSqr();
    }

    public Vec3 normalize() {
        double length = length();
        return length < 1.0E-5 ? ZERO : scale(1.0 / length);
    }

    public Vec3 cross(Vec3 other) {
        return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
