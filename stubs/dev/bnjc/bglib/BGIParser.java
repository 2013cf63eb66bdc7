// Stand-in for BGLib's parser (BGLib is not served on Maven Central): reads the BGI data held in an item's
// custom data text, in the item text format that the README describes.
package dev.bnjc.bglib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.bnjc.bglib.stream.object.AbilityStreamObject;
import dev.bnjc.bglib.stream.object.HistoryStreamObject;
import net.minecraft.class_1799;

public final class BGIParser {
    private static final Pattern HEADER = Pattern.compile("BGI (\\d+)");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private BGIParser() {}

    /** The parsed data, empty when the stack holds none or a line of it can't be read. */
    public record Result(Optional<BGIData> result) {}

    public static Result parse(class_1799 stack) {
        String text = stack.getCustomData();
        if (text == null) {
            return new Result(Optional.empty());
        }
        try {
            return new Result(Optional.of(read(text)));
        } catch (IllegalArgumentException unreadable) {
            return new Result(Optional.empty());
        }
    }

    private static BGIData read(String text) {
        String[] lines = text.strip().split("\\R");
        Matcher header = HEADER.matcher(lines[0].strip());
        if (!header.matches()) {
            throw new IllegalArgumentException("not BGI data: " + lines[0]);
        }
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].strip();
            if (line.isEmpty()) continue;
            // key, kind, then that kind's parts
            String[] parts = line.split("\\s+", 3);
            if (parts.length < 2) {
                throw new IllegalArgumentException("no kind: " + line);
            }
            String rest = parts.length > 2 ? parts[2] : "";
            attributes.put(parts[0], switch (parts[1]) {
                case "value" -> toValue(rest);
                case "history" -> readHistory(rest);
                case "ability" -> readAbilities(parts[0], rest);
                default -> throw new IllegalArgumentException("unknown kind: " + line);
            });
        }
        return new BGIData(Integer.parseInt(header.group(1)), attributes);
    }

    /** "statName value" */
    private static HistoryStreamObject readHistory(String text) {
        String[] parts = text.split("\\s+", 2);
        if (parts[0].isEmpty()) {
            throw new IllegalArgumentException("history without a stat name");
        }
        return new HistoryStreamObject(parts[0], toValue(parts.length > 1 ? parts[1] : ""));
    }

    /** "version id castMode name=value ...; id castMode ..." */
    private static AbilityStreamObject readAbilities(String key, String text) {
        String[] parts = text.split("\\s+", 2);
        int version = Integer.parseInt(parts[0]);
        List<AbilityStreamObject.Ability> abilities = new ArrayList<>();
        for (String ability : parts.length > 1 ? parts[1].split(";") : new String[0]) {
            String[] words = ability.strip().split("\\s+");
            if (words.length < 2) {
                throw new IllegalArgumentException("ability without a cast mode: " + ability);
            }
            List<AbilityStreamObject.Modifier> modifiers = new ArrayList<>();
            for (int i = 2; i < words.length; i++) {
                String[] modifier = words[i].split("=", 2);
                if (modifier.length < 2) {
                    throw new IllegalArgumentException("modifier without a value: " + words[i]);
                }
                modifiers.add(new AbilityStreamObject.Modifier(modifier[0], toValue(modifier[1])));
            }
            abilities.add(new AbilityStreamObject.Ability(words[0], words[1], modifiers));
        }
        return new AbilityStreamObject(key, version, abilities);
    }

    private static Object toValue(String text) {
        Matcher number = NUMBER.matcher(text);
        if (!number.matches()) return text;
        return number.group(1) == null ? (Object) Long.valueOf(text) : Double.valueOf(text);
    }
}
