// Stand-in for BGLib's ability property value (BGLib is not served on Maven Central).
package dev.bnjc.bglib.stream.object;

import java.util.List;

public record AbilityStreamObject(String key, int version, List<Ability> abilities) implements StreamObject {

    public record Ability(String id, String castMode, List<Modifier> modifiers) {
    }

    public record Modifier(String name, Object value) {
    }
}
