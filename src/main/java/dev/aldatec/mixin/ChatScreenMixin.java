/*
 * Adds a search overlay to class_408 by injecting into three of its methods. Ctrl+R stores the
 * current field_2382 text, clears the field and opens the overlay. While the overlay is active,
 * every render passes the field's text to updateQuery, so the field serves as the query box.
 * Escape restores the stored text, and Enter or Tab writes the overlay's selected text into the
 * field instead. The overlay and the saved text belong to each screen instance and are reset at
 * the end of method_25426.
 */
package dev.aldatec.mixin;

import dev.aldatec.SearchOverlay;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public abstract class ChatScreenMixin extends class_437 {

    @Shadow
    protected class_342 field_2382;

    @Unique
    private final SearchOverlay aldatec$overlay = new SearchOverlay();

    @Unique
    private String aldatec$savedInput = "";

    /**
     * Mixin does not copy this constructor into the target, so the super(null) call exists only to
     * make the class compile.
     */
    protected ChatScreenMixin() {
        super(null);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    private void aldatec$onInit(CallbackInfo ci) {
        // Each init starts with the overlay closed and no saved text, so nothing carries over from
        // an earlier open.
        aldatec$overlay.close();
        aldatec$savedInput = "";
    }

    @Inject(method = "method_25404", at = @At("HEAD"), cancellable = true)
    private void aldatec$onKeyPressed(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        if (aldatec$overlay.isActive()) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                aldatec$overlay.close();
                field_2382.method_1852(aldatec$savedInput);
                field_2382.method_1872(false);
                cir.setReturnValue(true);
                return;
            }
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                String selected = aldatec$overlay.getSelectedText();
                aldatec$overlay.close();
                // If getSelectedText returns null, the field keeps the typed query and the saved
                // input is not restored.
                if (selected != null) {
                    field_2382.method_1852(selected);
                    field_2382.method_1872(false);
                }
                cir.setReturnValue(true);
                return;
            }
            // Tab is handled exactly like Enter.
            if (keyCode == GLFW.GLFW_KEY_TAB) {
                String selected = aldatec$overlay.getSelectedText();
                aldatec$overlay.close();
                if (selected != null) {
                    field_2382.method_1852(selected);
                    field_2382.method_1872(false);
                }
                cir.setReturnValue(true);
                return;
            }
            // If handleKeyPressed returns false, the callback is not cancelled and the original
            // method_25404 body still runs.
            if (aldatec$overlay.handleKeyPressed(keyCode, modifiers)) {
                cir.setReturnValue(true);
            }
            return;
        }

        // The bit test also matches Ctrl+Shift+R. It is reached only while the overlay is
        // inactive.
        if ((modifiers & GLFW.GLFW_MOD_CONTROL) != 0 && keyCode == GLFW.GLFW_KEY_R) {
            aldatec$savedInput = field_2382.method_1882();
            field_2382.method_1852("");
            aldatec$overlay.open();
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "method_25394", at = @At("TAIL"))
    private void aldatec$onRender(class_332 graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        if (aldatec$overlay.isActive()) {
            // The field is polled every frame rather than on key events, so a text change reaches
            // the overlay by the next render.
            aldatec$overlay.updateQuery(field_2382.method_1882());
        }
        // render is called even while the overlay is inactive.
        aldatec$overlay.render(graphics, field_22793, field_22789, field_22790);
    }
}
