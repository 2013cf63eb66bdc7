/*
 * Turns parsed BGIData into indented JSON in three stages. applyKeyAliases renames numeric
 * property keys, normalize walks values reflectively into a tree of strings, numbers, booleans,
 * nulls, lists and string-keyed maps, and renderJson writes that tree. Objects under dev.bnjc are
 * expanded field by field, and StreamObject instances are also expanded through their get methods.
 * Ability stream objects get a fixed shape of key, version and abilities. One IdentityHashMap per
 * normalize pass stops an object from being expanded twice, and the condense flag drops empty
 * values except for a few names that are always kept.
 */
package robo.bgi.dataextractor;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.stream.object.StreamObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Converts {@link BGIData} into a reflectively-rendered JSON string without using GSON/Jackson/etc.
 *
 * <p>Notes:</p>
 * <ul>
 *   <li><strong>No external libraries</strong> are used; the JSON is rendered with a small hand-rolled writer.</li>
 *   <li>Numeric property keys under {@code properties} are aliased as follows: a fixed alias from
 *   {@code EXTRA_HASH_ALIASES} is used if one exists, otherwise {@code HSTRY_<StatName>} (where the
 *   {@code StatName} is extracted from the object’s {@code statName} field/getter).</li>
 *   <li>When serializing, any {@code java.nio.Buffer}/{@code java.nio} types and library-internal buffer fields like
 *   {@code buffer}/{@code byteBuffer}/{@code rawBuffer} are skipped.</li>
 * </ul>
 *
 */
public final class BGIDataPrinter {

    /**
     * Holds only static helpers, so the private constructor blocks instances.
     */
    private BGIDataPrinter() {}

    /** Public entry point. */
    public static String toPrettyJson(BGIData data) {
       // Always uses condense and a two-space indent, and puts the literal text BGIData before the
       // JSON, so the result begins with BGIData{ rather than a bare JSON object.
       return "BGIData" +  toJson(data, true, 2);
    }

    /**
     * Returns a normalized {@link Map} (not JSON) without key aliasing.
     */
    public static Map<String, Object> toPlainMap(BGIData data, boolean condense) {
        // Same dataVersion and properties layout as toJson, but returns the normalized tree itself
        // and keeps numeric keys as they are.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("dataVersion", data.getDataVersion());

        // Copied so that later steps work on a separate map from the one the data object returned.
        Map<String, Object> props = new LinkedHashMap<>(data.getAttributesMappedToFieldName());
        root.put("properties", normalize(props, condense, new IdentityHashMap<>()));
        return root;
    }

    // ---------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------

    private static final Set<String> IGNORED_FIELD_NAMES = Set.of(
            "buffer", "byteBuffer", "rawBuffer"
    );

    /**
     * Fields with these names are written even when null or empty, whatever condense says.
     */
    private static final Set<String> CORE_FIELD_NAMES = Set.of(
            "statName", "key", "unknown1", "abilities", "version"
    );

    /**
     * Fixed friendly names for specific hashed property keys.
     */
    private static final Map<Integer, String> EXTRA_HASH_ALIASES = Map.of(
             -2124828214, "HSTRY_CORRUPTION"
    );

    /**
     * Matches only a whole string of an optional minus sign followed by digits; "+5", "1.0" and ""
     * do not match.
     */
    private static final Pattern INT_LIKE = Pattern.compile("-?\\d+");

    // ---------------------------------------------------------------------
    // Core serializer (public API)
    // ---------------------------------------------------------------------

    /**
     * Serializes {@link BGIData} to pretty JSON.
     *
     * @param data      The object to serialize.
     * @param condense  Enables pruning of values during normalization.
     * @param indentSpaces The number of spaces per indentation level (e.g., 2 or 4).
     * @return A JSON string.
     */
    public static String toJson(BGIData data, boolean condense, int indentSpaces) {
        // A LinkedHashMap keeps dataVersion before properties in the output.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("dataVersion", data.getDataVersion());

        Map<String, Object> propsRaw = new LinkedHashMap<>(data.getAttributesMappedToFieldName());
        // apply alias to "properties" keys while leaving nested content intact
        Map<String, Object> propsAliased = applyKeyAliases(propsRaw);
        // A fresh identity map per call, so cycle tracking starts empty for every serialization.
        Object normalizedProps = normalize(propsAliased, condense, new IdentityHashMap<>());
        root.put("properties", normalizedProps);

        return renderJson(root, indentSpaces);
    }

    // ---------------------------------------------------------------------
    // Aliasing (properties map only)
    // ---------------------------------------------------------------------

    private static boolean isIntLike(String s) {
        // A match does not mean the value fits an int; applyKeyAliases still catches the overflow
        // from parseInt.
        return s != null && INT_LIKE.matcher(s).matches();
    }

    @Nullable
    private static String tryExtractStatName(Object o) {
        if (o == null) return null;
        // prefer field access
        try {
            // getField searches the class and its superclasses, including private fields.
            Field f = getField(o.getClass(), "statName");
            if (f != null) {
                f.setAccessible(true);
                Object v = f.get(o);
                // Once a statName field exists, its value decides the result: a non-string or
                // blank value gives null without trying the getter.
                return (v instanceof String && !((String) v).isBlank()) ? (String) v : null;
            }
        } catch (Throwable ignored) { }

        // Try the getter if the field isn't present
        try {
            // getMethod finds only public methods, inherited ones included; a missing getter
            // throws, and the result ends as null.
            Method m = o.getClass().getMethod("getStatName");
            m.setAccessible(true);
            Object v = m.invoke(o);
            return (v instanceof String && !((String) v).isBlank()) ? (String) v : null;
        } catch (Throwable ignored) { }

        return null;
    }

    private static boolean shouldOmitField(Field f) {
        // Omits by name whatever the type, and also by type: any Buffer subtype or any type whose
        // package name starts with java.nio.
        if (IGNORED_FIELD_NAMES.contains(f.getName())) return true;
        Class<?> t = f.getType();
        // skip any java.nio buffers and direct references to Buffer/ByteBuffer
        if (Buffer.class.isAssignableFrom(t)) return true;
        Package p = t.getPackage();
        // Primitive and array types report no package, so they count as the empty string and are
        // kept.
        String pkg = (p == null) ? "" : p.getName();
        if (pkg.startsWith("java.nio")) return true; // ByteBuffer, MappedByteBuffer, etc.
        return false;
    }

    private static boolean isGetter(Method m) {
        // Any zero-argument method named get... that returns a value qualifies, including private
        // and static ones; methods starting with "is" are not treated as getters.
        if (m.getParameterCount() != 0) return false;
        if (m.getReturnType() == void.class) return false;
        String n = m.getName();
        if (!n.startsWith("get")) return false;
        if (n.equals("getClass")) return false;
        return true;
    }

    private static String propNameFromGetter(Method m) {
        // Drops the "get" prefix and lowercases the next letter, so getStatName becomes statName;
        // a method named just get gives an empty name, which the caller skips.
        String n = m.getName().substring(3);
        if (n.isEmpty()) return n;
        return Character.toLowerCase(n.charAt(0)) + n.substring(1);
    }

    private static List<Method> getAllMethods(Class<?> c) {
        List<Method> out = new ArrayList<>();
        // Collects the declared methods of every class up to, but not including, Object, so an
        // overridden getter appears once per class that declares it; normalizeStreamObject's
        // existing-key check absorbs the repeats.
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            Collections.addAll(out, cur.getDeclaredMethods());
        }
        return out;
    }

    private static boolean isBufferLike(Class<?> t) {
        // Same type test as shouldOmitField, applied to getter return types, where no field name
        // exists.
        if (Buffer.class.isAssignableFrom(t)) return true;
        Package p = t.getPackage();
        String pkg = (p == null) ? "" : p.getName();
        return pkg.startsWith("java.nio");
    }
    /**
     * Output order follows the input; if two keys map to the same alias, the later value replaces
     * the earlier one at the first key's position.
     */
    private static Map<String, Object> applyKeyAliases(Map<String, Object> in) {
        Map<String, Object> out = new LinkedHashMap<>(in.size());
        for (Map.Entry<String, Object> e : in.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();

            // If key is numeric, try to replace
            String renamed = k;
            // For example, a key "123" whose value has statName "Strength" becomes
            // "HSTRY_Strength", and a key equal to the entry in EXTRA_HASH_ALIASES takes that
            // fixed name. A non-numeric key such as "name" stays unchanged.
            if (isIntLike(k)) {
                try {
                    // A digit string outside the int range throws here, and the catch keeps the
                    // original key.
                    int hash = Integer.parseInt(k);

                    // 1) Use the override table if it has the key
                    String alias = EXTRA_HASH_ALIASES.get(hash);
                    if (alias != null) {
                        renamed = alias;
                    } else {
                        // 2) If the value object exposes statName, use HSTRY_<StatName>
                        String stat = tryExtractStatName(v);
                        if (stat != null && !stat.isBlank()) {
                            renamed = "HSTRY_" + stat;
                        }
                    }
                } catch (NumberFormatException ignored) {
                    // leave renamed as-is
                }
            }
            out.put(renamed, v);
        }
        return out;
    }

    // ---------------------------------------------------------------------
    // Normalization / Reflection
    // ---------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Object normalize(Object v, boolean condense, IdentityHashMap<Object, Boolean> seen) {
        if (v == null) return null;

        // Cycle guard for composite objects
        if (needsCycleGuard(v)) {
            // put returns the previous mapping, so a non-null result means the object was already
            // visited in this pass, and it is written as its String.valueOf instead of being
            // expanded again. Entries are never removed, so an object reached twice along separate
            // paths, not only through a cycle, also gets this string on its second visit.
            if (seen.put(v, Boolean.TRUE) != null) {
                return safeString(v);
            }
        }

        if (v instanceof String) return v;
        if (v instanceof Number) return v;
        if (v instanceof Boolean) return v;
        // Enums become their constant name, not their toString.
        if (v instanceof Enum<?>) return ((Enum<?>) v).name();

        if (v instanceof Optional<?>) {
            Optional<?> opt = (Optional<?>) v;
            // The contained value is returned without further normalization; writeNode then quotes
            // its String.valueOf unless it is a string, number, boolean, map or collection.
            return opt.orElse(null);
        }

        Class<?> cls = v.getClass();

        if (cls.isArray()) {
            int len = Array.getLength(v);
            List<Object> out = new ArrayList<>(len);
            for (int i = 0; i < len; i++) {
                Object el = Array.get(v, i);
                out.add(normalize(el, condense, seen));
            }
            // With condense, an empty result becomes the shared empty list; either way an empty
            // array stays here as an empty list, and only an enclosing map may drop it.
            return (condense && out.isEmpty()) ? Collections.emptyList() : out;
        }

        if (v instanceof Iterable<?>) {
            List<Object> out = new ArrayList<>();
            for (Object el : (Iterable<?>) v) {
                out.add(normalize(el, condense, seen));
            }
            return (condense && out.isEmpty()) ? Collections.emptyList() : out;
        }

        if (v instanceof Map<?, ?>) {
            Map<?, ?> in = (Map<?, ?>) v;
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null", and two
                // keys with the same text collapse into the later value.
                String k = String.valueOf(e.getKey());
                Object nv = normalize(e.getValue(), condense, seen);
                // Values are checked after normalization, so a nested map that ended up empty
                // because all its own entries were dropped is dropped too.
                if (condense && isEmptyValue(nv)) {
                    continue;
                }
                out.put(k, nv);
            }
            return out;
        }

        // DTO-ish reflective serialization
        Package pkg = cls.getPackage();
        String pkgName = (pkg != null) ? pkg.getName() : "";

        // Normalize StreamObject fields
        if (v instanceof StreamObject) {
            // Use the clean AbilityStreamObject serializer
            if (v.getClass().getSimpleName().equals("AbilityStreamObject")) {
                // Matched by simple class name only, so any StreamObject with that name takes the
                // fixed-shape path, which does not use the seen map.
                return normalizeAbilityStreamObject(v, condense);
            }
            // This branch runs before the package test below, so StreamObject types get field and
            // getter handling even when they live under dev.bnjc.
            return normalizeStreamObject((StreamObject) v, condense, seen);
        }

        // Only types under this package prefix are expanded; any other object falls through to its
        // String.valueOf.
        if (pkgName.startsWith("dev.bnjc")) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Field f : getAllFields(cls)) {
                // Static fields are skipped so that constants do not appear inside every object.
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (shouldOmitField(f)) continue;
                f.setAccessible(true);
                Object fieldVal = null;
                try {
                    fieldVal = f.get(v);
                } catch (Throwable t) {
                    // If reading the field fails, the value becomes the text ClassName.fieldName,
                    // which then normalizes as a plain string.
                    fieldVal = safeString(fieldToStringFallback(f, v));
                }
                Object nv = normalize(fieldVal, condense, seen);
                // There are three outcomes. Core names are always kept, the three story fields are
                // kept only when non-empty even without condense, and any other field is dropped
                // only when condense is on and its value is empty.
                if (CORE_FIELD_NAMES.contains(f.getName())) {
                    out.put(f.getName(), nv);
                } else if (f.getName().equals("ogStories") || f.getName().equals("gemStories") || f.getName().equals("modStories")) {
                    if (!isEmptyValue(nv)) out.put(f.getName(), nv);
                } else if (condense && isEmptyValue(nv)) {
                    //skip
                } else {
                    out.put(f.getName(), nv);
                }
            }
            return out;
        }

        // Fallback: toString()
        return safeString(v);
    }


    /** Normalize a StreamObject, including fields and all public/private getters. */
    private static Map<String, Object> normalizeStreamObject(StreamObject so, boolean condense, IdentityHashMap<Object, Boolean> seen) {
        Class<?> cls = so.getClass();
        // Insertion order is output order: fields first, subclass fields before superclass fields,
        // then names found only through getters.
        Map<String, Object> out = new LinkedHashMap<>();

        // Fields first: respect ignores; always keep core fields
        for (Field f : getAllFields(cls)) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            if (shouldOmitField(f)) continue;

            f.setAccessible(true);
            Object fieldVal = null;
            try {
                fieldVal = f.get(so);
            } catch (Throwable t) {
                fieldVal = safeString(fieldToStringFallback(f, so));
            }
            Object nv = normalize(fieldVal, condense, seen);

            if (CORE_FIELD_NAMES.contains(f.getName())) {
                out.put(f.getName(), nv);
            } else if (f.getName().equals("ogStories") || f.getName().equals("gemStories") || f.getName().equals("modStories")) {
                if (!isEmptyValue(nv)) out.put(f.getName(), nv);
            } else if (condense && isEmptyValue(nv)) {
                // skip
            } else {
                out.put(f.getName(), nv);
            }
        }

        // Then getters
        for (Method m : getAllMethods(cls)) {
            if (!isGetter(m)) continue;
            // Getters returning buffer types are not invoked at all.
            if (isBufferLike(m.getReturnType())) continue;

            m.setAccessible(true);
            Object mv;
            try {
                mv = m.invoke(so);
            } catch (Throwable t) {
                // Getters that throw are skipped entirely rather than recorded.
                continue;
            }

            String name = propNameFromGetter(m);
            // The ignore names are checked after the prefix is removed, so getBuffer gives buffer
            // and is skipped.
            if (name.isEmpty() || IGNORED_FIELD_NAMES.contains(name)) continue;

            Object nv = normalize(mv, condense, seen);

            // Getter values only fill gaps left by fields: a name already present is replaced only
            // when its field value was empty and the getter value is not. For example, a null key
            // field with getKey returning "abc" ends as "abc".
            if (out.containsKey(name)) {
                Object existing = out.get(name);
                if (isEmptyValue(existing) && !isEmptyValue(nv)) {
                    out.put(name, nv);
                }
            } else if (name.equals("ogStories") || name.equals("gemStories") || name.equals("modStories")) {
                if (!isEmptyValue(nv)) out.put(name, nv);
            } else if (CORE_FIELD_NAMES.contains(name)) {
                out.put(name, nv);
            } else if (condense && isEmptyValue(nv)) {
                // skip
            } else {
                out.put(name, nv);
            }
        }

        return out;
    }


    /**
     * Clean serializer for AbilityStreamObject. Outputs key, version, and a cleaned abilities array.
     */
    private static Map<String, Object> normalizeAbilityStreamObject(Object so, boolean condense) {
        Map<String, Object> out = new LinkedHashMap<>();
        // key
        Object keyVal = reflectFieldOrGetter(so, "key", "getKey");
        // Key and version are stored as read, without normalize, so writeNode decides how they
        // appear.
        if (keyVal != null) out.put("key", keyVal);
        // version
        Object versionVal = reflectFieldOrGetter(so, "version", "getVersion");
        if (versionVal != null) out.put("version", versionVal);
        // abilities
        Object abilities = reflectFieldOrGetter(so, "abilities", "getAbilities", "abilities");
        // The abilities lookup tries the field, then getAbilities, then a public zero-argument
        // method named abilities.
        List<Object> abilList = new ArrayList<>();
        if (abilities != null) {
            // Anything other than an array or an Iterable is ignored, which leaves the list empty.
            if (abilities.getClass().isArray()) {
                int len = Array.getLength(abilities);
                for (int i = 0; i < len; i++) {
                    Object a = Array.get(abilities, i);
                    abilList.add(normalizeSingleAbility(a, condense));
                }
            } else if (abilities instanceof Iterable<?>) {
                for (Object a : (Iterable<?>) abilities) {
                    abilList.add(normalizeSingleAbility(a, condense));
                }
            }
        }
        // Without condense an empty abilities list is still written; with condense it is left out.
        if (!condense || !abilList.isEmpty()) out.put("abilities", abilList);
        return out;
    }

    /**
     * Normalizes a single Ability object to a map with id, castMode, and modifiers.
     */
    private static Map<String, Object> normalizeSingleAbility(Object ability, boolean condense) {
        Map<String, Object> m = new LinkedHashMap<>();
        // id
        Object id = reflectFieldOrGetter(ability, "id", "getId");
        // reflectFieldOrGetter also returns null for a null ability, so a null element becomes an
        // empty map.
        if (id != null) m.put("id", id);
        // castMode
        Object castMode = reflectFieldOrGetter(ability, "castMode", "getCastMode");
        // Enum cast modes become their constant names; values of other types pass through
        // unchanged.
        if (castMode != null) m.put("castMode", (castMode instanceof Enum<?>) ? ((Enum<?>) castMode).name() : castMode);
        // modifiers
        Object modifiers = reflectFieldOrGetter(ability, "modifiers", "getModifiers");
        List<Object> modsOut = new ArrayList<>();
        if (modifiers != null) {
            if (modifiers.getClass().isArray()) {
                int len = Array.getLength(modifiers);
                for (int i = 0; i < len; i++) {
                    Object mod = Array.get(modifiers, i);
                    modsOut.add(normalizeSingleModifier(mod));
                }
            } else if (modifiers instanceof Iterable<?>) {
                for (Object mod : (Iterable<?>) modifiers) {
                    modsOut.add(normalizeSingleModifier(mod));
                }
            }
        }
        // Same rule as for abilities: an empty modifiers list is written only when condense is
        // off.
        if (!condense || !modsOut.isEmpty()) m.put("modifiers", modsOut);
        return m;
    }

    /**
     * Normalizes a single modifier object to a map with name and value.
     */
    private static Map<String, Object> normalizeSingleModifier(Object mod) {
        Map<String, Object> m = new LinkedHashMap<>();
        // A null modifier yields an empty map, since both lookups give null.
        Object name = reflectFieldOrGetter(mod, "name", "getName");
        Object value = reflectFieldOrGetter(mod, "value", "getValue");
        if (name != null) m.put("name", name);
        if (value != null) m.put("value", value);
        return m;
    }

    /**
     * Tries to get a value from a field first, then getter variants. Returns null if not present.
     */
    private static Object reflectFieldOrGetter(Object obj, String fieldName, String... getters) {
        // Try field
        try {
            Field f = getField(obj.getClass(), fieldName);
            // A buffer-like field is not read; the lookup moves on to the getters instead.
            if (f != null && !shouldOmitField(f)) {
                f.setAccessible(true);
                return f.get(obj);
            }
        } catch (Throwable ignored) {}
        // Try getters
        for (String g : getters) {
            try {
                // getMethod sees public methods only; the first getter that exists and returns a
                // non-buffer type wins, even if it returns null.
                Method m = obj.getClass().getMethod(g);
                if (!isBufferLike(m.getReturnType())) {
                    m.setAccessible(true);
                    return m.invoke(obj);
                }
            } catch (Throwable ignored) {}
        }
        // Also reached when obj is null, because each lookup throws and the exception is caught.
        return null;
    }

    private static Field getField(Class<?> c, String name) {
        // Returns the nearest declaration, so a subclass field hides a superclass field of the
        // same name.
        for (Class<?> cur = c; cur != null && cur != Object.class; cur = cur.getSuperclass()) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) { }
        }
        return null;
    }
    private static boolean needsCycleGuard(Object v) {
        Class<?> c = v.getClass();
        // Leaf values skip tracking, so the same Integer instance appearing twice is still written
        // as a number rather than as a revisit string.
        return !(v instanceof String
                || v instanceof Number
                || v instanceof Boolean
                || v instanceof Enum<?>
                || v instanceof Optional<?>
                || c.isPrimitive());
    }

    private static String fieldToStringFallback(Field f, Object owner) {
        try {
            // Used as the value text when a field cannot be read.
            return owner.getClass().getSimpleName() + "." + f.getName();
        } catch (Throwable t) {
            return f.getName();
        }
    }

    private static List<Field> getAllFields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        // Stops before Object, so its members never enter the output.
        while (c != null && c != Object.class) {
            fields.addAll(Arrays.asList(c.getDeclaredFields()));
            c = c.getSuperclass();
        }
        return fields;
    }

    // Returns true for null, blank strings and empty collections or maps; false for everything else.
    private static boolean isEmptyValue(Object v) {
        if (v == null) return true;
        if (v instanceof String && ((String) v).isBlank()) return true;
        if (v instanceof Collection<?> && ((Collection<?>) v).isEmpty()) return true;
        if (v instanceof Map<?, ?> && ((Map<?, ?>) v).isEmpty()) return true;
        return false;
    }

    private static String safeString(Object o) {
        // Gives the text "null" for null.
        return String.valueOf(o);
    }

    // ---------------------------------------------------------------------
    // Minimal JSON renderer (no external libs)
    // ---------------------------------------------------------------------

    private static String renderJson(Object node, int indentSpaces) {
        StringBuilder sb = new StringBuilder(512);
        writeNode(sb, node, indentSpaces, 0);
        return sb.toString();
    }

    /**
     * Renders one node at the given nesting level. Map entries go on their own lines, indented by
     * indent*(level+1) spaces, and the closing brace is indented by indent*level. With indent 2, a
     * top-level map's entries start at 2 spaces and a nested map's entries at 4.
     */
    private static void writeNode(StringBuilder sb, Object node, int indent, int level) {
        if (node == null) {
            sb.append("null");
            return;
        }

        if (node instanceof String) {
            sb.append('"').append(escape((String) node)).append('"');
            return;
        }

        if (node instanceof Number || node instanceof Boolean) {
            // Written unquoted using toString, for example 3 or true.
            sb.append(node);
            return;
        }

        if (node instanceof Map<?, ?>) {
            sb.append('{');
            Map<?, ?> map = (Map<?, ?>) node;
            if (!map.isEmpty()) {
                int i = 0;
                for (Map.Entry<?, ?> e : map.entrySet()) {
                    newline(sb);
                    indent(sb, indent * (level + 1));
                    sb.append('"').append(escape(String.valueOf(e.getKey()))).append("\": ");
                    writeNode(sb, e.getValue(), indent, level + 1);
                    i++;
                    // Counting entries places a comma after every entry except the last; with two
                    // entries i reaches 1 and then 2, so only the first gets a comma.
                    if (i < map.size()) sb.append(',');
                }
                newline(sb);
                // Skipped for an empty map, which renders as {}.
                indent(sb, indent * level);
            }
            sb.append('}');
            return;
        }

        if (node instanceof Collection<?>) {
            sb.append('[');
            Collection<?> col = (Collection<?>) node;
            if (!col.isEmpty()) {
                Iterator<?> it = col.iterator();
                while (it.hasNext()) {
                    Object el = it.next();
                    // Elements stay on one line, separated by commas with no space, and keep the
                    // parent's level, so a map inside a list indents its entries from that level.
                    writeNode(sb, el, indent, level);
                    if (it.hasNext()) sb.append(',');
                }
            }
            sb.append(']');
            return;
        }
        // Fallback: string for any unknown leaf types
        sb.append('"').append(escape(String.valueOf(node))).append('"');
    }

    private static void newline(StringBuilder sb) {
        sb.append('\n');
    }

    private static void indent(StringBuilder sb, int n) {
        // Math.max keeps a negative indent width from reaching repeat, which throws on negative
        // counts.
        sb.append(" ".repeat(Math.max(0, n)));
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
            }
        }
        return out.toString();
    }
}
