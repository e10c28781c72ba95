// Stand-in for Minecraft's PlayerMoveC2SPacket; NaN marks a value the packet does not carry.
package net.minecraft;

public record class_2828(double x, double y, double z, float pitch) {
    public boolean method_36171() { return !Double.isNaN(x); }
    public boolean method_36172() { return !Float.isNaN(pitch); }
    public double method_12269(double d) { return method_36171() ? x : d; }
    public double method_12268(double d) { return method_36171() ? y : d; }
    public double method_12274(double d) { return method_36171() ? z : d; }
    public float method_12270(float d) { return method_36172() ? pitch : d; }
}
