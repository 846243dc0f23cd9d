/*
 * Test helpers that run the picocli command in the same JVM with standard output and error
 * captured, and that write JARs and compile classes for the tests to analyze. pom gives the entry
 * map of a Maven JAR, mavenJar writes it as artifactId-version.jar, jar writes any entry map with
 * a manifest, and compile turns sources into class-file entries that jar can take. run swaps the
 * process-wide System.out and System.err, so runs must not overlap.
 */
package valvadex.javahelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import picocli.CommandLine;

/**
 * Runs the program as JavaHelperApplication joins it, and builds the small JARs and classes the
 * tests analyze.
 */
public final class TestSupport {

    /**
     * Exit code plus the captured standard output and error text of one run.
     */
    public record Run(int exit, String out, String err) {
    }

    private TestSupport() {
    }

    public static Run run(String... args) {
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both the writing and the decoding side, so text such as the arrow
        // in the --env output reads back intact.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // picocli's execute turns command errors into an exit code and a message instead of
            // throwing.
            int exit = new CommandLine(new JavaHelperCommand()).execute(args);
            return new Run(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
        } finally {
            // Restored in finally, so a run that throws still leaves the real streams for later
            // tests.
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    /** The entries of a JAR that carries Maven coordinates in META-INF/maven/g/a/pom.properties. */
    public static Map<String, byte[]> pom(String groupId, String artifactId, String version) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // One key=value per line, the properties file format.
        String props = "groupId=" + groupId + "\nartifactId=" + artifactId + "\nversion=" + version + "\n";
        entries.put("META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties",
            props.getBytes(StandardCharsets.UTF_8));
        return entries;
    }

    public static Path mavenJar(Path dir, String groupId, String artifactId, String version) throws IOException {
        // The file is named artifactId-version.jar, e.g. kafka-clients-3.1.0.jar.
        return jar(dir.resolve(artifactId + "-" + version + ".jar"), pom(groupId, artifactId, version), null);
    }

    /** Writes a JAR with the given entries and, when attributes are given, a manifest holding them. */
    public static Path jar(Path file, Map<String, byte[]> entries, Map<String, String> attributes) throws IOException {
        // Parent folders are created, so callers can name paths such as in/app.jar directly.
        Files.createDirectories(file.getParent());
        Manifest manifest = new Manifest();
        // Every JAR gets a manifest with at least Manifest-Version 1.0.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (attributes != null) {
            attributes.forEach((k, v) -> manifest.getMainAttributes().putValue(k, v));
        }
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                // Entries are written in map order; the callers pass LinkedHashMaps, which keep
                // insertion order.
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
        }
        return file;
    }

    public static Map<String, byte[]> entries(String name, byte[] content) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(name, content);
        return entries;
    }

    /**
     * Compiles Java sources (class name to source) into dir with the JDK's compiler and returns
     * the class files as JAR entries.
     */
    public static Map<String, byte[]> compile(Path dir, Map<String, String> sources) throws IOException {
        // -d places class files under dir in package folders, while the sources are written under
        // dir/src.
        List<String> args = new ArrayList<>(List.of("-d", dir.toString()));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            Path src = dir.resolve("src").resolve(e.getKey().replace('.', '/') + ".java");
            Files.createDirectories(src.getParent());
            Files.writeString(src, e.getValue());
            args.add(src.toString());
        }
        // Normal output is discarded; the null arguments mean the standard streams, so javac's
        // messages go to System.err, and a non-zero code ends in an exception.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, OutputStream.nullOutputStream(), null,
            args.toArray(new String[0]));
        if (rc != 0) {
            throw new IllegalStateException("javac failed: " + rc);
        }
        Map<String, byte[]> classes = new LinkedHashMap<>();
        // Only the classes named as keys are read back; any other class files javac writes are not
        // returned.
        for (String name : sources.keySet()) {
            String entry = name.replace('.', '/') + ".class";
            classes.put(entry, Files.readAllBytes(dir.resolve(entry)));
        }
        return classes;
    }
}
