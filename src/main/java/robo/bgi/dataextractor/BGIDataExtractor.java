/*
 * Watches input at the end of every client tick and, when Ctrl, Shift and the right mouse button
 * are all down, reads the BGI data of the stack returned by field_1724.method_6047. It turns that
 * data into JSON through BGIDataPrinter, hands the text to field_1774.method_1455 and shows a
 * confirmation message. getItemDataJson is public and static; it shows "No BGI Data Found" itself
 * and returns null so the caller stops.
 */
package robo.bgi.dataextractor;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIParser;

import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BGIDataExtractor implements ClientModInitializer {
    public static final String MOD_ID = "bgi-data-extractor";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        // The keys and the button are polled on each tick rather than caught as events, so holding
        // the combination runs the inspection again on every tick it stays held.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            long window = client.method_22683().method_4490();
            boolean rightClick = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;

            // Either the left or the right key counts.
            boolean ctrl = class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_CONTROL) ||
                    class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
            boolean shift = class_3675.method_15987(window, GLFW.GLFW_KEY_LEFT_SHIFT) ||
                    class_3675.method_15987(window, GLFW.GLFW_KEY_RIGHT_SHIFT);

            // All three must be down in the same tick; for example, Ctrl and right click without
            // Shift do nothing.
            if (ctrl && shift && rightClick) {
                LOGGER.info("Ctrl + Shift + Right Click detected!");
                inspectHeldItemCustomData(client);
            }
        });
    }
    private void inspectHeldItemCustomData(class_310 client) {
        // Check if the player exists
        if (client.field_1724 == null) {
            return;
        }

        // Get the item stack in the main hand
        class_1799 held = client.field_1724.method_6047();
        String itemDataJson = getItemDataJson(held, client);
        // Null means no BGI data was parsed; getItemDataJson has already shown the message, so
        // nothing is passed on.
        if (itemDataJson == null) {
            return;
        }

        client.field_1774.method_1455(itemDataJson);
        client.field_1724.method_7353(class_2561.method_30163("Data Successfully Copied"), false);

    }

    /**
     * Parsing happens before the field_1724 check, but its result is used only after that check.
     * With field_1724 null the return is a message string, not null; inspectHeldItemCustomData
     * returns early in that case and never reaches this call.
     */
    public static String getItemDataJson(class_1799 itemStack, class_310 client) {
        // Parse BGI data from the item
        Optional<BGIData> parseResult = BGIParser.parse(itemStack).result();
        if (client.field_1724 == null) {
            return "Player client not found.";
        }
        if (parseResult.isEmpty()) {
            client.field_1724.method_7353(class_2561.method_30163("No BGI Data Found"), false);
            return null;
        }

        return BGIDataPrinter.toPrettyJson(parseResult.get());
    }
}
