/*
 * Loads an INI-style file into a map of sections, each holding key/value pairs, and answers
 * lookups from it; the camera and driver helpers read the "Settings" and "Drivers" sections. One
 * shared instance is built either from a given file or, on the first getInstance, from
 * Runtime/Settings.ini two directories above the code location. clearInstance drops it so the next
 * getInstance loads the file again. A missing file gives an empty reader, not an error.
 */
package se.telsatia.map.register;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import se.telsatia.map.common.error.Logg;

public class IniFileReader
{   private static IniFileReader instance = null;
    /**
     * Maps section name to key to value; parse fills it once, from the constructor.
     */
    private final Map<String, Map<String, String>> sections = new HashMap<>();
    public static final String NO_CAMERAS = "No Camera";

    private IniFileReader(File f) throws IOException
    {
        parse(f);
    }

    public static synchronized void initialize(File f) throws IOException
    {   instance = new IniFileReader(f);
    }

    /**
     * If the code source is app/lib/x.jar, the two getParent calls reach app, giving
     * app/Runtime/Settings.ini.
     */
    private static synchronized void initialize() throws IOException, URISyntaxException
    {   File runtimeFile = Paths.get(IniFileReader.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().resolve("Runtime").resolve("Settings.ini").toFile();

        if(!runtimeFile.exists())
        {   Logg.debug("Settings.ini not found at: "+runtimeFile.getAbsolutePath());
        }
        instance = new IniFileReader(runtimeFile);
    }

    /**
     * On failure the empty reader is returned but not stored, so each later call tries to
     * initialize again.
     */
    public static IniFileReader getInstance()
    {   if(instance==null)
        {   try
            {   initialize();
            }
            catch (IOException | URISyntaxException e)
            {   try
                {   Logg.error("Cannot initialize IniFileReader:", e);
                    //Return empty reader with no file
                    return new IniFileReader(new File("") {
                        // Reporting the file as absent makes parse return at once, so sections
                        // stays empty.
                        @Override
                        public boolean exists() {
                            return false;
                        }
                    });
                }
                catch (IOException e1)
                {   throw new RuntimeException(e1);
                }
            }
        }
        return instance;
    }

    public static synchronized void clearInstance()
    {
        instance = null;
    }

    private void parse(File f) throws IOException
    {
        if (!f.exists())
        {
            return;
        }
        String current = null;
        // A repeated key overwrites the earlier value, while a repeated section header reuses the
        // existing map through putIfAbsent.
        for (String line : Files.readAllLines(f.toPath()))
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#"))
            {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]"))
            {
                current = line.substring(1, line.length() - 1);
                sections.putIfAbsent(current, new HashMap<>());
            }
            else if (line.contains("=") && current != null)
            {
                // The limit of 2 keeps later '=' signs in the value: "Path=a=b" gives key Path and
                // value a=b.
                String[] parts = line.split("=", 2);
                String key = parts[0].trim();
                // Removes one leading and one trailing double quote, so "\"x\"" becomes x.
                String value = parts.length > 1 ? parts[1].trim().replaceAll("^\"|\"$", "") : "";
                sections.get(current).put(key, value);
            }
        }
    }

    public boolean isEmpty()
    {
        return sections.isEmpty();
    }

    public Optional<String> get(String section, String key)
    {
        Map<String, String> sec = sections.get(section);
        return sec != null ? Optional.ofNullable(sec.get(key)) : Optional.empty();
    }

    public boolean isCameraInstalled(String cameraName)
    {
        // Only the exact value "1" counts; "true" or " 1" inside quotes do not.
        return get("Settings", cameraName).filter(val -> "1".equals(val)).isPresent();
    }

    public List<String> getInstalledCamerasWithoutBuiltin()
    {
        // Lists every key in Settings whatever its value, minus the built-in prefixes.
        return sections.getOrDefault("Settings", Collections.emptyMap()).keySet().stream()
                .filter(this::notBuiltin)
                .toList();
    }

    public boolean isNoExternalCamera()
    {
        return getInstalledCamerasWithoutBuiltin().isEmpty();
    }

    public boolean isHySpexInstalled()
    {
        return isCameraInstalled("HySpex SDK");
    }

    private boolean notBuiltin(String cameraName)
    {
        // Matches on prefix, so "Telsatia X" is also treated as built-in.
        return !cameraName.startsWith("Telsatia") &&
                !cameraName.startsWith("Rgb USB") &&
                !cameraName.startsWith(NO_CAMERAS);
    }

    public Optional<String> getDriverVersion(String driverName)
    {
        return get("Drivers", driverName);
    }

    public Map<String, String> getSection(String name)
    {
        // Returns the internal map when the section exists, otherwise an immutable empty map.
        return sections.getOrDefault(name, Collections.emptyMap());
    }
}
