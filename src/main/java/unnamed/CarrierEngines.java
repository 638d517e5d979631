package unnamed;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The running proxy engines and their config directory, with the patterns and the fixed v1 slot
 * table that carrier bundles are checked against.
 */
public final class CarrierEngines {
    /** What a Hysteria auth value must match (it is written into YAML as it is). */
    public static final PatternMatcher authPattern = new PatternMatcher("[A-Za-z0-9._~-]{16,128}");
    /** The user info of the naive proxy URIs: user:password. */
    public static final PatternMatcher userInfoPattern = new PatternMatcher("[A-Za-z0-9._~-]{1,64}:[A-Za-z0-9._~-]{16,128}");
    /** The v1 server slots (sequence 81): outer host, inner server name, outer address. */
    public static final Map<Integer, ServerSlot> serverSlots = Map.of(
            1, new ServerSlot("edge1.example", "inner1.example", "192.0.2.1"),
            2, new ServerSlot("edge2.example", "inner2.example", "198.51.100.2"));

    public final File directory;
    public final List<Process> processes;

    public CarrierEngines(File directory, List<Process> processes) {
        this.directory = directory;
        this.processes = processes;
    }

    /** Ends every engine process and deletes the config directory. */
    public void stop() {
        for (Process process : processes) {
            process.destroy();
        }
        for (Process process : processes) {
            try {
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } catch (InterruptedException e) {
                process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        FileUtils.clearDirectory(directory);
    }
}
