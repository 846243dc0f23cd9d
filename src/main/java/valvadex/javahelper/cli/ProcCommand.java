package valvadex.javahelper.cli;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import valvadex.javahelper.core.ProcessAnalyzer;
import valvadex.javahelper.format.SpdxJsonFormatter;
import valvadex.javahelper.format.TableFormatter;
import valvadex.javahelper.model.SbomDocument;

@Command(
    name = "proc",
    description = "Analyze running Java processes for SBOM generation",
    mixinStandardHelpOptions = true,
    hidden = true
)
public class ProcCommand implements Callable<Integer> {

    @Parameters(index = "0", description = "Java process PID to analyze (use --list to see available processes)", arity = "0..1")
    private String pid;

    @Option(names = {"-l", "--list"}, description = "List all running Java processes")
    private boolean listProcesses;

    @Option(names = {"-n", "--name"}, description = "Find process by main class name pattern")
    private String namePattern;

    @Option(names = {"-o", "--output"}, description = "Output file path (default: stdout)")
    private File output;

    /**
     * Matched case-insensitively in formatOutput. An unknown value is rejected only after the
     * process has already been analyzed.
     */
    @Option(names = {"-f", "--format"}, description = "Output format: table, spdx-json (default: table)", defaultValue = "table")
    private String format;

    @Option(names = {"-v", "--verbose"}, description = "Enable verbose output")
    private boolean verbose;

    /**
     * Takes precedence over --format and --output: the JAR list always goes to stdout.
     */
    @Option(names = "--jars-only", description = "Only list JAR files used by the process")
    private boolean jarsOnly;

    @Override
    public Integer call() throws Exception {
        try {
            ProcessAnalyzer analyzer = new ProcessAnalyzer();

            // Handle list processes option
            if (listProcesses) {
                return listJavaProcesses(analyzer);
            }

            // Determine target PID
            if (pid == null && namePattern == null) {
                System.err.println("Error: Must specify either PID, --name pattern, or --list option");
                return 1;
            }

            String targetPid = pid;
            if (namePattern != null) {
                // The name pattern overrides a positional PID when both are given.
                targetPid = findProcessByName(analyzer, namePattern);
                if (targetPid == null) {
                    System.err.println("Error: No process found matching pattern: " + namePattern);
                    return 1;
                }
            }

            if (verbose) {
                // Diagnostics go to stderr so that stdout holds only the SBOM when no output file
                // is set.
                System.err.println("Analyzing Java process: " + targetPid);
                System.err.println("Format: " + format);
                System.err.println("Output: " + (output != null ? output.getAbsolutePath() : "stdout"));
            }

            // Analyze process and generate SBOM
            SbomDocument sbomDocument = analyzer.analyzeProcess(targetPid, verbose);

            // Handle jars-only option
            if (jarsOnly) {
                return outputJarsOnly(sbomDocument);
            }

            // Format output
            String formattedOutput = formatOutput(sbomDocument, format);

            // Write output
            if (output != null) {
                // The confirmation is printed only in verbose mode, so a successful write is
                // otherwise silent.
                writeToFile(formattedOutput, output);
                if (verbose) {
                    System.err.println("SBOM written to: " + output.getAbsolutePath());
                }
            } else {
                System.out.println(formattedOutput);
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

    private int listJavaProcesses(ProcessAnalyzer analyzer) {
        List<ProcessAnalyzer.ProcessInfo> processes = analyzer.listJavaProcesses();

        if (processes.isEmpty()) {
            System.out.println("No Java processes found.");
            return 0;
        }

        System.out.printf("%-8s %-50s%n", "PID", "MAIN CLASS");
        System.out.println("------------------------------------------------------------------------");

        for (ProcessAnalyzer.ProcessInfo process : processes) {
            System.out.printf("%-8s %-50s%n",
                process.getPid(),
                truncate(process.getMainClass(), 50));
        }

        System.out.println();
        System.out.println("Use 'javahelper proc <PID>' to analyze a specific process");
        return 0;
    }

    /**
     * The first case-insensitive substring match in list order wins; null means none matched.
     */
    private String findProcessByName(ProcessAnalyzer analyzer, String pattern) {
        List<ProcessAnalyzer.ProcessInfo> processes = analyzer.listJavaProcesses();

        for (ProcessAnalyzer.ProcessInfo process : processes) {
            if (process.getMainClass().toLowerCase().contains(pattern.toLowerCase())) {
                if (verbose) {
                    System.err.println("Found matching process: " + process.getPid() + " - " + process.getMainClass());
                }
                return process.getPid();
            }
        }

        return null;
    }

    /**
     * Keeps only components carrying a jar_path property and casts each value to String. Each
     * distinct path is printed once in natural string order, and finding no matching components
     * still returns 0.
     */
    private int outputJarsOnly(SbomDocument document) {
        System.out.println("JAR files used by process:");
        System.out.println("=========================");

        document.getComponents().stream()
            .filter(component -> component.getProperties().containsKey("jar_path"))
            .map(component -> (String) component.getProperties().get("jar_path"))
            .distinct()
            .sorted()
            .forEach(System.out::println);

        return 0;
    }

    private String formatOutput(SbomDocument document, String format) {
        switch (format.toLowerCase()) {
            case "spdx-json":
                return new SpdxJsonFormatter().format(document);
            case "table":
                return new TableFormatter().format(document);
            default:
                throw new UnsupportedOperationException("Unsupported format: " + format);
        }
    }

    private void writeToFile(String content, File file) throws IOException {
        // FileWriter overwrites an existing file using the platform default charset. The writer is
        // closed even when write throws, and the IOException propagates to call().
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
    }

    /**
     * Same rule as in listJavaProcesses: null prints as empty, and longer text is cut to 47
     * characters plus three dots.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }
}
