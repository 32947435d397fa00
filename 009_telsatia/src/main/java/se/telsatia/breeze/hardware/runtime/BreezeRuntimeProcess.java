/*
 * Starts an external runtime executable as a child process, confirms it is up, and finds or stops
 * a runtime that is already running. The starting constructor checks the executable path and asks
 * the OS subclass (Windows, Linux or MacOSX) for a ProcessBuilder through generateProcessBuilder.
 * It then launches the process, either in a log window or with stderr sent to a temp file, and
 * polls until the pid file names a new live process and the TCP port accepts connections. The pid
 * file is state shared with the static helpers: getRuntimeProcessHandle reads it, and forceKillAny
 * and isAnyBreezeRuntimeRunning act on what that lookup returns.
 */
package se.telsatia.breeze.hardware.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.IniManager;

public abstract class BreezeRuntimeProcess {

  /**
   * Passed as the /ping: argument when the running product uses ping, so such a product gets
   * "/ping:1".
   */
  public static final int PingInterval = 1;
  /**
   * Holds the given path in the attaching constructor; the starting constructor sets it to the
   * checked path only after a confirmed start.
   */
  protected final File breezeRuntimePath;
  /**
   * The Process this instance launched; it stays null for the attaching constructor and is cleared
   * again by kill.
   */
  private Process ownedRunningProcess;
  /**
   * Set only when the runtime is started with showWindow and not as a Windows service.
   */
  private BreezeRuntimeProcessWindow processWindow;

  /**
   * Static and shared by every instance: the starting constructor replaces it, the runtime's
   * stderr goes to it when no window is shown, and readErrorFromFile reads the latest one.
   */
  private static File exitCodeFile;

  static {
    try {
      // Gives readErrorFromFile a file before any start; if creation fails the field stays null
      // and only the error is logged.
      exitCodeFile = Files.createTempFile(null, null).toFile();
    } catch (IOException e) {
      Logg.error("Fail to create exit code file", e);
    }
  }

  /**
   * Get already running breeze runtime
   *
   * @param breezeRuntimePath runtime executable file
   */
  public BreezeRuntimeProcess(File breezeRuntimePath) {
    // Starts and checks nothing, so kill on such an instance returns at once because no owned
    // process exists.
    this.breezeRuntimePath = breezeRuntimePath;
  }

  /**
   * Create a new runtime process
   *
   * @param breezeRuntimePath runtime executable file
   * @param port              port that should be connected to
   * @param workDir           work folder
   * @param errorFile         location for runtime error file
   * @param cycleTimer        cycle time-out before the runtime should die
   * @param multiThread       multi threaded runtime
   * @param version           version of IronPython to be used
   * @param showWindow        Show window with log when starting
   * @param progress          reference to the progress bar
   */
  @SneakyThrows
  public BreezeRuntimeProcess(File breezeRuntimePath, int port, File workDir, String errorFile,
      Integer cycleTimer, Boolean multiThread, String version, boolean showWindow,
      BreezeProgress progress) {
    // Throws when no usable executable is found, so nothing below runs.
    File runtimeFile = checkBreezeRuntimePath(breezeRuntimePath);

    // Each start gets a fresh temp file for the runtime's stderr, deleted when the JVM exits.
    exitCodeFile = Files.createTempFile(null, null).toFile();
    exitCodeFile.deleteOnExit();

    Logg.info("Attempting to start local BreezeRuntime process '{}'...", breezeRuntimePath);
    ProcessBuilder processBuilder = generateProcessBuilder(breezeRuntimePath, port, workDir,
        errorFile, cycleTimer, multiThread, version);
    String host = BreezeProperties.getInstance().getBreezeRuntimeConnectHost();

    // Removing the old pid file means the wait below only succeeds on a pid the newly started
    // runtime writes.
    FileUtils.deleteQuietly(getPidFile().toFile());

    // Normally 0 because the pid file was just deleted; if no live matching process is found the
    // lookup is empty and 0 is used too.
    Long pid = getRuntimeProcessHandle()
        .map(ProcessHandle::pid)
        .orElse(0L);
    // The service check runs "SC QUERY" and is attempted only on Windows.
    boolean existsAsService = SystemUtils.IS_OS_WINDOWS && Windows.existsAsService();
    progress.setInfoText(existsAsService ? "Starting Breeze Runtime Service" : "Starting Breeze Runtime");

    // The working directory is the folder of the checked executable, not of the path that was
    // passed in.
    processBuilder.directory(runtimeFile.getParentFile());
    // The runtime writes its pid file under HOME: the home this program reads it from.
    processBuilder.environment().put("HOME", IniManager.getUserHome());

    if (existsAsService) {
      Logg.info("Starting BreezeRuntime as a Windows Service");
    }

    // The window shows stdout and stderr merged; a service start never gets a window.
    if (showWindow && !existsAsService) {
      processBuilder.redirectErrorStream(true);
      processWindow = new BreezeRuntimeProcessWindow("Breeze Runtime", processBuilder);
      ownedRunningProcess = processWindow.getProcess();
    } else {
      // inheritIO must come first, because it would also reset stderr; redirectError then sends
      // only stderr to the temp file while stdin and stdout stay inherited.
      processBuilder.inheritIO();
      processBuilder.redirectError(exitCodeFile);
      ownedRunningProcess = processBuilder.start();
    }
    try {
      // Wait for start
      if (!ThreadUtil.awaitAndReturn(() -> !getRuntimeProcessHandle()
              .map(ProcessHandle::pid)
              .orElse(pid)
              .equals(pid),
          new Time.MilliSeconds(100L), new Time.Seconds(BreezeProperties.getInstance().getStartTimeoutSeconds()))) {
        throw new ThreadUtil.TimeoutException("Runtime failed to start");
      }
      // A live pid is not enough: the runtime must also accept a TCP connection on host and port
      // within 5 seconds.
      ThreadUtil.awaitOrThrow(() -> isSocketAlive(host, port), new Time.Seconds(5.0), "Failed to connect to socket");
      Logg.debug("BreezeRuntime started with pid: " + getRuntimeProcessHandle().map(ProcessHandle::pid).orElse(-1L));
    } catch (ThreadUtil.TimeoutException e) {
      // The temp file holds the runtime's stderr only when it was started without a window; its
      // text and the OS properties go into the log and the exception.
      String error = readErrorFromFile();

      String report = "Failed to confirm Breeze Runtime start";
      if (!StringUtils.isEmpty(error)) {
        report += "\nError file data: " + error;
      }
      report += "\nos.name: " + System.getProperty("os.name");
      report += "\nos.version: " + System.getProperty("os.version");
      report += "\nos.arch: " + System.getProperty("os.arch");
      Logg.warn(report);
      ToastHandler.getInstance().showToast(BreezeFrame.getInstance(), "Failed to start Runtime",
          Toast.IconType.Error, new Time.Seconds(30.0));
      // Stops the process this instance launched before rethrowing; in the Windows service case
      // that is the Elevate command, not the service.
      kill();
      throw new RuntimeException(report);
    }
    // Reached only after both waits pass, since every failure above throws.
    this.breezeRuntimePath = runtimeFile;
  }

  /**
   * Returns the file's lines joined by newlines; a read failure becomes a message string, so the
   * failure report is still built.
   */
  private String readErrorFromFile() {
    try {
      List<String> lines;
      lines = Files.readAllLines(exitCodeFile.toPath());
      return String.join("\n", lines);
    } catch (IOException e) {
      return "Cannot read error file: " + e.getMessage();
    }
  }

  /**
   * Connects with a 200 ms timeout and closes at once. Any IOException, including timeout, refused
   * connection or an unresolved host, gives false.
   */
  public static boolean isSocketAlive(String host, int port) {
    boolean isAlive = false;
    InetSocketAddress socketAddress = new InetSocketAddress(host, port);
    try (Socket socket = new Socket()) {
      socket.connect(socketAddress, 200);
      isAlive = true;
    } catch (IOException e) {
      // Either timeout or unreachable or failed DNS lookup.
    }
    return isAlive;
  }

  /**
   * Create a new process builder for the current os
   *
   * @param breezeRuntimePath runtime executable file
   * @param port              port that should be connected to
   * @param workDir           work folder
   * @param errorFile         location for runtime error file
   * @param cycleTimer        cycle time-out before the runtime should die
   * @param multiThread       multi threaded runtime
   * @param version           version of IronPython to be used
   * @return a new ProcessBuilder with arguments filled in
   */
  protected abstract ProcessBuilder generateProcessBuilder(File breezeRuntimePath, int port,
      File workDir, String errorFile, Integer cycleTimer, Boolean multiThread, String version);

  /**
   * Builds the flags in a fixed order and skips null values and a cycleTimer of zero or less.
   * Example: a product without ping, workDir /tmp/w, no errorFile, cycleTimer 0, multiThread true
   * and no version give "/product:<product>", "/w:/tmp/w", "/f:true".
   */
  protected List<String> getRuntimeArguments(File workDir, String errorFile, Integer cycleTimer,
      Boolean multiThread, String version) {

    List<String> arguments = new ArrayList<>();

    UpdateHelper.Product product = BreezeFrame.getRunningProduct();
    arguments.add("/product:" + product);
    if (product.usePing()) {
      arguments.add("/ping:" + PingInterval);
    }
    if (workDir != null) {
      arguments.add("/w:" + workDir.getAbsolutePath());
    }
    if (errorFile != null) {
      arguments.add("/e:" + errorFile);
    }
    if (cycleTimer != null && cycleTimer > 0) {
      arguments.add("/t:" + cycleTimer);
    }
    if (multiThread != null) {
      arguments.add("/f:" + multiThread);
    }
    if (version != null) {
      arguments.add("/s:" + version);
    }
    return arguments;
  }

  /**
   * Appends to the caller's list so the executable path the caller added stays first.
   */
  protected void addArguments(File workDir, String errorFile, Integer cycleTimer,
      Boolean multiThread, String version, List<String> args) {
    args.addAll(getRuntimeArguments(workDir, errorFile, cycleTimer, multiThread, version));
  }

  /**
   * Returns the given path if it exists. Otherwise, if the default path exists, it is saved to the
   * properties and an information exception asks the user to retry; if not, a RuntimeException
   * names the given path. Both throws stop the start.
   */
  private File checkBreezeRuntimePath(File breezeRuntimePath) {
    if (breezeRuntimePath.exists()) {
      return breezeRuntimePath;
    }

    File defaultPath = getDefaultBreezeRuntimePath();
    if (defaultPath.exists()) {
      // Reset exe file
      BreezeProperties.getInstance().setBreezeRuntimeExeFile(defaultPath);
      throw new ErrorHandler.InformationMessageException(
          "Breeze Runtime path has been reset:\n" + defaultPath.getAbsolutePath()
              + "\n\nPlease try to connect again");
    }
    throw new RuntimeException(
        "Unable to start Breeze Runtime.\n\nNo " + defaultPath.getName() + " found at:\n"
            + breezeRuntimePath + "\n\nPlease reinstall Breeze and try again.");
  }

  /**
   * Asks the process to end, waits up to 1 second, then forces it if it is still alive. An
   * interrupt or timeout only logs; an ExecutionException is rethrown before the field and window
   * are cleared. A second call returns at once.
   */
  public void kill() {
    if (ownedRunningProcess == null) {
      return;
    }

    ownedRunningProcess.destroy();
    try {
      ownedRunningProcess.onExit().get(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logg.warn("Process.destroy wait interrupted. Will now attempt to destroyForcibly.");
    } catch (TimeoutException e) {
      Logg.error("Process.destroy wait timed out. Will now attempt to destroyForcibly.");
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }
    if (ownedRunningProcess.isAlive()) {
      ownedRunningProcess.destroyForcibly();
    }
    ownedRunningProcess = null;

    if (processWindow != null) {
      processWindow.setVisible(false);
      processWindow = null;
    }
  }

  /**
   * Closes any running runtime process.
   *
   * @return true if a runtime was running
   */
  public static boolean closeAnyRuntimeProcess() {
    // Looks at the process named in the pid file, not just one this instance owns, and reports
    // whether one was found before killing it.
    if (isAnyBreezeRuntimeRunning()) {
      BreezeRuntimeProcess.forceKillAny();
      return true;
    }
    return false;
  }

  /**
   * Uses the same destroy, wait and force steps as kill, but on the process found through the pid
   * file, whoever started it.
   */
  public static void forceKillAny() {
    Optional<ProcessHandle> optionalProcessHandle = BreezeRuntimeProcess.getRuntimeProcessHandle();
    if (optionalProcessHandle.isEmpty()) {
      Logg.warn("No pid file found");
      return;
    }
    ProcessHandle ph0 = optionalProcessHandle.get();
    ph0.destroy();
    try {
      ph0.onExit().get(1, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logg.warn("ProcessHandle.destroy wait interrupted. Will now attempt to destroyForcibly.");
    } catch (TimeoutException e) {
      Logg.error("ProcessHandle.destroy wait timed out. Will now attempt to destroyForcibly.");
    } catch (ExecutionException e) {
      throw new RuntimeException(e);
    }

    if (ph0.isAlive()) {
      ph0.destroyForcibly();
    }
  }

  @SneakyThrows
  public static Optional<ProcessHandle> getRuntimeProcessHandle() {
    // A missing or empty pid file means no runtime is running.
    Path path = getPidFile();
    if (!Files.exists(path)) {
      return Optional.empty();
    }
    List<String> lines;
    lines = Files.readAllLines(path);
    if (lines.isEmpty()) {
      return Optional.empty();
    }
    // Only the first line is read as the pid.
    long pid = RtDataFormat.toNumberLong(lines.getFirst());
    Optional<ProcessHandle> optionalRt = Optional.empty();
    // Scans every visible process for that pid; if none matches, the pid is stale and the result
    // is empty.
    Optional<ProcessHandle> optionalProcessHandle = ProcessHandle
        .allProcesses()
        .filter(processHandle -> processHandle.pid() == pid).findFirst();
    if (optionalProcessHandle.isEmpty()) {
      return optionalRt;
    }
    //Separate on OS
    if (StringUtils.containsIgnoreCase(optionalProcessHandle.get().info().command().orElse(""), "Breeze")) {
      return optionalProcessHandle;
    } else if (SystemUtils.IS_OS_WINDOWS && handleBreezeRuntimeProcessOnWindows(pid)) {
      return optionalProcessHandle;
    }
    return Optional.empty();
  }

  public static boolean isAnyBreezeRuntimeRunning() {
    return getRuntimeProcessHandle().isPresent();
  }

  /**
   * Windows-specific method to try and figure out if there is a BreezeRuntime running using either PowerShell or, as a last resort, tasklist.
   *
   * @param pid The pid to find
   * @return Whether a BreezeRuntime was found with the specified pid.
   */
  private static boolean handleBreezeRuntimeProcessOnWindows(long pid) {
    // PowerShell prints only the process name for the pid.
    ProcessBuilder probe = new ProcessBuilder("powershell.exe", "-Command", String.format("Get-Process -Id %d|select -ExpandProperty ProcessName", pid));
    try {
      // Try to find the running process to make sure the pid exists
      Process process = probe.start();
      StringBuilder output = new StringBuilder();
      try (InputStreamReader isr = new InputStreamReader(process.getInputStream());
           BufferedReader stdout = new BufferedReader(isr)
      ) {
        String line;
        while ((line = stdout.readLine()) != null) {
          output.append(line);
        }
      }
      // If PowerShell runs but the name lacks "Breeze", tasklist is not tried; only an IOException
      // from PowerShell leads to the fallback.
      if (StringUtils.containsIgnoreCase(output.toString(), "Breeze")) {
        return true;
      }
    } catch (IOException e) {
      // Powershell is not installed, use tasklist instead
      ProcessBuilder tasklistProcessBuilder = new ProcessBuilder("tasklist.exe");
      try {
        // Word boundaries keep pid 12 from matching "123" in the tasklist output.
        Pattern pidPattern = Pattern.compile("\\b" + pid + "\\b");
        Process process = tasklistProcessBuilder.start();
        Logg.info("Using tasklist as a fallback.");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          String line;
          while ((line = reader.readLine()) != null) {
            // A line matches only if it contains the pid and its first whitespace-separated
            // column, the image name, contains "Breeze".
            if (pidPattern.matcher(line).find() && StringUtils.containsIgnoreCase(Optional.ofNullable(line.split("\\s+")[0]).orElse("Unknown"), "Breeze")) {
              return true;
            }
          }
        }
      } catch (IOException ioException) {
        // tasklist is also missing
        Logg.warn("Neither PowerShell nor tasklist are available.");
      }
    }
    // Reached whenever no probe confirmed a runtime, so the stale pid file is removed.
    if (!getPidFile().toFile().delete()) {
      Logg.warn("Failed to clear Breeze Runtime pid file");
    }
    return false;
  }

  /**
   * The single pid file location used for reading, deleting and polling throughout the class.
   */
  private static Path getPidFile() {
    return Paths.get(IniManager.getTelsatiaPath(), "Breeze", "runtime.pid");
  }

  /**
   * Get default breeze runtime path depending on OS, starts looking in the start path
   *
   * @return default breeze runtime path depending on OS
   */
  public static File getDefaultBreezeRuntimePath() {
    // On Windows, Runtime/BreezeRuntime.exe next to the start folder is preferred; otherwise a
    // fixed path under the programfiles environment folder is returned without an existence check.
    // Other systems get Runtime/BreezeRuntime without a check.
    File runtimeFolder = new File(getStartFolder(), "Runtime");
    if (SystemUtils.IS_OS_WINDOWS) {
      File binaryExecutable = new File(runtimeFolder, "BreezeRuntime.exe");
      if (binaryExecutable.exists()) {
        return binaryExecutable;
      }
      return new File(
          new File(System.getenv("programfiles"), "Telsatia/Breeze/Runtime"),
          "BreezeRuntime.exe");
    } else {
      return new File(runtimeFolder, "BreezeRuntime");
    }
  }

  /**
   * The folder that contains the jar or classes directory this class was loaded from; if the
   * location cannot become a URI, the working directory is used.
   */
  private static File getStartFolder() {
    try {
      return new File(BreezeRuntimeProcess.class.getProtectionDomain().getCodeSource().getLocation()
              .toURI())
          .getParentFile();
    } catch (URISyntaxException e) {
      return new File(System.getProperty("user.dir"));
    }
  }

  /**
   * Starts either the installed Windows service or the executable directly, and is the only
   * subclass with the attaching constructor.
   */
  public static class Windows extends BreezeRuntimeProcess {

    /**
     * Used both for querying and for starting the service.
     */
    private static final String ServiceName = "BreezeRuntimeService";

    @SuppressWarnings("SameParameterValue")
    public Windows(File breezeRuntimePath) {
      super(breezeRuntimePath);
    }

    @SuppressWarnings("SameParameterValue")
    public Windows(File breezeRuntimePath, int port, File workDir, String errorFile,
        Integer cycleTime, Boolean useSameRuntime, String ironPythonVersion, boolean showWindow,
        BreezeProgress progress) {
      super(breezeRuntimePath, port, workDir, errorFile, cycleTime, useSameRuntime,
          ironPythonVersion, showWindow, progress);
    }

    @Override
    protected ProcessBuilder generateProcessBuilder(File breezeRuntimePath, int port, File workDir,
        String errorFile, Integer cycleTime, Boolean useSameRuntime, String ironPythonVersion) {
      List<String> args;
      // In the service case the runtime arguments and port are ignored, and Elevate.exe two levels
      // above the executable runs "SC START". Example: C:\X\Runtime\BreezeRuntime.exe uses
      // C:\X\Elevate.exe.
      if (existsAsService()) {
        File elevate = new File(breezeRuntimePath.getParentFile().getParentFile(),
            "Elevate.exe");
        String breezeRuntimePathAbsolute = elevate.getAbsolutePath();
        args = Arrays.asList(breezeRuntimePathAbsolute, "SC", "START", ServiceName);
        return new ProcessBuilder(args);
      }
      // Without a service, the command is the executable path followed by the runtime arguments.
      args = new ArrayList<>();
      List<String> arguments = getRuntimeArguments(workDir, errorFile, cycleTime, useSameRuntime,
          ironPythonVersion);
      args.add(breezeRuntimePath.getAbsolutePath());
      args.addAll(arguments);
      return new ProcessBuilder(args);
    }

    /**
     * The service counts as existing when "SC QUERY" prints any STATE line.
     */
    private static boolean existsAsService() {
      return getServiceState() != null;
    }

    private static String getServiceState() {
      // Returns the first character after ": " on the first line containing " STATE". Example:
      // "STATE : 4  RUNNING" gives "4". No such line, or an IOException, gives null.
      ProcessBuilder processBuilder = new ProcessBuilder(Arrays.asList("SC", "QUERY", ServiceName));
      try {
        Process process = processBuilder.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          String line;
          while ((line = reader.readLine()) != null) {
            if (line.contains(" STATE")) {
              String v = line.split(": ")[1];
              return v.substring(0, 1);
            }
          }
        }
      } catch (IOException e) {
        Logg.error("Failed to collect information if runtime service exists", e);
      }
      return null;
    }
  }

  /**
   * Adds the runtime's native library folder to LD_LIBRARY_PATH before launching.
   */
  public static class Linux extends BreezeRuntimeProcess {

    @SuppressWarnings("SameParameterValue")
    public Linux(File breezeRuntimePath, int port, File workDir, String errorFile, Integer cycleTime,
        Boolean useSameRuntime, String ironPythonVersion, boolean showWindow,
        BreezeProgress progress) {
      super(breezeRuntimePath, port, workDir, errorFile, cycleTime, useSameRuntime, ironPythonVersion,
          showWindow, progress);
    }

    @Override
    protected ProcessBuilder generateProcessBuilder(File breezeRuntimePath, int port, File workDir,
        String errorFile, Integer cycleTime, Boolean useSameRuntime, String ironPythonVersion) {
      List<String> args = new ArrayList<>();
      args.add(breezeRuntimePath.getAbsolutePath());
      addArguments(workDir, errorFile, cycleTime, useSameRuntime, ironPythonVersion, args);
      ProcessBuilder pb = new ProcessBuilder(args);
      pb.directory(breezeRuntimePath.getParentFile());

      // Tries the x64 subfolder first, then arm64; if neither exists, the environment is left
      // unchanged.
      String arch = "x64";
      File pathToLibs = new File(breezeRuntimePath.getParentFile().getAbsolutePath(), arch);
      if (!pathToLibs.exists()) {
        arch = "arm64";
        pathToLibs = new File(breezeRuntimePath.getParentFile().getAbsolutePath(), arch);
      }
      String libFolder = pathToLibs.getAbsolutePath();
      String el = pb.environment().get("LD_LIBRARY_PATH");
      StringBuilder sb = new StringBuilder();
      // An existing value is kept and the folder is appended after a colon, unless it is already
      // present. Example: "/usr/lib" plus /opt/rt/x64 gives "/usr/lib:/opt/rt/x64".
      if (!StringUtils.isEmpty(el)) {
        if (el.contains(libFolder)) {
          return pb;
        }

        sb.append(el).append(":");
      }

      if (pathToLibs.exists()) {
        pb.environment().put("LD_LIBRARY_PATH", sb.append(libFolder).toString());
      }

      return pb;
    }
  }

  /**
   * Launches the executable with the runtime arguments only, with no extra environment or
   * directory setup.
   */
  public static class MacOSX extends BreezeRuntimeProcess {

    @SuppressWarnings("SameParameterValue")
    public MacOSX(File breezeRuntimePath, int port, File workDir, String errorFile, Integer cycleTime,
        Boolean useSameRuntime, String ironPythonVersion, boolean showWindow,
        BreezeProgress progress) {
      super(breezeRuntimePath, port, workDir, errorFile, cycleTime, useSameRuntime, ironPythonVersion,
          showWindow, progress);
    }

    @Override
    protected ProcessBuilder generateProcessBuilder(File breezeRuntimePath, int port, File workDir,
        String errorFile, Integer cycleTime, Boolean useSameRuntime, String ironPythonVersion) {
      List<String> args = new ArrayList<>();
      args.add(breezeRuntimePath.getAbsolutePath());
      addArguments(workDir, errorFile, cycleTime, useSameRuntime, ironPythonVersion, args);
      return new ProcessBuilder(args);
    }
  }

  /**
   * Manual entry point: starts a runtime through DefaultBreezeRuntime only when none is running,
   * then calls closeServer.
   */
  public static void main(String[] args) {
    DefaultBreezeRuntime runtime = new DefaultBreezeRuntime();
    if (!runtime.isAnyBreezeRuntimeRunning()) {
      runtime.startBreezeRuntime(BreezeRuntimeHelper.getBreezeRuntimePathForTest(false), 2000,
          true, BreezeProgressImpl.createEmpty());
    }
    runtime.closeServer();
  }
}
