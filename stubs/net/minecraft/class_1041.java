// Stand-in for the Minecraft client's window: a real GLFW window with no graphics context.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    private final long handle;

    public class_1041(String title) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: no X display?");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(854, 480, title, 0, 0);
        if (handle == 0) {
            throw new IllegalStateException("GLFW could not open a window");
        }
    }

    public long method_4490() {
        return handle;
    }
}
