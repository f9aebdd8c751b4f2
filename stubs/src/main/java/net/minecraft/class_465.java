// Stand-in for Minecraft's HandledScreen (class_465): a 176x222 chest screen centred in the GUI.
package net.minecraft;

public class class_465<T extends class_1703> extends class_437 {
	public static final int GLFW_KEY_ESCAPE = 256;

	protected class_1735 field_2787;
	protected T field_2797;
	public final int x;
	public final int y;

	public class_465(T handler, class_2561 title, int guiWidth, int guiHeight) {
		super(title);
		this.field_2797 = handler;
		this.x = (guiWidth - 176) / 2;
		this.y = (guiHeight - 222) / 2;
	}

	public T method_17577() {
		return field_2797;
	}

	/** The enabled slot whose 16x16 box holds the GUI point, or null. */
	protected class_1735 method_64240(double mouseX, double mouseY) {
		for (class_1735 slot : field_2797.field_7761) {
			double dx = mouseX - x - slot.field_7873;
			double dy = mouseY - y - slot.field_7872;
			// Only the 16x16 box counts; Minecraft adds a one-pixel margin.
			if (slot.method_7681() && dx >= 0 && dx < 16 && dy >= 0 && dy < 16) return slot;
		}
		return null;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		field_2787 = method_64240(mouseX, mouseY);
	}

	@Override
	public boolean method_25404(class_11908 input) {
		if (input.key() != GLFW_KEY_ESCAPE) return false;
		class_310.method_1551().method_1507(null);
		return true;
	}
}
