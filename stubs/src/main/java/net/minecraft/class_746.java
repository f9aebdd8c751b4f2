// Stand-in for Minecraft's ClientPlayerEntity (class_746): chat to the player, commands to the server.
package net.minecraft;

public class class_746 {
	public final class_634 field_3944;

	public class_746(class_634 networkHandler) {
		this.field_3944 = networkHandler;
	}

	public void method_7353(class_2561 message, boolean overlay) {
		// Overlay is ignored; Minecraft shows such messages above the hotbar.
		System.out.println("[chat] " + message.getString());
	}
}
