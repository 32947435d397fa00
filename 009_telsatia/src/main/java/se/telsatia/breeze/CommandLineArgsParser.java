package se.telsatia.breeze;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A tiny, dependency-free command-line argument parser that supports flags,
 * negation with {@code --no-}, key/value pairs with {@code =} or the
 * next-token form, and boolean literals like {@code -fullscreen=true}. Lookups
 * are case-insensitive and ignore separators like '_', '-', and spaces. Aliases
 * can be provided for any key.
 * <p>
 * Last occurrence wins for boolean flags. Values are stored as strings and
 * typed getters parse on demand.
 * </p>
 */
public final class CommandLineArgsParser {

    /**
     * The array passed in is kept as given, and getRawArgs hands out clones of it; parsing never
     * writes to it.
     */
    private final String[] rawArgs;
    private final Map<String, String> kv = new HashMap<>();
    /**
     * A key is never in both on and off, because markOn and markOff each remove it from the other
     * set. So the set that holds a key shows its last switch.
     */
    private final Set<String> on = new HashSet<>();
    private final Set<String> off = new HashSet<>();
    private final List<String> positional = new ArrayList<>();

    /**
     * Create a new parser and process the provided arguments.
     *
     * @param args command-line arguments (nullable)
     */
    public CommandLineArgsParser(String[] args) {
        // A null array is parsed as an empty one, so every getter then returns its default and
        // getPositional is empty.
        this.rawArgs = args == null ? new String[0] : args;
        parseArgs();
    }

    private void parseArgs() {
        for (int i = 0; i < rawArgs.length; i++) {
            String token = rawArgs[i];
            // Null and blank tokens are skipped without becoming positional, and they never break
            // a "key VALUE" pair that comes after them.
            if (token == null || token.isBlank()) {
                continue;
            }
            token = token.trim();

            // Bare assignment without dashes, e.g., key=value
            if (!token.startsWith("-") && token.contains("=")) {
                int idx = token.indexOf('=');
                String key = norm(token.substring(0, idx));
                String value = token.substring(idx + 1);
                putKV(key, value);
                continue;
            }

            // The token was trimmed just above, so " -- " also ends option parsing.
            if ("--".equals(token)) {
                // Everything after '--' is positional
                for (int j = i + 1; j < rawArgs.length; j++) {
                    String pos = rawArgs[j];
                    if (pos != null && !pos.isBlank()) {
                        positional.add(pos.trim());
                    }
                }
                break;
            }

            int dashPrefix = 0;
            if (token.startsWith("--")) {
                dashPrefix = 2;
            } else if (token.startsWith("-")) {
                dashPrefix = 1;
            }

            // Non-dash token -> positional
            if (dashPrefix == 0) {
                positional.add(token);
                continue;
            }

            String name = token.substring(dashPrefix);

            // Negation: --no-flag
            if (name.startsWith("no-") && name.length() > 3) {
                markOff(norm(name.substring(3)));
                continue;
            }

            // Negation is checked before '=', so "--no-x=true" turns off the key "x=true" after
            // normalizing, not "x".
            int eq = name.indexOf('=');
            if (eq >= 0) {
                String key = norm(name.substring(0, eq));
                String value = name.substring(eq + 1);
                putKeyForm(key, value);
                continue;
            }

            // key followed by value as next token or flag
            String key = norm(name);
            String value = null;
            if (i + 1 < rawArgs.length) {
                String next = rawArgs[i + 1];
                // The next token is tested untrimmed, so " -x" gets eaten as a value. A null next
                // token is not eaten and is skipped later. A negative number like "-5" is never
                // eaten as a value, so "-n -5" leaves n as an on flag.
                if (next != null && !next.startsWith("-")) {
                    // The pre-increment uses up the value token so the loop does not read it
                    // again. The value is stored untrimmed.
                    value = rawArgs[++i];
                }
            }
            if (value == null) {
                // A bare flag only marks the key on and does not touch kv. An earlier "-k=foo"
                // value therefore stays readable through getString.
                markOn(key);
            } else {
                putKeyForm(key, value);
            }
        }
    }

    /**
     * For example, "--Number_Of Cameras" becomes "numberofcameras". Null becomes "", so a null key
     * or alias matches only entries stored under the empty key.
     */
    private static String norm(String key) {
        if (key == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercasing the same on every platform, so it cannot depend on a
        // locale-specific mapping.
        String k = key.trim().toLowerCase(Locale.ROOT);
        // Strip leading dashes if someone sneaks them in (defensive)
        if (k.startsWith("--")) {
            k = k.substring(2);
        } else if (k.startsWith("-")) {
            k = k.substring(1);
        }
        // Remove common separators
        return k.replaceAll("[_\\-\\s]", "");
    }

    private void putKV(String key, String value) {
        kv.put(key, value);
        if (isBooleanLiteral(value)) {
            if (toBoolean(value)) {
                markOn(key);
            } else {
                markOff(key);
            }
        }
    }

    private void putKeyForm(String key, String value) {
        // for key=value and key VALUE forms. Support boolean literal as true/false flag
        kv.put(key, value);
        // A boolean literal also sets on or off, so for "-k=0" getFlag returns false and getInt
        // returns 0 from the same entry.
        if (isBooleanLiteral(value)) {
            if (toBoolean(value)) {
                markOn(key);
            } else {
                markOff(key);
            }
        }
    }

    private static boolean isBooleanLiteral(String s) {
        // Only "1" and "0" count among numbers. "2", "yes" and "on" are plain strings that never
        // affect a flag.
        return s != null && ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)
                             || "1".equals(s) || "0".equals(s));
    }

    private static boolean toBoolean(String s) {
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    private void markOn(String key) {
        on.add(key);
        off.remove(key);
    }

    private void markOff(String key) {
        off.add(key);
        on.remove(key);
    }

    /**
     * Resolve a boolean flag.
     * Precedence: later tokens override earlier ones.
     * If "-flag=false/true/0/1" was used, that is honored. If only a key=value with a non-boolean value is present,
     * default is returned (flag not set).
     */
    public boolean getFlag(String canonicalKey, boolean defaultValue, String... aliases) {
        // Keys are checked in order, canonical first and then each alias. The first key with any
        // state decides. "Last wins" holds only within a single key, never across aliases.
        for (String k : keys(canonicalKey, aliases)) {
            if (on.contains(k)) {
                return true;
            }
            if (off.contains(k)) {
                return false;
            }
            String kvVal = kv.get(k);
            // This path is reached only for a kv value that missed on and off. Since putKV and
            // putKeyForm already mark literals, it acts as a backup.
            if (kvVal != null && isBooleanLiteral(kvVal)) {
                return toBoolean(kvVal);
            }
        }
        return defaultValue;
    }

    /**
     * Return a string value if present, otherwise default.
     */
    public String getString(String canonicalKey, String defaultValue, String... aliases) {
        for (String k : keys(canonicalKey, aliases)) {
            // containsKey is used rather than get, so a stored empty value such as "-k=" returns
            // "" and not the default.
            if (kv.containsKey(k)) {
                return kv.get(k);
            }
        }
        return defaultValue;
    }

    /**
     * Parse an int. Returns default if key missing or invalid.
     */
    public int getInt(String canonicalKey, int defaultValue, String... aliases) {
        String val = getString(canonicalKey, null, aliases);
        if (val == null) {
            return defaultValue;
        }
        try {
            // Integer.parseInt rejects overflow with NumberFormatException, so "-n=9999999999"
            // falls back to the default here but parses in getLong.
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Parse a long. Returns default if key missing or invalid.
     */
    public long getLong(String canonicalKey, long defaultValue, String... aliases) {
        String val = getString(canonicalKey, null, aliases);
        if (val == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(val.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * Parse a double. Returns default if key missing or invalid.
     */
    public double getDouble(String canonicalKey, double defaultValue, String... aliases) {
        String val = getString(canonicalKey, null, aliases);
        if (val == null) {
            return defaultValue;
        }
        try {
            // Double.parseDouble accepts forms such as "NaN", "Infinity" and "1e3", and they are
            // returned as parsed, not replaced by the default.
            return Double.parseDouble(val.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * True if the flag or value was present, even if effectively false.
     */
    public boolean hasKey(String canonicalKey, String... aliases) {
        for (String k : keys(canonicalKey, aliases)) {
            // A key marked off still counts as present, which is how "--no-c" makes hasKey report
            // true.
            if (on.contains(k) || off.contains(k) || kv.containsKey(k)) {
                return true;
            }
        }
        return false;
    }

    private static List<String> keys(String canonical, String... aliases) {
        // A null varargs array, as with getFlag(k, d, (String[]) null), is treated as having no
        // aliases.
        var list = new ArrayList<String>(1 + (aliases == null ? 0 : aliases.length));
        list.add(norm(canonical));
        if (aliases != null) {
            for (String a : aliases) {
                list.add(norm(a));
            }
        }
        return list;
    }

    /**
     * Returns a copy of the raw arguments.
     */
    public String[] getRawArgs() {
        return rawArgs.clone();
    }

    /**
     * Positional arguments (tokens not starting with '-') and any tokens after '--'.
     */
    public java.util.List<String> getPositional() {
        // The returned view is read-only but live, over a list that only the constructor fills.
        return java.util.Collections.unmodifiableList(positional);
    }

    @Override
    public String toString() {
        // Raw args and positional tokens are left out of this text.
        return "ArgParser{" +
               "on=" + on +
               ", off=" + off +
               ", kv=" + kv +
               '}';
    }
}
