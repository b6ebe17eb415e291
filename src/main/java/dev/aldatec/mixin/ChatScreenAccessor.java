/*
 * Exposes the protected field_2382 of class_408 to other client code through a Mixin accessor,
 * read via getInput.
 */
package dev.aldatec.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;
import net.minecraft.class_408;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_408.class)
public interface ChatScreenAccessor {
    @Accessor("field_2382")
    class_342 getInput();
}
