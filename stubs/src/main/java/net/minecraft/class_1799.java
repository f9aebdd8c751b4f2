// Stand-in for Minecraft's ItemStack (class_1799): an item with its components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
	public static final class_1799 field_8037 = new class_1799(null);

	private final class_1792 item;
	private final Map<class_9331<?>, Object> components = new HashMap<>();

	public class_1799(class_1792 item) {
		this.item = item;
	}

	/**
	 * Returns this; Minecraft's returns the old value.
	 */
	public <T> class_1799 set(class_9331<T> type, T value) {
		components.put(type, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T method_58694(class_9331<? extends T> type) {
		return (T) components.get(type);
	}

	public class_1799 method_7972() {
		class_1799 copy = new class_1799(item);
		copy.components.putAll(components);
		return copy;
	}

	/**
	 * Only a null item is empty; Minecraft also checks count.
	 */
	public boolean method_7960() {
		return item == null;
	}

	public boolean method_31574(class_1792 item) {
		return this.item == item;
	}

	public class_1792 method_7909() {
		return item;
	}

	/** The custom name, else the item's name. */
	public class_2561 method_7964() {
		class_2561 name = method_58694(class_9334.field_49631);
		return name != null ? name : class_2561.method_43470(String.valueOf(item));
	}
}
