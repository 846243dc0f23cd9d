/*
 * Checks how library components are mapped to weaving modules: a module's version range, the three
 * match statuses, artifactId inference from a file name, and how matched module names are combined
 * into the weaving value. Components are built through lib() and results are read by index, which
 * relies on match returning one result per input in input order.
 */
package valvadex.javahelper.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.MatchResult;
import valvadex.javahelper.model.MatchResult.Status;
import valvadex.javahelper.model.WeavingModule;

/**
 * The rules conf generate rests on: version ranges, match statuses and the weaving= value.
 */
class WeavingRulesTest {

    private final WeavingMatcher matcher = new WeavingMatcher();

    /**
     * The name is set to the artifactId, so only the file-name test below exercises inference from
     * a JAR name.
     */
    private static Component lib(String groupId, String artifactId, String version) {
        Component c = new Component();
        c.setGroupId(groupId);
        c.setArtifactId(artifactId);
        c.setName(artifactId);
        c.setVersion(version);
        return c;
    }

    @Test
    void versionRangeIsHalfOpenAndMilestonesSortBeforeRelease() {
        // The range includes 5.0.0 and excludes 6.0.0.
        WeavingModule m = new WeavingModule("m", "g", "a", "5.0.0", "6.0.0");
        assertTrue(m.matchesVersion("5.0.0"));
        // A leading "v" is ignored when parsing.
        assertTrue(m.matchesVersion("v5.3"));
        assertTrue(m.matchesVersion("5.9.9-SNAPSHOT"));
        // Milestone suffixes ("-M1", ".Milestone3") sort before their release, so 6.0.0 milestones
        // fall inside the range and 5.0.0-M2 falls below it.
        assertTrue(m.matchesVersion("6.0.0-M1"));
        assertTrue(m.matchesVersion("6.0.0.Milestone3"));
        assertFalse(m.matchesVersion("6.0.0"));
        // "-RC1" and "-Mike" are not treated as milestones, so neither sorts below 6.0.0.
        assertFalse(m.matchesVersion("6.0.0-RC1"));
        assertFalse(m.matchesVersion("6.0.0-Mike"));
        assertFalse(m.matchesVersion("5.0.0-M2"));
        assertFalse(m.matchesVersion("4.9.9"));
        // Empty and null versions never match.
        assertFalse(m.matchesVersion(""));
        assertFalse(m.matchesVersion(null));
    }

    @Test
    void matchGivesMatchedVersionMismatchAndNoMatch() {
        List<MatchResult> results = matcher.match(List.of(
            lib("org.springframework.boot", "spring-boot", "2.7.5"),
            lib("redis.clients", "jedis", "2.8.0"),
            lib("com.other", "spring-boot", "2.7.5"),
            lib("org.example", "unknown-lib", "1.0"),
            lib("io.lettuce", "lettuce-core", null),
            lib("com.squareup.okhttp", "okhttp", ""),
            lib("com.other", "okhttp", null)));

        assertEquals(Status.MATCHED, results.get(0).getStatus());
        assertEquals("spring-boot-2.7", results.get(0).getWeavingName());
        // jedis is a known artifact whose version fits no range, so the status is VERSION_MISMATCH
        // while a candidate name is still reported.
        assertEquals(Status.VERSION_MISMATCH, results.get(1).getStatus());
        assertEquals("jedis-3.2", results.get(1).getWeavingName());
        // The same artifactId under another groupId is not a match.
        assertEquals(Status.NO_MATCH, results.get(2).getStatus(), "a groupId that fits no candidate");
        assertEquals(Status.NO_MATCH, results.get(3).getStatus());
        assertNull(results.get(3).getWeavingName());
        // A null version takes the last candidate, and an empty version at index 5 is handled the
        // same way.
        assertEquals(Status.MATCHED, results.get(4).getStatus(), "an unresolved version takes the last candidate");
        assertEquals("lettuce-6.2", results.get(4).getWeavingName());
        assertEquals("okhttp-2.7", results.get(5).getWeavingName(), "the last candidate of its own groupId");
        assertEquals(Status.NO_MATCH, results.get(6).getStatus(), "an unresolved version with a groupId that fits none");
    }

    @Test
    void artifactIdIsInferredFromTheFileName() {
        // No groupId or artifactId is set, so "kafka-clients-3.1.0.jar" alone must lead to the
        // kafka-clients module.
        Component fromFile = new Component();
        fromFile.setName("kafka-clients-3.1.0.jar");
        fromFile.setVersion("3.1.0");
        MatchResult r = matcher.match(List.of(fromFile)).get(0);
        assertEquals(Status.MATCHED, r.getStatus());
        assertEquals("kafka-clients-2.4.0", r.getWeavingName());
    }

    @Test
    void weavingValueLeavesOutModulesThatAnotherMatchIncludes() {
        List<MatchResult> results = matcher.match(List.of(
            lib("org.apache.tomcat.embed", "tomcat-embed-core", "9.0.68"),
            lib("org.springframework.boot", "spring-boot", "2.7.5"),
            lib("io.reactivex.rxjava2", "rxjava", "2.2.21"),
            lib("org.apache.kafka", "kafka-clients", "3.1.0")));

        // Tomcat and rxjava are left out because spring-boot-2.7 includes them, and the remaining
        // names keep input order.
        assertEquals("spring-boot-2.7,kafka-clients-2.4.0", matcher.resolveWeavingValue(results));
        // Only spring-boot-2.7 counts as essential here, so kafka-clients drops out.
        assertEquals("spring-boot-2.7", matcher.resolveEssentialWeavingValue(results));
        // The auto-module map points each included module, here tomcat9, at the match that pulls
        // it in.
        assertEquals("spring-boot-2.7", matcher.resolveEssentialAutoModules(results).get("tomcat9"));

        Map<String, List<WeavingModule>> additional = matcher.resolveAdditionalByCategory(results);
        // Only kafka's category is left, because rxjava2 is already covered by spring-boot.
        assertEquals(List.of("Message Queue Tracing"), List.copyOf(additional.keySet()), "rxjava2 is auto-included");
    }
}
