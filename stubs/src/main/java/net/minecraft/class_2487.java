// Stand-in for Minecraft's NbtCompound (class_2487).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_2487 implements class_2520 {
	private final Map<String, class_2520> entries = new LinkedHashMap<>();

	/**
	 * Returns this; Minecraft's put returns the replaced element.
	 */
	public class_2487 put(String key, class_2520 value) {
		entries.put(key, value);
		return this;
	}

	public Optional<class_2487> method_10562(String key) {
		return entries.get(key) instanceof class_2487 compound ? Optional.of(compound) : Optional.empty();
	}

	public boolean method_33133() {
		return entries.isEmpty();
	}

	public boolean method_10545(String key) {
		return entries.containsKey(key);
	}

	public class_2520 method_10580(String key) {
		return entries.get(key);
	}
}
