package valvadex.javahelper;

import picocli.CommandLine;

/**
 * Java Helper - A comprehensive Java development helper tool.
 *
 * Entry point that runs the Picocli command line and exits with its exit code.
 *
 * Available commands:
 * - conf: Analyze libraries and generate agent configuration
 */
public class JavaHelperApplication {

    /**
     * System.exit passes the Picocli exit code on, so scripts see 0 on success and 1 on errors.
     */
    public static void main(String[] args) {
        int exitCode = new CommandLine(new JavaHelperCommand()).execute(args);
        System.exit(exitCode);
    }
}
