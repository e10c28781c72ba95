// Stand-in for a Minecraft packet class (hand swing).
package net.minecraft;

public class class_2879 {
}
