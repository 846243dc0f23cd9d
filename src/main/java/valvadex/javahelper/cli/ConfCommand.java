/*
 * Groups the conf subcommands under one Picocli command. On its own it only prints usage text
 * naming generate.
 */
package valvadex.javahelper.cli;

import picocli.CommandLine.Command;

@Command(
    name = "conf",
    description = "Analyze application libraries and generate ValvaDex agent configuration",
    mixinStandardHelpOptions = true,
    subcommands = {
        ConfGenerateCommand.class
    }
)
public class ConfCommand implements Runnable {

    @Override
    public void run() {
        // Reached when conf is called without a subcommand. The text goes to stdout, and because
        // run returns nothing Picocli reports success.
        System.out.println("Usage: javahelper conf <command> [options] <target>");
        System.out.println();
        System.out.println("Commands:");
        System.out.println("  generate  Analyze libraries and generate valvadex.conf");
        System.out.println();
        System.out.println("Use 'javahelper conf <command> --help' for more info.");
    }
}
