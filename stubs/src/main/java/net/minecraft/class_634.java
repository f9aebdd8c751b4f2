// Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): sends the player's commands to the server.
package net.minecraft;

import server.RecipesMenu;

public class class_634 {
	private final RecipesMenu server;

	public class_634(RecipesMenu server) {
		this.server = server;
	}

	public void method_45730(String command) {
		server.command(command);
	}
}
