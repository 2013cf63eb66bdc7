// Stand-in for the Minecraft client's player: the main-hand stack, and chat printed to standard output.
package net.minecraft;

public class class_746 {
    private final class_1799 mainHand;

    public class_746(class_1799 mainHand) {
        this.mainHand = mainHand;
    }

    public class_1799 method_6047() {
        return mainHand;
    }

    /**
     * The overlay flag is ignored here, while in Minecraft true sends the message to the action
     * bar.
     */
    public void method_7353(class_2561 message, boolean overlay) {
        System.out.println(message);
    }
}
