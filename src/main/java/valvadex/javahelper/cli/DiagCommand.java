/*
 * Runs one diagnostic against a running Java process and prints the result. The target is chosen
 * by PID or by a case-insensitive search of main class names, then the first requested option in a
 * fixed order is dispatched to a helper that calls ProcessAnalyzer. Each helper prints a header to
 * stdout, treats a null result from the analyzer as failure and turns its own exceptions into exit
 * code 1. --list short-circuits everything else. The multi dump helper gathers three full thread
 * dumps with pauses between them and hands the array to ProcessAnalyzer for comparison.
 */
package valvadex.javahelper.cli;

import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import valvadex.javahelper.core.ProcessAnalyzer;

@Command(
    name = "diag",
    description = "Diagnostic utilities for Java process troubleshooting",
    mixinStandardHelpOptions = true
)
public class DiagCommand implements Callable<Integer> {

    /**
     * Kept as a String rather than a number and handed unchanged to every ProcessAnalyzer call.
     * --name replaces it when both are given.
     */
    @Parameters(index = "0", description = "Java process PID to diagnose (use --list to see available processes)", arity = "0..1")
    private String pid;

    @Option(names = {"-l", "--list"}, description = "List all running Java processes")
    private boolean listProcesses;

    @Option(names = {"-n", "--name"}, description = "Find process by main class name pattern")
    private String namePattern;

    @Option(names = {"-v", "--verbose"}, description = "Enable verbose output")
    private boolean verbose;

    // Thread related options
    @Option(names = {"--tl", "--thread-list"}, description = "Show thread list for the process")
    private boolean threadList;

    /**
     * A non-null value selects the single-thread stack mode and is passed as given to
     * executeJstack.
     */
    @Option(names = {"--ts", "--thread-stack"}, description = "Show thread stack for specific thread ID")
    private String threadId;

    @Option(names = {"--td", "--thread-dump"}, description = "Show complete thread dump for all threads")
    private boolean threadDump;

    /**
     * Holds the optional interval text, and null means the option was absent.
     * executeMultiThreadDump reads an empty value or the text true as a request for the 3-second
     * default.
     */
    @Option(names = {"--mtd", "--multi-thread-dump"}, description = "Generate 3 thread dumps with specified intervals (default: 3 seconds) and compare thread stacks. Format: --mtd[=interval_seconds]", arity = "0..1")
    private String multiThreadDump;

    // Heap related options
    @Option(names = {"--hh", "--heap-histo"}, description = "Show heap histogram")
    private boolean heapHisto;

    /**
     * Also acts as the switch for the heap dump mode: any non-null file name selects it.
     */
    @Option(names = {"--hd", "--heap-dump"}, description = "Generate heap dump to specified file")
    private String heapDumpFile;

    @Option(names = {"--lc", "--loaded-classes"}, description = "Show loaded classes with their resource paths")
    private boolean loadedClasses;

    // Environment related options
    @Option(names = {"--env", "--environment"}, description = "Show environment variables and system properties")
    private boolean showEnvironment;

    @Override
    public Integer call() throws Exception {
        try {
            // One analyzer instance serves both the process lookup and the chosen diagnostic.
            ProcessAnalyzer analyzer = new ProcessAnalyzer();

            // Handle list processes option
            if (listProcesses) {
                // Checked before the PID rules, so --list works without a PID and ignores every
                // other option.
                return listJavaProcesses(analyzer);
            }

            // Determine target PID
            if (pid == null && namePattern == null) {
                System.err.println("Error: Must specify either PID, --name pattern, or --list option");
                System.err.println("Usage: jarbom diag <PID> [diagnostic-options]");
                System.err.println("       jarbom diag --list");
                return 1;
            }

            String targetPid = pid;
            if (namePattern != null) {
                // A name pattern overrides a positional PID, and the first process whose main
                // class contains the pattern is used.
                targetPid = findProcessByName(analyzer, namePattern);
                if (targetPid == null) {
                    System.err.println("Error: No process found matching pattern: " + namePattern);
                    return 1;
                }
            }

            if (verbose) {
                System.err.println("Diagnosing Java process: " + targetPid);
            }

            // Execute appropriate diagnostic command
            if (threadList) {
                // Only one diagnostic runs per call. The checks below go in a fixed order and
                // return at the first set option, so --tl together with --hh prints the thread
                // list only.
                return executeThreadList(analyzer, targetPid);
            }

            if (threadId != null) {
                return executeThreadStack(analyzer, targetPid, threadId);
            }

            if (threadDump) {
                return executeThreadDump(analyzer, targetPid);
            }

            if (multiThreadDump != null) {
                return executeMultiThreadDump(analyzer, targetPid, multiThreadDump);
            }

            if (heapHisto) {
                return executeHeapHisto(analyzer, targetPid);
            }

            if (heapDumpFile != null) {
                return executeHeapDump(analyzer, targetPid, heapDumpFile);
            }

            if (loadedClasses) {
                return executeLoadedClasses(analyzer, targetPid);
            }

            if (showEnvironment) {
                return executeShowEnvironment(analyzer, targetPid);
            }

            // If no specific option provided, show help
            System.err.println("Error: No diagnostic option specified");
            // Reached only when a target was resolved but no diagnostic flag was set. Listing the
            // options here still counts as an error, so the exit code is 1.
            System.err.println("Available diagnostic options:");
            System.err.println("  --tl, --thread-list       Show thread list");
            System.err.println("  --ts, --thread-stack      Show thread stack for specific thread ID");
            System.err.println("  --td, --thread-dump       Show complete thread dump");
            System.err.println("  --mtd, --multi-thread-dump[=seconds] Multi thread dump with intervals (default: 3s)");
            System.err.println("  --hh, --heap-histo        Show heap histogram");
            System.err.println("  --hd, --heap-dump         Generate heap dump");
            System.err.println("  --lc, --loaded-classes    Show loaded classes");
            System.err.println("  --env, --environment      Show environment variables");
            return 1;

        } catch (Exception e) {
            // Catches failures outside the helpers, such as from the process lookup; each helper
            // catches its own.
            System.err.println("Error: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            return 1;
        }
    }

    /**
     * Prints one row per process, with the PID padded to 8 columns and the main class cut to 50
     * characters. An empty list is not an error and returns 0.
     */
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
        System.out.println("Use 'jarbom diag <PID> [diagnostic-option]' to diagnose a specific process");
        return 0;
    }

    /**
     * Matching is a case-insensitive substring test, and the first hit in the analyzer's list
     * order wins. The pattern app would select com.example.MyApp even if later processes also
     * match; null means nothing matched.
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
     * Null becomes an empty cell. Longer text keeps maxLength - 3 characters and gains three dots,
     * so a 60-character class name with maxLength 50 shows its first 47 characters plus ... for
     * exactly 50.
     */
    private String truncate(String text, int maxLength) {
        if (text == null) return "";
        if (text.length() <= maxLength) return text;
        return text.substring(0, maxLength - 3) + "...";
    }

    private int executeThreadList(ProcessAnalyzer analyzer, String pid) {
        try {
            System.out.println("Thread List for Process " + pid);
            System.out.println("=================================");

            // Use jstack summary for thread list
            String result = analyzer.executeJstackSummary(pid);
            if (result != null) {
                System.out.println(result);
            } else {
                System.err.println("Failed to get thread list");
                return 1;
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting thread list: " + e.getMessage());
            return 1;
        }
    }

    private int executeThreadStack(ProcessAnalyzer analyzer, String pid, String threadId) {
        try {
            System.out.println("Thread Stack for Process " + pid + ", Thread ID: " + threadId);
            System.out.println("======================================================");

            // Passes the user's thread ID as given. A null result means no stack could be produced
            // and gives exit code 1.
            String result = analyzer.executeJstack(pid, threadId);
            if (result != null) {
                System.out.println(result);
            } else {
                System.err.println("Failed to get thread stack for thread ID: " + threadId);
                return 1;
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting thread stack: " + e.getMessage());
            return 1;
        }
    }

    private int executeThreadDump(ProcessAnalyzer analyzer, String pid) {
        try {
            System.out.println("Complete Thread Dump for Process " + pid);
            System.out.println("=====================================");

            // Use jstack without a thread ID for complete thread dump
            String result = analyzer.executeJstack(pid, null);
            if (result != null) {
                System.out.println(result);
            } else {
                System.err.println("Failed to get thread dump");
                return 1;
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting thread dump: " + e.getMessage());
            return 1;
        }
    }

    private int executeHeapHisto(ProcessAnalyzer analyzer, String pid) {
        try {
            System.out.println("Heap Histogram for Process " + pid);
            System.out.println("================================");

            // Use class histogram command for heap histogram
            String result = analyzer.executeJcmd(pid, "GC.class_histogram");
            if (result != null) {
                System.out.println(result);
            } else {
                System.err.println("Failed to get heap histogram");
                return 1;
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting heap histogram: " + e.getMessage());
            return 1;
        }
    }

    private int executeHeapDump(ProcessAnalyzer analyzer, String pid, String filename) {
        try {
            System.out.println("Generating Heap Dump for Process " + pid);
            System.out.println("Output file: " + filename);
            System.out.println("=====================================");

            // Use heap dump command
            String result = analyzer.executeJcmd(pid, "GC.heap_dump " + filename);
            if (result != null) {
                System.out.println(result);
                System.out.println("Heap dump generated successfully: " + filename);
            } else {
                System.err.println("Failed to generate heap dump");
                return 1;
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error generating heap dump: " + e.getMessage());
            return 1;
        }
    }

    private int executeLoadedClasses(ProcessAnalyzer analyzer, String pid) {
        try {
            System.out.println("Loaded Classes for Process " + pid);
            System.out.println("================================");

            // Use class loader stats for detailed class information
            String result = analyzer.executeJcmd(pid, "VM.classloader_stats");
            if (result != null) {
                System.out.println(result);
            } else {
                // Fallback to jmap if available
                result = analyzer.executeJmap(pid, "-clstats");
                if (result != null) {
                    System.out.println(result);
                } else {
                    System.err.println("Failed to get loaded classes information");
                    return 1;
                }
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting loaded classes: " + e.getMessage());
            return 1;
        }
    }

    private int executeShowEnvironment(ProcessAnalyzer analyzer, String pid) {
        try {
            System.out.println("Environment Information for Process " + pid);
            System.out.println("==========================================");

            // Show JVM system properties
            String vmProps = analyzer.executeJcmd(pid, "VM.system_properties");
            if (vmProps != null) {
                System.out.println("=== JVM System Properties ===");
                System.out.println(vmProps);
            }

            // Try to show environment variables from system
            String envVars = analyzer.getProcessEnvironment(pid);
            if (envVars != null) {
                System.out.println("\n=== Environment Variables ===");
                System.out.println(envVars);
            }

            // Show command line and JVM options
            String cmdLine = analyzer.executeJcmd(pid, "VM.command_line");
            if (cmdLine != null) {
                System.out.println("\n=== Command Line Arguments ===");
                // Try to parse and format JVM args for better readability
                analyzer.formatJvmArgs(cmdLine);
            }

            // Show JVM flags if available
            String vmFlags = analyzer.executeJcmd(pid, "VM.flags");
            if (vmFlags != null) {
                System.out.println("\n=== JVM Flags ===");
                // As with the command line, the flags are shown only through this call; the raw
                // vmFlags text is never printed directly.
                analyzer.formatJvmFlags(vmFlags);
            }

            return 0;
        } catch (Exception e) {
            System.err.println("Error getting environment information: " + e.getMessage());
            return 1;
        }
    }

    // Multi Thread Dump module
    private int executeMultiThreadDump(ProcessAnalyzer analyzer, String pid, String intervalSpec) {
        try {
            // Parse interval spec (default 3 seconds if not specified)
            int intervalSeconds = 3;
            // Null, empty or true keep the default. Anything else must parse as an integer in
            // 1..60, so --mtd=5 gives 5, while --mtd=0 or --mtd=abc ends with exit code 1 before
            // any dump is taken.
            if (intervalSpec != null && !intervalSpec.isEmpty() && !intervalSpec.equals("true")) {
                try {
                    intervalSeconds = Integer.parseInt(intervalSpec);
                    if (intervalSeconds < 1 || intervalSeconds > 60) {
                        System.err.println("Error: Interval must be between 1 and 60 seconds");
                        return 1;
                    }
                } catch (NumberFormatException e) {
                    System.err.println("Error: Invalid interval format. Use integer seconds (1-60)");
                    return 1;
                }
            }

            System.out.println("Multi Thread Dump Analysis for Process " + pid);
            System.out.printf("Generating 3 thread dumps with %d-second intervals...\n", intervalSeconds);
            System.out.println("=========================================================");

            // Collect 3 thread dumps with fixed intervals
            String[] dumps = new String[3];

            // Any failed dump aborts the whole run with exit code 1, so the comparison only ever
            // receives three non-null dumps.
            for (int i = 0; i < 3; i++) {
                System.out.printf("Generating dump %d/3...\n", i + 1);

                String result = analyzer.executeJstack(pid, null);
                if (result == null) {
                    System.err.println("Failed to generate thread dump " + (i + 1));
                    return 1;
                }
                dumps[i] = result;

                // Sleep between dumps (except for the last one)
                if (i < 2) {
                    // Seconds become milliseconds, so 3 gives 3000. The pause follows only the
                    // first two dumps, so a 3-second interval means about 6 seconds of waiting.
                    // The 60-second cap keeps the product far inside int range.
                    Thread.sleep(intervalSeconds * 1000);
                }
            }

            // Display comparison
            System.out.printf("\n%s\n", repeatString("=", 80));
            System.out.println("MULTI THREAD DUMP COMPARISON - Process " + pid);
            System.out.printf("%s\n", repeatString("=", 80));

            // The analyzer does the comparison and printing, and its int result is returned as the
            // exit code.
            return analyzer.displayThreadsSequentially(dumps);

        } catch (Exception e) {
            System.err.println("Error executing multi thread dump: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Builds a string of count copies of str, for example 80 equals signs for the separator lines.
     * A count of zero or less gives an empty string.
     */
    private static String repeatString(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

}
