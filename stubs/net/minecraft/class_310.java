// Stand-in for the Minecraft client (the host program, not rebuilt): its window, player and keyboard.
package net.minecraft;

public class class_310 {
    /** The player, or null when none is in a world. */
    public class_746 field_1724;
    public final class_309 field_1774;
    private final class_1041 window;

    public class_310(class_1041 window, class_746 player) {
        this.window = window;
        this.field_1724 = player;
        this.field_1774 = new class_309(window);
    }

    public class_1041 method_22683() {
        return window;
    }
}
