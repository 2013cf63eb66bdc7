// Stand-in for the Minecraft client's keyboard, which owns the clipboard.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_1041 window;

    public class_309(class_1041 window) {
        this.window = window;
    }

    /** Puts the text on the system clipboard. */
    public void method_1455(String text) {
        GLFW.glfwSetClipboardString(window.method_4490(), text);
    }
}
