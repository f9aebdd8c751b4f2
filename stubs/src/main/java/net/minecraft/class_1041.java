// Stand-in for Minecraft's Window (class_1041): its size in pixels and in scaled GUI units.
package net.minecraft;

public final class class_1041 {
	private final int width;
	private final int height;
	private final int scale;

	public class_1041(int width, int height, int scale) {
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	public int method_4480() {
		return width;
	}

	public int method_4507() {
		return height;
	}

	public int method_4486() {
		// Rounds down, unlike Minecraft's Window, which rounds up.
		return width / scale;
	}

	public int method_4502() {
		return height / scale;
	}
}
