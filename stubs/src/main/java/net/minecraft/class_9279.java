// Stand-in for Minecraft's NbtComponent (class_9279), the custom data of a stack.
package net.minecraft;

public record class_9279(class_2487 nbt) {
	public class_2487 method_57461() {
		return nbt;
	}
}
