// Stand-in for Minecraft's NbtElement (class_2520).
package net.minecraft;

import java.util.Optional;

public interface class_2520 {
	/** The string value, empty unless the element is a string. */
	default Optional<String> method_68658() {
		return Optional.empty();
	}
}
