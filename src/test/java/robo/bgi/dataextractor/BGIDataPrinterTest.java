/*
 * Tests BGIDataPrinter on data parsed from custom data text. The three tests cover how JSON keys
 * are renamed, what the condensed form leaves out, and how an ability property is laid out. toJson
 * takes the data, whether to condense, and an indent width; every case here uses 2. The expected
 * strings fix the exact layout, including where commas and brackets fall.
 */
package robo.bgi.dataextractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIParser;

import java.util.Map;

import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

class BGIDataPrinterTest {

    /**
     * orElseThrow makes unreadable test text fail loudly instead of yielding empty data.
     */
    private static BGIData parse(String customData) {
        return BGIParser.parse(new class_1799(customData)).result().orElseThrow();
    }

    @Test
    void numericKeysAreRenamedFromTheirStatNameUnlessAFixedAliasWins() {
        // Traced: key -2124828214 is a history with stat OTHER, yet it must print as
        // HSTRY_CORRUPTION, so a fixed alias beats the stat name. Key 731342 with stat STRENGTH
        // prints as HSTRY_STRENGTH. Key 42 is numeric but a plain value, so it keeps its name.
        BGIData data = parse("BGI 1\n-2124828214 history OTHER 1\n731342 history STRENGTH 5\n42 value 7\nITEM_ID value x");

        String json = BGIDataPrinter.toJson(data, true, 2);
        assertTrue(json.contains("\"HSTRY_CORRUPTION\": {\n      \"statName\": \"OTHER\""), json);
        assertTrue(json.contains("\"HSTRY_STRENGTH\": {"), json);
        assertTrue(json.contains("\"42\": 7"), json);
        assertTrue(json.contains("\"ITEM_ID\": \"x\""), json);

        // toPlainMap keeps the original keys, in the order the item lists them, so the renaming
        // seen above happens only in the JSON output.
        assertEquals("[-2124828214, 731342, 42, ITEM_ID]",
                ((Map<?, ?>) BGIDataPrinter.toPlainMap(data, true).get("properties")).keySet().toString());
    }

    @Test
    void condenseLeavesOutEmptyValuesAndKeepsTheCoreFields() {
        // "NOTE value" has no value part, so it parses to an empty string. The history also gets
        // an empty value. Condensing drops both, yet it keeps dataVersion and properties.
        BGIData data = parse("BGI 1\nNOTE value\n731342 history STRENGTH");

        assertEquals("{\n  \"dataVersion\": 1,\n  \"properties\": {\n    \"HSTRY_STRENGTH\": {\n"
                + "      \"statName\": \"STRENGTH\"\n    }\n  }\n}", BGIDataPrinter.toJson(data, true, 2));
        String full = BGIDataPrinter.toJson(data, false, 2);
        assertTrue(full.contains("\"NOTE\": \"\""), full);
        assertTrue(full.contains("\"value\": \"\""), full);
    }

    @Test
    void anAbilityIsWrittenAsKeyVersionAndItsAbilities() {
        // Traced: version 3, then two abilities split at ";". BOLT CAST has dmg=2.5, which parses
        // as a double and prints as 2.5. HEAL SNEAK has no modifiers, so its condensed form has no
        // modifiers field.
        BGIData data = parse("BGI 1\nA ability 3 BOLT CAST dmg=2.5; HEAL SNEAK");

        assertEquals("{\n  \"dataVersion\": 1,\n  \"properties\": {\n    \"A\": {\n      \"key\": \"A\",\n"
                + "      \"version\": 3,\n      \"abilities\": [{\n        \"id\": \"BOLT\",\n"
                + "        \"castMode\": \"CAST\",\n        \"modifiers\": [{\n          \"name\": \"dmg\",\n"
                + "          \"value\": 2.5\n        }]\n      },{\n        \"id\": \"HEAL\",\n"
                + "        \"castMode\": \"SNEAK\"\n      }]\n    }\n  }\n}", BGIDataPrinter.toJson(data, true, 2));
        // With no abilities after the version, the list is empty, and condensing omits the field.
        assertFalse(BGIDataPrinter.toJson(parse("BGI 1\nA ability 3"), true, 2).contains("abilities"));
    }
}
