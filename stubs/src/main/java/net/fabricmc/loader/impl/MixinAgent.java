// Stand-in for Fabric Loader's Mixin weaving: a Java agent that applies the mods' mixin configs to net.minecraft classes with the real Mixin.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
	public static void premain(String args, Instrumentation instrumentation) {
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (JsonObject mod : FabricLoader.getInstance().getMods()) {
			if (!mod.has("mixins")) continue;
			for (JsonElement config : mod.getAsJsonArray("mixins")) {
				Mixins.addConfiguration(config.getAsString());
			}
		}
		MixinServiceStandIn service = (MixinServiceStandIn) MixinService.getService();
		service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
		IMixinTransformer transformer = service.createTransformer();

		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				// Only net/minecraft classes are woven, and only on first load; Fabric weaves any
				// class that Knot loads.
				if (redefined != null || name == null || !name.startsWith("net/minecraft/")) return null;
				try {
					String className = name.replace('/', '.');
					return transformer.transformClassBytes(className, className, bytes);
				} catch (Throwable t) {
					// The JVM would drop this and load the class unwoven, so stop the game here.
					System.err.println("Mixin could not weave " + name + ":");
					t.printStackTrace();
					Runtime.getRuntime().halt(1);
					return null;
				}
			}
		});
	}
}
