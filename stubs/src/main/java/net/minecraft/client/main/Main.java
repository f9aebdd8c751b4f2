// Stand-in for the game's start: the /recipes server and the client, 20 ticks a second, and the player's typed lines.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_465;
import server.RecipesMenu;

public final class Main {
	public static void main(String[] args) throws Exception {
		// Reads args[0] as a recipes file, where the game's main parses launch options.
		RecipesMenu server = RecipesMenu.load(Path.of(args[0]));
		class_310 client = new class_310();
		client.join(server);
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null; ) {
					String typed = line;
					client.execute(() -> handle(client, server, typed));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			client.execute(() -> System.exit(0));
		});
		input.setDaemon(true);
		input.start();
		while (true) {
			client.tick();
			// A fixed 50 ms sleep per tick, with no frames rendered between ticks.
			Thread.sleep(50);
		}
	}

	private static void handle(class_310 client, RecipesMenu server, String line) {
		try {
			if (line.startsWith("/")) client.sendCommand(line.substring(1));
			else if (line.startsWith("tab ")) System.out.println("[tab] " + String.join(" | ", client.complete(line.substring(4).replaceFirst("^/", ""))));
			else if (line.startsWith("hover ")) client.hover(Integer.parseInt(line.substring(6).trim()));
			else if (line.startsWith("key ")) client.pressKey(Character.toUpperCase(line.charAt(4)));
			else if (line.equals("close")) client.pressKey(class_465.GLFW_KEY_ESCAPE);
			else if (line.startsWith("say ")) server.message(line.substring(4));
			else if (!line.isEmpty()) System.out.println("Ввод: /команда, tab <строка>, hover <слот>, key <буква>, close, say <текст>");
		} catch (RuntimeException e) {
			System.out.println("[error] " + e);
		}
	}
}
