// Stand-in for BGLib's parsed item data (BGLib is not served on Maven Central).
package dev.bnjc.bglib;

import java.util.Map;

public final class BGIData {
    private final int dataVersion;
    private final Map<String, Object> attributes;

    BGIData(int dataVersion, Map<String, Object> attributes) {
        this.dataVersion = dataVersion;
        this.attributes = attributes;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    /** The item's properties by key, in the order that the item lists them. */
    public Map<String, Object> getAttributesMappedToFieldName() {
        return attributes;
    }
}
