/*
 * Builds a library report for either a JAR or directory or a running Java process. The chosen
 * analyzer produces an SbomDocument, its components go to a WeavingMatcher, and the match results
 * become either a configuration file or a table on stdout. The same matcher instance is handed to
 * the formatter along with its results. Progress and errors go to stderr, so stdout carries only
 * the table or the confirmation line, and the returned value becomes the exit code: 0 on success,
 * 1 on any error.
 */
package valvadex.javahelper.cli;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import valvadex.javahelper.core.JarAnalyzer;
import valvadex.javahelper.core.ProcessAnalyzer;
import valvadex.javahelper.core.WeavingMatcher;
import valvadex.javahelper.format.ConfGenerator;
import valvadex.javahelper.format.MatchTableFormatter;
import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.MatchResult;
import valvadex.javahelper.model.SbomDocument;

@Command(
    name = "generate",
    description = "Analyze application libraries and generate valvadex.conf",
    mixinStandardHelpOptions = true
)
public class ConfGenerateCommand implements Callable<Integer> {

    /**
     * Optional so that --pid can be used instead; call() requires at least one of the two.
     */
    @Parameters(index = "0", description = "Application JAR file or directory path", arity = "0..1")
    private File targetPath;

    @Option(names = "--pid", description = "Analyze running Java process by PID")
    private String pid;

    @Option(names = {"-o", "--output"}, description = "Output file path (default: stdout)")
    private File output;

    @Option(names = {"-v", "--verbose"}, description = "Enable verbose output")
    private boolean verbose;

    /**
     * Hidden flag passed straight to ConfGenerator. It has no effect when the table is printed
     * instead of a file.
     */
    @Option(names = "--extra", hidden = true, description = "Include additional configuration", defaultValue = "false")
    private boolean includeExtra;

    @Override
    public Integer call() {
        try {
            // Validate arguments
            if (targetPath == null && pid == null) {
                System.err.println("Error: Specify a JAR/directory path or --pid <PID>");
                return 1;
            }

            List<Component> components;
            String targetName;

            // When both a PID and a path are given, the PID wins and the path is neither checked
            // nor read.
            if (pid != null) {
                // Process analysis
                if (verbose) {
                    System.err.println("Analyzing process PID: " + pid);
                }

                ProcessAnalyzer processAnalyzer = new ProcessAnalyzer();
                SbomDocument doc = processAnalyzer.analyzeProcess(pid, verbose);
                components = doc.getComponents();
                // Becomes the label in the output, for example PID:4321. A path gives only its
                // last name element, such as app.jar.
                targetName = "PID:" + pid;

            } else {
                // JAR/directory analysis
                if (!targetPath.exists()) {
                    System.err.println("Error: Path not found: " + targetPath.getAbsolutePath());
                    return 1;
                }

                if (verbose) {
                    System.err.println("Analyzing: " + targetPath.getAbsolutePath());
                }

                JarAnalyzer jarAnalyzer = new JarAnalyzer();
                SbomDocument doc = jarAnalyzer.analyze(targetPath, true, verbose);
                components = doc.getComponents();
                targetName = targetPath.getName();
            }

            if (verbose) {
                System.err.println("Detected " + components.size() + " libraries");
            }

            // Match libraries
            WeavingMatcher matcher = new WeavingMatcher();
            List<MatchResult> results = matcher.match(components);

            // Generate output
            if (output != null) {
                // Write to file
                ConfGenerator generator = new ConfGenerator();
                String conf = generator.generate(results, matcher, targetName, includeExtra);
                // FileWriter replaces any existing file and uses the platform default charset.
                // Try-with-resources closes it even if write fails, and that failure reaches the
                // outer catch.
                try (FileWriter writer = new FileWriter(output)) {
                    writer.write(conf);
                }
                System.out.println("Configuration written to: " + output.getAbsolutePath());
            } else {
                // Print table to stdout
                MatchTableFormatter formatter = new MatchTableFormatter();
                String table = formatter.format(results, matcher, targetName, true);
                System.out.println(table);
            }

            return 0;

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            return 1;
        }
    }
}
