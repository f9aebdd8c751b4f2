// Stand-in for Minecraft's Items (class_1802): the two items the mod looks for.
package net.minecraft;

public final class class_1802 {
	public static final class_1792 field_8615 = new class_1792("minecraft:arrow");
	public static final class_1792 field_8407 = new class_1792("minecraft:paper");
}
