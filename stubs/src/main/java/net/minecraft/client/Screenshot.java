// Stand-in for Minecraft's Screenshot (host stand-in, stubs/): writes the frame as
// <gameDir>/screenshots/yyyy-MM-dd_HH.mm.ss.png (_1, _2 when that name is taken).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import net.fabricmc.loader.impl.MixinHooks;
import net.minecraft.network.chat.Component;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

public class Screenshot {
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> messageConsumer) {
        if (MixinHooks.head(Screenshot.class, "grab", gameDirectory, target, messageConsumer)) return;
        File dir = new File(gameDirectory, "screenshots");
        try {
            dir.mkdirs();
            String base = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
            File file = new File(dir, base + ".png");
            for (int i = 1; file.exists(); i++) file = new File(dir, base + "_" + i + ".png");
            BufferedImage src = target.image();
            BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.getGraphics().drawImage(src, 0, 0, null);
            ImageIO.write(rgb, "png", file);
            // Written synchronously with plain text here, unlike Minecraft, which saves on a
            // background thread and sends a translatable message with a clickable file name.
            messageConsumer.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messageConsumer.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
