// Stand-in for BGLib's history property value (BGLib is not served on Maven Central).
package dev.bnjc.bglib.stream.object;

public record HistoryStreamObject(String statName, Object value) implements StreamObject {
}
