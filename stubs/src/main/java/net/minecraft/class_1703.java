// Stand-in for Minecraft's ScreenHandler (class_1703): a chest's slots, 9 to a row.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
	public final List<class_1735> field_7761 = new ArrayList<>();
	public final int field_7763;

	public class_1703(int syncId, List<class_1799> stacks) {
		this.field_7763 = syncId;
		for (int i = 0; i < stacks.size(); i++) {
			field_7761.add(new class_1735(i, stacks.get(i), 8 + i % 9 * 18, 18 + i / 9 * 18));
		}
	}

	public class_1735 method_7611(int index) {
		return field_7761.get(index);
	}

	/** The stack carried by the cursor; the menus here never hand one out. */
	public class_1799 method_34255() {
		return class_1799.field_8037;
	}
}
