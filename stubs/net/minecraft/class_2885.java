// Stand-in for a Minecraft packet class (block use).
package net.minecraft;

public class class_2885 {
}
