/*
 * Runs the command line in the same JVM through TestSupport.run and checks exit codes and printed
 * text for the bare summary, help and version, the conf usage, and conf generate on a folder of
 * four Maven-style JARs. The JARs are built once in a class-wide temp folder before any test, and
 * the conf files written by one test land beside them. Output is checked with contains or with
 * (?s) regexes whose " +" runs accept any column padding.
 */
package valvadex.javahelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.javahelper.TestSupport.Run;

/**
 * Jobs 1-4: the summary, help and version, the conf usage and conf generate on a folder of JARs.
 */
class JavaHelperCommandTest {

    @TempDir
    static Path tmp;
    static Path libs;

    @BeforeAll
    static void buildJars() throws Exception {
        // Each JAR holds only a pom.properties with its coordinates; jedis 2.8.0 is the one the
        // table reports as a version mismatch, leaving three of the four matched.
        libs = tmp.resolve("libs");
        TestSupport.mavenJar(libs, "org.springframework.boot", "spring-boot", "2.7.5");
        TestSupport.mavenJar(libs, "org.apache.tomcat.embed", "tomcat-embed-core", "9.0.68");
        TestSupport.mavenJar(libs, "org.apache.kafka", "kafka-clients", "3.1.0");
        TestSupport.mavenJar(libs, "redis.clients", "jedis", "2.8.0");
    }

    @Test
    void summaryHelpAndVersion() {
        Run summary = TestSupport.run();
        assertEquals(0, summary.exit());
        assertTrue(summary.out().contains("Java Helper v1.0.0"));

        Run help = TestSupport.run("--help");
        assertEquals(0, help.exit());
        assertTrue(help.out().contains("conf"));
        assertTrue(help.out().contains("diag"));
        assertFalse(help.out().contains("scan"), "scan stays hidden");

        Run version = TestSupport.run("--version");
        // trim drops the line end after the bare version text.
        assertEquals("1.0.0", version.out().trim());
    }

    @Test
    void confPrintsUsage() {
        Run r = TestSupport.run("conf");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("generate  Analyze libraries and generate valvadex.conf"));
    }

    @Test
    void confGeneratePrintsMatchTable() {
        Run r = TestSupport.run("conf", "generate", libs.toString());
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("Detected Libraries: 4"));
        assertTrue(r.out().contains("Matched: 3"));
        assertTrue(r.out().contains("Version Mismatch: 1"));
        // (?s) lets .* cross lines, and matches needs the whole output to fit, hence the .* at
        // both ends.
        assertTrue(r.out().matches("(?s).*MATCHED +org\\.springframework\\.boot:spring-boot +2\\.7\\.5 +spring-boot-2\\.7 .*"));
        assertTrue(r.out().matches("(?s).*VERSION_MISMATCH +redis\\.clients:jedis +2\\.8\\.0 +jedis-3\\.2 .*"));
        // The trailing newline checks that nothing follows spring-boot-2.7 on the weaving line.
        assertTrue(r.out().contains("weaving=spring-boot-2.7\n"));
    }

    @Test
    void confGenerateWritesConfWithAndWithoutExtra() throws Exception {
        Path plain = tmp.resolve("plain.conf");
        assertEquals(0, TestSupport.run("conf", "generate", libs.toString(), "-o", plain.toString()).exit());
        String conf = Files.readString(plain);
        // The leading newline checks that the weaving line starts a line rather than sitting after
        // a # comment.
        assertTrue(conf.contains("\nweaving=spring-boot-2.7\n"), conf);
        assertTrue(conf.contains("##   tomcat9  <-- spring-boot-2.7\n"));
        assertTrue(conf.contains("## Message Queue Tracing\n#  kafka-clients-2.4.0    - Apache Kafka Producer/Consumer\n"));
        assertTrue(conf.contains("## [MATCHED] org.springframework.boot:spring-boot:2.7.5 -> spring-boot-2.7  [guaranteed: 2.7.0 ~ 3.0.0]"));
        assertTrue(conf.contains("## [VERSION_MISMATCH] redis.clients:jedis:2.8.0 (closest: jedis-3.2)"));
        // Without --extra no profile_ setting is written; the second run adds it under Additional
        // Configuration.
        assertFalse(conf.contains("profile_"));

        Path extra = tmp.resolve("extra.conf");
        assertEquals(0, TestSupport.run("conf", "generate", libs.toString(), "-o", extra.toString(), "--extra").exit());
        assertTrue(Files.readString(extra).contains("## Additional Configuration\nprofile_http_parameter_enabled=true\n"));
    }

    @Test
    void confGenerateRejectsMissingTarget() {
        // Neither a path nor --pid is given, so the command exits with 1 and prints the message on
        // stderr.
        Run none = TestSupport.run("conf", "generate");
        assertEquals(1, none.exit());
        assertTrue(none.err().contains("Specify a JAR/directory path or --pid"));

        // A path under the temp folder that was never created.
        Run missing = TestSupport.run("conf", "generate", tmp.resolve("nope").toString());
        assertEquals(1, missing.exit());
        assertTrue(missing.err().contains("Path not found"));
    }
}
