// Stand-in for the Minecraft client (class_310): the host's part around the mod, with no rendering.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import server.RecipesMenu;

public class class_310 {
	private static class_310 instance;

	public class_746 field_1724;
	public class_437 field_1755;
	public class_636 field_1761;
	public final class_312 field_1729 = new class_312();
	private final class_1041 window = new class_1041(854, 480, 2);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private CommandDispatcher<FabricClientCommandSource> dispatcher;

	public class_310() {
		instance = this;
		for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
			entrypoint.onInitializeClient();
		}
	}

	public static class_310 method_1551() {
		return instance;
	}

	public class_1041 method_22683() {
		return window;
	}

	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** The player joins the server; client commands are registered anew for it. */
	public void join(RecipesMenu server) {
		field_1724 = new class_746(new class_634(server));
		field_1761 = new class_636(server);
		server.connect(this);
		dispatcher = new CommandDispatcher<>();
		ClientCommandRegistrationCallback.EVENT.invoke(callback -> callback.register(dispatcher, null));
	}

	public void tick() {
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
		if (field_1755 != null) {
			int mouseX = (int) (field_1729.x * window.method_4486() / window.method_4480());
			int mouseY = (int) (field_1729.y * window.method_4502() / window.method_4507());
			field_1755.method_25394(new class_332(), mouseX, mouseY, 0);
		}
		ClientTickEvents.END_CLIENT_TICK.invoke(listener -> listener.onEndTick(this));
	}

	public void method_1507(class_437 screen) {
		// Only swaps the field; Minecraft's client also calls the old screen's removed and the new
		// screen's init.
		field_1755 = screen;
		System.out.println("[screen] " + (screen == null ? "closed" : screen.method_25440().getString()));
	}

	/** A 6-row chest menu sent by the server. */
	public void openScreen(int syncId, String title, List<class_1799> stacks) {
		method_1507(new class_465<>(new class_1703(syncId, stacks), class_2561.method_43470(title), window.method_4486(), window.method_4502()));
	}

	/** A typed command without its slash: the client's own commands run here, the rest go to the server. */
	public void sendCommand(String command) {
		try {
			if (!dispatcher.execute(command)) field_1724.field_3944.method_45730(command);
		} catch (IllegalArgumentException e) {
			System.out.println("[chat] " + e.getMessage());
		}
	}

	/** TAB on a partial command line, without its slash. */
	public List<String> complete(String partial) {
		return dispatcher.complete(partial);
	}

	public void receiveGameMessage(String text) {
		System.out.println("[chat] " + text);
		ClientReceiveMessageEvents.GAME.invoke(listener -> listener.onReceiveGameMessage(class_2561.method_43470(text), false));
	}

	public void pressKey(int key) {
		if (field_1755 != null) field_1755.method_25404(new class_11908(key));
		else class_304.onKeyPressed(key);
	}

	/** Puts the mouse on the centre of a slot of the open menu. */
	public void hover(int slotId) {
		if (!(field_1755 instanceof class_465<?> screen)) return;
		class_1735 slot = screen.method_17577().method_7611(slotId);
		field_1729.x = (screen.x + slot.field_7873 + 8) * window.method_4480() / window.method_4486();
		field_1729.y = (screen.y + slot.field_7872 + 8) * window.method_4507() / window.method_4502();
	}
}
