// Stand-in for Minecraft's Screen (class_437).
package net.minecraft;

public abstract class class_437 {
	private final class_2561 title;

	protected class_437(class_2561 title) {
		this.title = title;
	}

	public class_2561 method_25440() {
		return title;
	}

	public abstract void method_25394(class_332 context, int mouseX, int mouseY, float delta);

	/**
	 * Abstract; Minecraft's Screen handles Escape itself.
	 */
	public abstract boolean method_25404(class_11908 input);
}
