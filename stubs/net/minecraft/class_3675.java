// Stand-in for the Minecraft client's input helper.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    private class_3675() {}

    /** Whether the key is held down in the window. */
    public static boolean method_15987(long handle, int key) {
        return GLFW.glfwGetKey(handle, key) == GLFW.GLFW_PRESS;
    }
}
