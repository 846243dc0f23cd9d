/*
 * Starts two real child JVMs running a tiny compiled class and runs proc, diag and conf generate
 * against them, checking exit codes and printed or written output. The first JVM gets a class path
 * of three JARs, two -javaagent JARs and a catalina.home folder holding two more JARs; the second
 * runs a fat JAR with -jar that embeds jedis under BOOT-INF/lib. Both JVMs are shared by every
 * test and killed after the last one, so the tests only read from them and do not depend on each
 * other's order.
 */
package valvadex.javahelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.javahelper.TestSupport.Run;

/**
 * Jobs 5 and 9-19 on two JVMs started here: one with a class path of JARs, two agents and a
 * Tomcat folder, one started with -jar from a fat JAR.
 */
class ProcessJobsTest {

    /**
     * One class serves as main class and as agent: premain does nothing, and main prints ready,
     * which start waits for, then sleeps 600,000 ms, ten minutes, so the JVM outlives the tests
     * and its main thread stays TIMED_WAITING.
     */
    private static final String SLEEPER = "package demo; public class Sleeper {"
        + " public static void premain(String a) { }"
        + " public static void main(String[] a) throws Exception {"
        + " System.out.println(\"ready\"); Thread.sleep(600_000); } }";

    @TempDir
    static Path tmp;
    static Process classPathJvm;
    static Process fatJarJvm;
    /**
     * PID of the class-path JVM as text, the target of diag and of most proc calls.
     */
    static String cpPid;
    /**
     * Absolute paths that proc --jars-only is expected to print, sorted.
     */
    static List<String> expectedJars;

    @BeforeAll
    static void startJvms() throws Exception {
        // compile returns the class files keyed by entry path, ready to be put into JARs.
        Map<String, byte[]> sleeper = TestSupport.compile(tmp.resolve("classes"), Map.of("demo.Sleeper", SLEEPER));
        Path app = TestSupport.jar(tmp.resolve("app.jar"), sleeper, null);
        Path spring = TestSupport.mavenJar(tmp.resolve("libs"), "org.springframework.boot", "spring-boot", "2.7.5");
        Path tomcatCore = TestSupport.mavenJar(tmp.resolve("libs"), "org.apache.tomcat.embed", "tomcat-embed-core", "9.0.68");
        // kafka and logback are not on the class path; only -Dcatalina.home points at the folder
        // that holds them.
        Path kafka = TestSupport.mavenJar(tmp.resolve("tomcat/lib"), "org.apache.kafka", "kafka-clients", "3.1.0");
        Path logback = TestSupport.mavenJar(tmp.resolve("tomcat/common/lib"), "ch.qos.logback", "logback-classic", "1.2.11");
        // Both agent JARs name Sleeper as Premain-Class, which the JVM needs to load a JAR with
        // -javaagent.
        Map<String, String> agentManifest = Map.of("Premain-Class", "demo.Sleeper");
        Path otherAgent = TestSupport.jar(tmp.resolve("other-agent-1.1.jar"), sleeper, agentManifest);
        Path ownAgent = TestSupport.jar(tmp.resolve("valvadex.agent-1.0.jar"), sleeper, agentManifest);
        // Six paths, with the valvadex.agent JAR left out; sort(null) uses natural String order to
        // match the sorted list printed by --jars-only.
        expectedJars = new ArrayList<>();
        for (Path p : List.of(app, spring, tomcatCore, kafka, logback, otherAgent)) {
            expectedJars.add(p.toFile().getAbsolutePath());
        }
        expectedJars.sort(null);

        // The fat JAR nests a whole jedis JAR as one entry and adds the Sleeper class beside it.
        Map<String, byte[]> fat = TestSupport.entries("BOOT-INF/lib/jedis-2.8.0.jar",
            Files.readAllBytes(TestSupport.mavenJar(tmp.resolve("x"), "redis.clients", "jedis", "2.8.0")));
        fat.putAll(sleeper);
        TestSupport.jar(tmp.resolve("jh-fat-app.jar"), fat, Map.of("Main-Class", "demo.Sleeper"));

        // The child JVMs use the same java executable as the test run.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // -Xmx64m is read back by the --env test as MaxHeapSize=67108864, which is 64 × 1024 ×
        // 1024 bytes.
        classPathJvm = start(java, "-Xmx64m", "-javaagent:" + otherAgent, "-javaagent:" + ownAgent,
            "-Dcatalina.home=" + tmp.resolve("tomcat"),
            "-cp", String.join(File.pathSeparator, app.toString(), spring.toString(), tomcatCore.toString()),
            "demo.Sleeper");
        // The bare JAR name resolves because start runs each child in tmp, where the fat JAR was
        // written.
        fatJarJvm = start(java, "-Xmx64m", "-jar", "jh-fat-app.jar");
        cpPid = String.valueOf(classPathJvm.pid());
    }

    private static Process start(String... command) throws IOException {
        // Error output is merged into standard output, so a startup failure is what readLine
        // returns.
        Process p = new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // readLine blocks until the child prints a line, or returns null if the child ends first;
        // any first line other than ready kills the child and puts that line into the exception.
        String line = reader.readLine();
        if (!"ready".equals(line)) {
            p.destroyForcibly();
            throw new IllegalStateException("child JVM did not start: " + line);
        }
        return p;
    }

    @AfterAll
    static void stopJvms() throws Exception {
        for (Process p : new Process[] {classPathJvm, fatJarJvm}) {
            // A field is null if @BeforeAll failed before starting that JVM.
            if (p != null) {
                // destroyForcibly returns the same process, so waitFor gives it up to ten seconds
                // to end.
                p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    private static Run diag(String... options) {
        // Two slots in front hold diag and the PID and the options follow: diag("--ts", "1")
        // becomes diag, pid, --ts, 1.
        String[] args = new String[options.length + 2];
        args[0] = "diag";
        args[1] = cpPid;
        System.arraycopy(options, 0, args, 2, options.length);
        return TestSupport.run(args);
    }

    @Test
    void listShowsRunningJvms() {
        Run proc = TestSupport.run("proc", "--list");
        assertEquals(0, proc.exit());
        // The PID must start a line and be followed by the main class name; the failure message
        // shows the whole listing.
        assertTrue(proc.out().matches("(?s).*\\n" + cpPid + " +demo\\.Sleeper.*"), proc.out());

        Run diag = TestSupport.run("diag", "--list");
        assertEquals(0, diag.exit());
        // The fat-JAR JVM is listed by its JAR name rather than by a class name.
        assertTrue(diag.out().matches("(?s).*\\n" + fatJarJvm.pid() + " +jh-fat-app\\.jar.*"), diag.out());
    }

    @Test
    void procListsClassPathAgentAndTomcatJarsButNotTheOwnAgent() {
        Run r = TestSupport.run("proc", cpPid);
        assertEquals(0, r.exit());
        for (String name : List.of("spring-boot", "tomcat-embed-core", "kafka-clients", "logback-classic", "other-agent-1.1")) {
            // Each name must follow a newline and precede a space, i.e. head a row; the list
            // includes both catalina.home JARs and the other agent.
            assertTrue(r.out().contains("\n" + name + " "), name + " in\n" + r.out());
        }
        // The valvadex.agent JAR passed with -javaagent must not appear anywhere in the output.
        assertFalse(r.out().contains("valvadex"));
    }

    @Test
    void procByNameWritesSpdxOfAFatJarJvm() throws Exception {
        Path out = tmp.resolve("proc.json");
        // The name is given in upper case while the JAR name is lower case, so the test passes
        // only if the lookup ignores case.
        Run r = TestSupport.run("proc", "--name", "JH-FAT-APP", "-f", "spdx-json", "-o", out.toString());
        assertEquals(0, r.exit());
        // Writing the packages array back to text lets plain contains checks find the fat JAR's
        // own package and the nested jedis purl.
        String packages = new ObjectMapper().readTree(out.toFile()).get("packages").toString();
        assertTrue(packages.contains("\"name\":\"jh-fat-app\""), packages);
        assertTrue(packages.contains("\"pkg:maven/redis.clients/jedis@2.8.0\""));
    }

    @Test
    void jarsOnlyPrintsTheSortedJarPaths() {
        Run r = TestSupport.run("proc", cpPid, "--jars-only");
        assertEquals(0, r.exit());
        String[] lines = r.out().split("\n");
        // The first two lines are skipped; every remaining line must equal the expected sorted
        // absolute paths, in order.
        assertEquals(expectedJars, List.of(lines).subList(2, lines.length));
    }

    @Test
    void confGenerateMatchesTheJarsOfAPid() {
        Run r = TestSupport.run("conf", "generate", "--pid", cpPid);
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("Target: PID:" + cpPid));
        // Six, the same count as expectedJars.
        assertTrue(r.out().contains("Detected Libraries: 6"), r.out());
        // logback-classic 1.2.11 is reported as MATCHED against a module named logback-1.2.8.
        assertTrue(r.out().matches("(?s).*MATCHED +ch\\.qos\\.logback:logback-classic +1\\.2\\.11 +logback-1\\.2\\.8 .*"));
        assertTrue(r.out().contains("weaving=spring-boot-2.7\n"));
    }

    @Test
    void threadListShowsIdNameStateAndCpu() {
        Run r = diag("--tl");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("TID        THREAD NAME"));
        // Thread 1, main, sleeping in TIMED_WAITING, followed by a CPU number made of digits.
        assertTrue(r.out().matches("(?s).*\\n1 +main +TIMED_WAITING +\\d+\\n.*"), r.out());
    }

    @Test
    void threadStackOfOneThreadOrNotFound() {
        Run r = diag("--ts", "1");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("\"main\" #1 "));
        assertTrue(r.out().contains("at demo.Sleeper.main"));
        // Only the chosen thread is printed, so another JVM thread such as Reference Handler must
        // be absent.
        assertFalse(r.out().contains("Reference Handler"));

        // An id with no thread in the child prints a message naming the id and the PID; the exit
        // code is not checked here.
        assertTrue(diag("--ts", "99999").out().contains("Thread ID 99999 not found in process " + cpPid));
    }

    @Test
    void threadDumpIsComplete() {
        Run r = diag("--td");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("Full thread dump"));
        assertTrue(r.out().contains("\"Reference Handler\""));
        assertTrue(r.out().contains("at demo.Sleeper.main"));
    }

    @Test
    void multiThreadDumpComparesThreeSnapshots() {
        // --mtd=1 sets a one-second interval; three dumps mean two intervals, so the run takes
        // about two seconds.
        Run r = diag("--mtd=1");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("Generating 3 thread dumps with 1-second intervals"));
        assertTrue(r.out().contains("\"main\"(Main Thread) - States: TIMED_WAITING"));
        // The main thread sleeps the whole time, so all three snapshots agree on its state.
        assertTrue(r.out().contains("<3> (same) TIMED_WAITING (sleeping)"), r.out());
        assertTrue(r.out().contains("DISPLAY COMPLETE"));
    }

    @Test
    void heapHistogram() {
        Run r = diag("--hh");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("java.lang.String"));
    }

    @Test
    void heapDumpIsWrittenToTheFile() throws Exception {
        Path dump = tmp.resolve("app.hprof");
        Run r = diag("--hd", dump.toString());
        // The error text is the failure message, so a failed dump shows why.
        assertEquals(0, r.exit(), r.err());
        assertTrue(r.out().contains("Heap dump generated successfully: " + dump));
        assertTrue(Files.size(dump) > 0);
    }

    @Test
    void classLoaderStatistics() {
        Run r = diag("--lc");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("<boot class loader>"));
    }

    @Test
    void environmentShowsPropertiesVariablesCommandLineAndFlags() {
        Run r = diag("--env");
        assertEquals(0, r.exit());
        assertTrue(r.out().contains("=== JVM System Properties ===\n"));
        assertTrue(r.out().contains("catalina.home="));
        assertTrue(r.out().contains("=== Environment Variables ===\n"));
        assertTrue(r.out().contains("PATH="));
        assertTrue(r.out().contains("jvm_args:\n"));
        assertTrue(r.out().contains("   -Dcatalina.home=" + tmp.resolve("tomcat") + "\n"));
        // The flag value is followed by an ANSI yellow escape (ESC [33m) and an arrow note giving
        // the heap as 64.0 MiB.
        assertTrue(r.out().contains("-XX:MaxHeapSize=67108864\u001B[33m \u2192 Max heap \u2248 64.0 MiB"), r.out());
    }

    @Test
    void checkedMistakesExitWithOne() {
        // No target, no JVM with that main class, or an unknown format: each exits with 1.
        assertEquals(1, TestSupport.run("proc").exit());
        assertEquals(1, TestSupport.run("diag").exit());
        assertEquals(1, TestSupport.run("proc", "--name", "no-such-main-class").exit());
        assertEquals(1, TestSupport.run("diag", "--name", "no-such-main-class", "--tl").exit());
        assertEquals(1, TestSupport.run("proc", cpPid, "-f", "xml").exit());

        Run noOption = diag();
        assertEquals(1, noOption.exit());
        assertTrue(noOption.err().contains("No diagnostic option specified"));

        // 99 is outside 1 to 60, so the interval is rejected before any dump starts.
        Run badInterval = diag("--mtd=99");
        assertEquals(1, badInterval.exit());
        assertTrue(badInterval.err().contains("Interval must be between 1 and 60 seconds"));
        assertFalse(badInterval.out().contains("Generating dump"));
    }
}
