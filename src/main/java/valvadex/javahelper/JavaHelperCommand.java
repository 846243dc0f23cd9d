/*
 * Declares the root javahelper command. It registers conf, scan, proc and diag as Picocli
 * subcommands and adds the standard help and version options.
 */
package valvadex.javahelper;

import picocli.CommandLine.Command;

import valvadex.javahelper.cli.ConfCommand;
import valvadex.javahelper.cli.DiagCommand;
import valvadex.javahelper.cli.ProcCommand;
import valvadex.javahelper.cli.ScanCommand;

@Command(
    name = "javahelper",
    description = "A comprehensive Java development helper tool",
    version = "1.0.0",
    mixinStandardHelpOptions = true,
    subcommands = {
        ConfCommand.class,
        ScanCommand.class,
        ProcCommand.class,
        DiagCommand.class
    }
)
public class JavaHelperCommand implements Runnable {

    @Override
    public void run() {
        // Runs only when no subcommand is given. It prints a short banner, points the user to
        // per-command help and lists just the conf command.
        System.out.println("Java Helper v1.0.0");
        System.out.println("Commands:");
        System.out.println();
        System.out.println("  Use 'javahelper <command> --help' for detailed usage information.");
        System.out.println("  conf     Analyze libraries and generate agent configuration");
    }
}
