// Stand-in for the host: does Fabric Loader's part (reads fabric.mod.json, starts the client entrypoints)
// and the Minecraft client's part (opens the window, hands the player an item, runs the ticks).
package launcher;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1041;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public final class Launcher {
    private static final Pattern CLIENT_ENTRYPOINTS = Pattern.compile("\"client\"\\s*:\\s*\\[([^\\]]*)]");
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]+)\"");

    private Launcher() {}

    /** Starts the client with, in the main hand, an item whose custom data is the named file's text. */
    public static void main(String[] args) throws Exception {
        String customData = args.length > 0 ? Files.readString(Path.of(args[0])) : null;
        class_310 client = start(new class_1799(customData));
        long window = client.method_22683().method_4490();
        while (!GLFW.glfwWindowShouldClose(window)) {
            tick(client);
            Thread.sleep(50);
        }
    }

    public static class_310 start(class_1799 mainHand) throws Exception {
        initializeClientMods();
        return new class_310(new class_1041("Minecraft"), new class_746(mainHand));
    }

    public static void tick(class_310 client) {
        GLFW.glfwPollEvents();
        ClientTickEvents.END_CLIENT_TICK.fire(client);
    }

    /**
     * Fabric Loader also accepts entrypoints written as objects with an adapter and value, and
     * runs main ones; this stub reads only quoted client names.
     */
    private static void initializeClientMods() throws Exception {
        Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            String json;
            try (InputStream in = mods.nextElement().openStream()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher entrypoints = CLIENT_ENTRYPOINTS.matcher(json);
            if (!entrypoints.find()) continue;
            Matcher name = QUOTED.matcher(entrypoints.group(1));
            while (name.find()) {
                ClientModInitializer mod = (ClientModInitializer) Class.forName(name.group(1))
                        .getDeclaredConstructor().newInstance();
                mod.onInitializeClient();
            }
        }
    }
}
