package se.telsatia.breeze.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import lombok.SneakyThrows;
import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

/**
 * Helper for dealing with python operations tasks.
 */
public class PythonHelper
{

    /**
     * Lists the available python interpreter switches, as reported by "py --list" on Windows.
     */
    @SneakyThrows
    public static List<String> getInstalledPythonVersions()
    {
        // The first entry stands for the bundled interpreter and has no py switch;
        // executePythonScriptWithParams treats this exact text as "no alias".
        List<String> switches = new ArrayList<>();
        if (hasBreezeVenv())
            switches.add("Breeze python");

        if (SystemUtils.IS_OS_WINDOWS)
        {
            ProcessBuilder builder = new ProcessBuilder("py", "--list");
            builder.redirectErrorStream(true);

            Process process = null;
            try
            {
                process = builder.start();
            }
            catch (IOException e)
            {
                Logg.warn("Failed to initiate py command", e);
                // Only a missing launcher returns early; any other start failure leaves process
                // null and is caught by the check below.
                if (e.getMessage().startsWith("Cannot run program \"py\""))
                    return switches;
            }
            if (process == null)
                return switches;

            // The error stream is merged into this one, so launcher errors are parsed as listing
            // lines too and dropped unless they start with "-".
            try (
                    var inputReader = new InputStreamReader(process.getInputStream());
                    BufferedReader br = new BufferedReader(inputReader)
            )
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    String _switch = getSwitchFromListLine(line);
                    if (_switch != null)
                        switches.add(_switch);
                }
            }
        }
        else
        {
            // Outside Windows there is no launcher to list from, so the plain command name is the
            // only choice offered.
            switches.add("python");
        }

        return switches;
    }

    /**
     * Return the switch following the leading - on the line, up to the first whitespace.
     *
     * @param line a line of the interpreter listing
     * @return the switch, or null if the line does not start with -
     */
    public static String getSwitchFromListLine(String line)
    {
        // StringUtils.trim returns null for null input, and the startsWith helper is expected to
        // reject it, so a null line yields null.
        String trim = StringUtils.trim(line);
        if (StringHelper.startsWith(trim, "-"))
        {
            if (StringUtils.containsWhitespace(trim))
            {
                // Only tab and space count as separators here; another whitespace character would
                // make indexOfAny return -1 and substring throw.
                int whitespace = StringUtils.indexOfAny(trim, '\t', ' ');
                // Example: "-V:3.11 *   Python 3.11" gives "V:3.11".
                return trim.substring(1, whitespace);
            }
            else
                return trim.substring(1);
        }
        else
        {
            return null;
        }
    }

    /**
     * Execute python script at given path with given arguments.
     *
     * @param manager      where to write data to
     * @param pythonRoot   path to the python interpreter executable, used as is when given
     * @param scriptPath   path to the (Breeze's) python script
     * @param pythonAlias  the interpreter switch to pass to the py launcher
     * @param filesAndDirs file and directory arguments to pass
     */
    @SneakyThrows
    public static void executePythonScriptWithParams(BreezeProgressManager manager, String pythonRoot, String scriptPath, String pythonAlias, File... filesAndDirs)
    {
        manager.setConsoleVisible(true);

        List<String> command = new ArrayList<>();
        // "Breeze python" means the bundled interpreter, so it counts as no alias.
        boolean aliasProvided = StringUtils.isNotEmpty(pythonAlias) && !pythonAlias.equals("Breeze python");
        command.add(getPythonRunName(pythonRoot, aliasProvided));

        // An explicit interpreter path wins, and the switch is only meaningful to the py launcher,
        // so it is added only when no path is given.
        if (aliasProvided && StringUtils.isEmpty(pythonRoot) && SystemUtils.IS_OS_WINDOWS)
        {
            // Accepts the alias with or without a leading dash, so "-3.11" and "3.11" both become
            // "-3.11".
            command.add("-" + pythonAlias.replaceFirst("^-", ""));
            manager.addConsoleText("Using interpreter: " + pythonAlias);
        }

        command.add(scriptPath);

        for (File fileOrDir : filesAndDirs)
        {
            command.add(fileOrDir.getAbsolutePath());
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);

        manager.addConsoleText("Loading python environment..");
        Logg.debug("Executing python command: " + String.join(" ", command));

        Process process = builder.start();
        StringBuilder out = new StringBuilder();

        // Kills the process once the user aborts
        Thread thread = ThreadUtil.runAfterConditionIsMet(manager::isAborted, process::destroy, new Time.MilliSeconds(100));
        // Output must be drained before waiting, otherwise a full pipe buffer could block the
        // script forever.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                out.append(line);
                manager.addConsoleText(line);
            }
        }
        finally
        {
            // Stops the abort watcher once output ends, whether normally or by an exception.
            thread.interrupt();
            thread.join(1000);
        }

        // Output has already ended here, so only a short grace period is given for the exit code.
        boolean exitedSuccessfully = process.waitFor(5, TimeUnit.SECONDS);
        if (!exitedSuccessfully)
            throw new ErrorHandler.WarningMessageException("Process did not exit within timeout: " + out);
        else if (process.exitValue() != 0 && !manager.isAborted())
            throw new ErrorHandler.WarningMessageException("Script exited with non-zero: " + out);
    }

    private static String getPythonRunName(String pythonRoot, boolean aliasProvided)
    {
        if (StringUtils.isNotEmpty(pythonRoot))
            return pythonRoot;

        // The bundled venv is preferred unless a specific interpreter entry was chosen.
        if (SystemUtils.IS_OS_WINDOWS)
            return hasBreezeVenv() && !aliasProvided ? getBreezeVenvPath().getAbsolutePath() : "py";
        else
            return hasBreezeVenv() && !aliasProvided ? getBreezeVenvPath().getAbsolutePath() : "python";
    }

    private static File getBreezeVenvPath()
    {
        String pythonFileName = "python";
        String venvBinFolder = "bin";

        if (SystemUtils.IS_OS_WINDOWS)
        {
            pythonFileName += ".exe";
            venvBinFolder = "Scripts";
        }

        // Windows venvs put the interpreter in Scripts\python.exe, others in bin/python.
        return Paths.get(SettingsManager.getBreezeInstallFolder(), "python", venvBinFolder, pythonFileName).toFile();
    }

    private static boolean hasBreezeVenv()
    {
        return getBreezeVenvPath().exists();
    }

    static void main()
    {
        System.out.println(getInstalledPythonVersions());
        System.out.println(getBreezeVenvPath());
    }
}
