// Stand-in for Minecraft's KeyBinding (class_304): a key that counts its presses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
	public static final List<class_304> REGISTERED = new ArrayList<>();

	public enum class_11900 {
		field_62556
	}

	private final int code;
	private int timesPressed;

	public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
		// Ignores all but the code, unlike Minecraft's KeyBinding.
		this.code = code;
	}

	/** A press with no screen open counts for each registered binding of that key. */
	public static void onKeyPressed(int code) {
		for (class_304 binding : REGISTERED) {
			if (binding.code == code) binding.timesPressed++;
		}
	}

	public boolean method_1417(class_11908 input) {
		return input.key() == code;
	}

	public boolean method_1436() {
		if (timesPressed == 0) return false;
		timesPressed--;
		return true;
	}
}
