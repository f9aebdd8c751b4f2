// Stand-in for Minecraft's NbtString (class_2519).
package net.minecraft;

import java.util.Optional;

public record class_2519(String value) implements class_2520 {
	@Override
	public Optional<String> method_68658() {
		return Optional.of(value);
	}
}
