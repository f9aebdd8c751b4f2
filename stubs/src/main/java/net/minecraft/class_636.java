// Stand-in for Minecraft's ClientPlayerInteractionManager (class_636): sends slot clicks to the server.
package net.minecraft;

import server.RecipesMenu;

public class class_636 {
	private final RecipesMenu server;

	public class_636(RecipesMenu server) {
		this.server = server;
	}

	public void method_2906(int syncId, int slotId, int button, class_1713 action, class_746 player) {
		// Button, action and player are ignored; Minecraft sends them.
		server.click(syncId, slotId);
	}
}
