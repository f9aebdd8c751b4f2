package com.example.craftsearch.mixin;

import com.example.craftsearch.CraftSearchClient;

import net.minecraft.class_11908;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects at HEAD so the recipe key is seen before the screen handles the key itself.
 */
@Mixin(class_465.class)
public abstract class HandledScreenKeyPressedMixin {

    @Shadow protected class_1735 field_2787;
    @Shadow protected class_1703 field_2797;

    @Shadow protected abstract class_1735 method_64240(double mouseX, double mouseY);

    @Inject(method = "method_25404(Lnet/minecraft/class_11908;)Z", at = @At("HEAD"), cancellable = true)
    private void craftsearch$keyPressed(class_11908 input, CallbackInfoReturnable<Boolean> cir) {
        // Resolve the hovered stack fresh at key-press time instead of relying on
        // a value tracked during render.
        class_1799 hovered = resolveStackUnderMouseNow();

        // Returning true cancels the screen's own key handling; otherwise the key passes through
        // unchanged.
        if (CraftSearchClient.handleOpenRecipeKeyPressed(input, hovered)) {
            cir.setReturnValue(true);
        }
    }

    /**
     * Best-effort live resolution of the stack currently under the mouse. Mirrors the
     * lookup order used for hover rendering (focused slot -> slot at mouse -> cursor stack).
     */
    private class_1799 resolveStackUnderMouseNow() {
        if (this.field_2787 != null && this.field_2787.method_7681()) {
            class_1799 stack = this.field_2787.method_7677();
            if (stack != null && !stack.method_7960()) return stack;
        }

        // The slot lookup expects scaled GUI coordinates, so raw window coordinates are scaled
        // first. Example: cursor x 1920 in a 1920-wide window scaled to 960 gives 960.
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.method_22683() != null) {
            // Convert raw window mouse coordinates into scaled GUI coordinates
            double mouseX = mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480();
            double mouseY = mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507();

            // Any failure of the slot lookup is swallowed and the search falls through to the
            // carried stack.
            try {
                class_1735 slot = this.method_64240(mouseX, mouseY);
                if (slot != null && slot.method_7681()) {
                    class_1799 stack = slot.method_7677();
                    if (stack != null && !stack.method_7960()) return stack;
                }
            } catch (Throwable ignored) {
            }
        }

        if (this.field_2797 != null) {
            class_1799 carried = this.field_2797.method_34255();
            if (carried != null && !carried.method_7960()) return carried;
        }

        // Returns the empty stack constant rather than null when nothing is found.
        return class_1799.field_8037;
    }
}
