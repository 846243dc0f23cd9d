package valvadex.javahelper.cli;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

import valvadex.javahelper.core.JarAnalyzer;
import valvadex.javahelper.format.SpdxJsonFormatter;
import valvadex.javahelper.format.TableFormatter;
import valvadex.javahelper.model.SbomDocument;

/**
 * 'scan' 명령 - JAR 파일을 분석하여 SBOM을 생성하는 명령
 */
@Command(
    name = "scan",
    description = "Scan JAR files and generate SBOM",
    mixinStandardHelpOptions = true,
    hidden = true
)
public class ScanCommand implements Callable<Integer> {

    @Parameters(index = "0", description = "JAR file or directory to scan")
    private File input;

    /**
     * Null when -o is absent, which call uses to choose standard output over a file.
     */
    @Option(names = {"-o", "--output"}, description = "Output file path (default: stdout)")
    private File output;

    @Option(names = {"-f", "--format"},
            description = "Output format: table, spdx-json (default: table)",
            defaultValue = "table")
    private String format;

    @Option(names = {"-r", "--recursive"},
            description = "Recursively scan directories (default: true)",
            defaultValue = "true", fallbackValue = "true")
    private boolean recursive;

    @Option(names = {"-v", "--verbose"}, description = "Enable verbose output")
    private boolean verbose;

    @Option(names = {"--bytecode"}, description = "Enable bytecode-level dependency analysis")
    private boolean bytecodeAnalysis;

    @Override
    public Integer call() throws Exception {
        try {
            // Diagnostics go to standard error, so standard output carries only the SBOM when no
            // -o is given.
            if (verbose) {
                System.err.println("Scanning: " + input.getAbsolutePath());
                System.err.println("Format: " + format);
                System.err.println("Output: " + (output != null ? output.getAbsolutePath() : "stdout"));
            }

            // JAR 분석 수행
            JarAnalyzer analyzer = new JarAnalyzer();
            // Recursive scanning is on by default, and -r keeps it on. Bytecode analysis runs only
            // when --bytecode is given.
            SbomDocument sbomDocument = analyzer.analyze(input, recursive, verbose, bytecodeAnalysis);

            // 출력 포맷에 따라 변환
            String formattedOutput = formatOutput(sbomDocument, format);

            // 파일 저장 또는 stdout 출력
            if (output != null) {
                writeToFile(formattedOutput, output);
                if (verbose) {
                    System.err.println("SBOM written to: " + output.getAbsolutePath());
                }
            } else {
                // println adds a line separator after the text, while the file branch writes the
                // text exactly as formatted.
                System.out.println(formattedOutput);
            }

            return 0;

        } catch (Exception e) {
            // Every failure ends here, including an unsupported format. Only the message is shown
            // unless verbose adds the stack trace, and exit code 1 is returned.
            System.err.println("Error: " + e.getMessage());
            if (verbose) {
                e.printStackTrace();
            }
            return 1;
        }
    }

    /**
     * 출력 포맷에 따라 포맷터를 선택
     */
    private String formatOutput(SbomDocument document, String format) {
        // Lower-casing before the switch makes the option case-insensitive. An unknown value
        // throws, which call turns into exit code 1, but only after the whole scan has already
        // run.
        switch (format.toLowerCase()) {
            case "spdx-json":
                return new SpdxJsonFormatter().format(document);
            case "table":
                return new TableFormatter().format(document);
            default:
                throw new UnsupportedOperationException("Unsupported format: " + format);
        }
    }

    /**
     * 파일에 내용 저장
     */
    private void writeToFile(String content, File file) throws IOException {
        // FileWriter creates or truncates the file and uses the platform default charset.
        // try-with-resources flushes and closes it even if write throws.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(content);
        }
    }
}
