package robo.bgi.dataextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import launcher.Launcher;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Runs under an X display (xvfb-run) with xdotool, which presses the keys through XTEST. */
class BGIDataExtractorTest {
    private static class_310 client;
    private static long window;

    @BeforeAll
    static void startClient() throws Exception {
        // start runs the client entrypoints before it returns, so the mod's end-of-tick handler is
        // registered before any test ticks. The item given here has no custom data; every test
        // replaces the player anyway.
        client = Launcher.start(new class_1799(null));
        window = client.method_22683().method_4490();
    }

    @Test
    void copiesTheHeldItemsDataAndSaysSo() throws Exception {
        // The keys are joined into "ctrl+shift" for xdotool, and the right button is always held
        // along with them.
        String chat = tickHolding(Files.readString(Path.of("stubs/sample-item.txt")), "ctrl", "shift");

        assertEquals("Data Successfully Copied", chat.strip());
        String copied = GLFW.glfwGetClipboardString(window);
        assertTrue(copied.startsWith("BGIData{"), copied);
        assertTrue(copied.contains("\"ITEM_ID\": \"steel_sword\""), copied);
        // This also checks the indentation of an entry nested inside properties, so a change in
        // indent width fails here.
        assertTrue(copied.contains("\"HSTRY_STRENGTH\": {\n      \"statName\": \"STRENGTH\",\n      \"value\": 5"), copied);
    }

    @Test
    void saysSoWhenTheItemHasNoData() throws Exception {
        // "BGIX 2" does not match the "BGI n" header that the parser wants, so parsing gives an
        // empty result.
        String chat = tickHolding("BGIX 2\nITEM_ID value steel_sword", "ctrl", "shift");

        assertEquals("No BGI Data Found", chat.strip());
        // The clipboard still holds the marker that tickHolding set, so nothing was copied.
        assertEquals("unchanged", GLFW.glfwGetClipboardString(window));
    }

    @Test
    void doesNothingWithoutTheWholeCombination() throws Exception {
        // Only ctrl and the right button are held, without shift.
        String chat = tickHolding(Files.readString(Path.of("stubs/sample-item.txt")), "ctrl");

        assertEquals("", chat);
        assertEquals("unchanged", GLFW.glfwGetClipboardString(window));
    }

    /** Holds the keys and the right button over the window for one tick; returns what chat printed. */
    private static String tickHolding(String customData, String... keys) throws Exception {
        // This swaps in a new player for every call, so one test's item cannot leak into the next.
        client.field_1724 = new class_746(new class_1799(customData));
        // This marker lets the tests tell a copy apart from no copy.
        GLFW.glfwSetClipboardString(window, "unchanged");
        // With no window manager the window sits at the top left of the screen.
        xdotool("mousemove", "100", "100");
        // The keys go down before the button, and X numbers the right button as 3.
        xdotool("keydown", String.join("+", keys), "mousedown", "3");
        // Without this wait, the tick could read the input state before the X server has delivered
        // the press.
        awaitRightButton(GLFW.GLFW_PRESS);
        PrintStream stdout = System.out;
        ByteArrayOutputStream chat = new ByteArrayOutputStream();
        System.setOut(new PrintStream(chat, true));
        try {
            // The tick polls events and then fires the end-of-tick handlers once.
            Launcher.tick(client);
        } finally {
            // Output is restored and the keys are released in finally, so a failing tick cannot
            // leave the keys held for the next test.
            System.setOut(stdout);
            xdotool("mouseup", "3", "keyup", String.join("+", keys));
            // The release must reach the window before the next test presses again. Otherwise the
            // next wait for a press could return at once on stale state.
            awaitRightButton(GLFW.GLFW_RELEASE);
        }
        return chat.toString();
    }

    /** The X server hands the input on in its own time: handle events until the window has it. */
    private static void awaitRightButton(int state) {
        // This allows up to five seconds. On timeout the loop just ends without an error, and the
        // caller goes on.
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) != state && System.nanoTime() < deadline) {
            // This blocks for at most 50 ms per round. Handling events is what updates the button
            // state that GLFW reports.
            GLFW.glfwWaitEventsTimeout(0.05);
        }
    }

    private static void xdotool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "xdotool";
        System.arraycopy(args, 0, command, 1, args.length);
        // A nonzero exit code fails the test, for example when xdotool is not installed. inheritIO
        // shows the tool's own output.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
