/*
 * Checks the rules a process analyzer applies to a running JVM: reading one property line of jinfo
 * output, working out server home folders from command-line arguments, collecting JARs from
 * library folders and recognising the agent's own JAR. Every case is built from plain strings
 * through process() or from JARs written under a temporary folder, so no test needs a live
 * process. The assertions pin exact precedence between competing sources, such as one property
 * winning over another.
 */
package valvadex.javahelper.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.javahelper.TestSupport;
import valvadex.javahelper.core.ProcessAnalyzer.ProcessInfo;

/**
 * The rules proc and conf generate --pid rest on: jinfo lines, JBoss/WildFly folders and the
 * agent's own JAR.
 */
class ProcessAnalyzerRulesTest {

    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own
     * analyzer.
     */
    private final ProcessAnalyzer analyzer = new ProcessAnalyzer();

    /**
     * JUnit supplies a fresh folder for each test and deletes it afterwards, so JAR trees never
     * leak between tests.
     */
    @TempDir
    Path tmp;

    /** pid 0 is never a JVM, so the ps look-up for a missing class path finds nothing. */
    private static ProcessInfo process(String mainClass, String arguments) {
        return new ProcessInfo("0", mainClass, arguments);
    }

    @Test
    void matchSyspropReadsOnlyTheExactKey() {
        // Spaces around "=" and surrounding tabs or spaces are dropped, and an escaped "\:" in the
        // value comes back as ":".
        assertEquals("/usr/local/tomcat8", ProcessAnalyzer.matchSysprop("catalina.base = /usr/local/tomcat8", "catalina.base"));
        assertEquals("/opt/t", ProcessAnalyzer.matchSysprop("\tcatalina.home=/opt/t ", "catalina.home"));
        assertEquals("a.jar:/b/c.jar", ProcessAnalyzer.matchSysprop("java.class.path=a.jar\\:/b/c.jar", "java.class.path"));
        // The key must end right at "=" or whitespace; a longer key, a prefix before it, a line
        // without "=" and a null line all give null.
        assertNull(ProcessAnalyzer.matchSysprop("catalina.home.dir=/x", "catalina.home"));
        assertNull(ProcessAnalyzer.matchSysprop("xcatalina.home=/x", "catalina.home"));
        assertNull(ProcessAnalyzer.matchSysprop("catalina.home", "catalina.home"));
        assertNull(ProcessAnalyzer.matchSysprop(null, "catalina.home"));
    }

    @Test
    void jbossHomeFromPropertiesOrInferredFromOrgJbossMain() {
        // jboss.home.dir wins over jboss.home even though it comes later on the line.
        assertEquals("/opt/a", analyzer.extractJbossHome(process("x.Main", "-Djboss.home=/opt/b -Djboss.home.dir=/opt/a")));
        assertEquals("/opt/b", analyzer.extractJbossHome(process("x.Main", "-Djboss.home=/opt/b")));
        // For org.jboss.Main the endorsed folder minus /lib/endorsed gives /opt/e, and this is
        // preferred to the run.jar location.
        assertEquals("/opt/e", analyzer.extractJbossHome(process("org.jboss.Main",
            "-cp /opt/jb/bin/run.jar -Djava.endorsed.dirs=/opt/e/lib/endorsed")));
        // A class-path entry ending in bin/run.jar yields its grandparent /opt/jb, even when it is
        // not the first entry.
        assertEquals("/opt/jb", analyzer.extractJbossHome(process("org.jboss.Main", "-cp lib/x.jar:/opt/jb/bin/run.jar")));
        // Inference from run.jar happens only when the main class is org.jboss.Main.
        assertNull(analyzer.extractJbossHome(process("x.Main", "-cp /opt/jb/bin/run.jar")));
    }

    @Test
    void jbossServerHomeFromPropertyOrProfile() {
        assertEquals("/srv/a", analyzer.extractJbossServerHome(process("x.Main", "-Djboss.server.home.dir=/srv/a")));
        // Without an explicit server home, it is built as home + "/server/" + jboss.server.name.
        assertEquals("/opt/jb/server/prod", analyzer.extractJbossServerHome(
            process("x.Main", "-Djboss.home.dir=/opt/jb -Djboss.server.name=prod")));
        // A "-c" profile is read only after the main class; the home here is inferred from
        // run.jar.
        assertEquals("/opt/jb/server/default", analyzer.extractJbossServerHome(
            process("org.jboss.Main", "-cp /opt/jb/bin/run.jar org.jboss.Main -c default")));
        assertNull(analyzer.extractJbossServerHome(process("org.jboss.Main", "-c default -cp /opt/jb/bin/run.jar org.jboss.Main")));
        // A home with no server name gives null rather than assuming a default profile.
        assertNull(analyzer.extractJbossServerHome(process("x.Main", "-Djboss.home.dir=/opt/jb")));
    }

    @Test
    void jbossLibFoldersAreFlatAndDeployIsSearchedDeep() throws Exception {
        Path home = tmp.resolve("jb");
        Path server = home.resolve("server/default");
        Set<String> expected = new HashSet<>();
        // Only lib, common/lib and server/lib are read flat, while deploy is searched at any depth
        // and matches .war and upper-case .EAR too.
        for (Path p : new Path[] {home.resolve("lib/a.jar"), home.resolve("common/lib/b.jar"),
                server.resolve("lib/c.jar"), server.resolve("deploy/app/x.war"), server.resolve("deploy/y.EAR")}) {
            expected.add(TestSupport.jar(p, Map.of(), null).toFile().getAbsolutePath());
        }
        // Neither this nested JAR nor one under other/lib may appear in the result.
        TestSupport.jar(home.resolve("lib/sub/deep.jar"), Map.of(), null);
        TestSupport.jar(home.resolve("other/lib/d.jar"), Map.of(), null);

        Set<String> found = new HashSet<>();
        // The scan adds absolute paths to the caller's set rather than returning a new one.
        analyzer.scanJbossLibDirectories(home.toString(), server.toString(), found, false);
        assertEquals(expected, found);
    }

    @Test
    void agentJarIsKnownByNameOrManifest() throws Exception {
        // This file is never created, so the name alone is enough for a match.
        assertTrue(analyzer.isValvadexAgentJar(tmp.resolve("valvadex.agent-2.0.jar").toString()));
        // A manifest Premain-Class or Agent-Class of valvadex.agent.Main also marks the JAR,
        // whatever its name.
        assertTrue(analyzer.isValvadexAgentJar(TestSupport.jar(tmp.resolve("a.jar"), Map.of(),
            Map.of("Premain-Class", "valvadex.agent.Main")).toString()));
        assertTrue(analyzer.isValvadexAgentJar(TestSupport.jar(tmp.resolve("b.jar"), Map.of(),
            Map.of("Agent-Class", "valvadex.agent.Main")).toString()));
        assertFalse(analyzer.isValvadexAgentJar(TestSupport.jar(tmp.resolve("c.jar"), Map.of(),
            Map.of("Premain-Class", "other.Agent")).toString()));
        // A "valvadex-" name with no agent manifest entry is rejected, so the prefix has to be
        // "valvadex.agent".
        assertFalse(analyzer.isValvadexAgentJar(TestSupport.jar(tmp.resolve("valvadex-app.jar"), Map.of(), null).toString()));
    }
}
