// Stand-in for a Minecraft item stack: here only the text of its custom data, which BGLib's stand-in reads.
package net.minecraft;

public class class_1799 {
    private final String customData;

    /** @param customData the custom data text, or null for an item without any */
    public class_1799(String customData) {
        this.customData = customData;
    }

    public String getCustomData() {
        return customData;
    }
}
