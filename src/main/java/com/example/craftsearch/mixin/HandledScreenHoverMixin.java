/*
 * After each render of the injected screen, picks one non-empty item stack and passes it to
 * CraftSearchClient.updateLastHovered, or calls clearLastHovered when none is found. The
 * candidates are tried in priority order: the focused slot, the slot found by method_64240 at the
 * mouse position, then the carried stack from the handler, and the first non-empty one wins.
 */
package com.example.craftsearch.mixin;

import com.example.craftsearch.CraftSearchClient;

import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_465.class)
public abstract class HandledScreenHoverMixin {
    @Shadow protected class_1735 field_2787;
    @Shadow protected class_1703 field_2797;

    @Shadow protected abstract class_1735 method_64240(double mouseX, double mouseY);

    /**
     * Runs at TAIL, so the stored stack is refreshed once per render call.
     */
    @Inject(method = "method_25394(Lnet/minecraft/class_332;IIF)V", at = @At("TAIL"))
    private void craftsearch$render(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        // 1) The focused slot under the cursor
        if (this.field_2787 != null && this.field_2787.method_7681()) {
            class_1799 stack = this.field_2787.method_7677();
            // Null and empty stacks both fall through, so an empty focused slot still lets the
            // mouse lookup run.
            if (stack != null && !stack.method_7960()) {
                CraftSearchClient.updateLastHovered(stack);
                // Returning here keeps a lower-priority candidate from replacing the chosen stack.
                return;
            }
        }

        // 2) Fallback: compute slot from mouse
        class_1735 slot = this.method_64240(mouseX, mouseY);
        if (slot != null && slot.method_7681()) {
            class_1799 stack = slot.method_7677();
            if (stack != null && !stack.method_7960()) {
                CraftSearchClient.updateLastHovered(stack);
                return;
            }
        }

        // 3) Fallback: carried/cursor stack
        if (this.field_2797 != null) {
            // The carried stack is only consulted when neither slot gives a non-empty stack.
            class_1799 carried = this.field_2797.method_34255();
            if (carried != null && !carried.method_7960()) {
                CraftSearchClient.updateLastHovered(carried);
                return;
            }
        }

        // 4) Otherwise clear
        CraftSearchClient.clearLastHovered();
    }
}
