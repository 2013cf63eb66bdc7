// Stand-in for BGLib's stream object type (BGLib is not served on Maven Central): the base of the
// structured property values.
package dev.bnjc.bglib.stream.object;

public interface StreamObject {
}
