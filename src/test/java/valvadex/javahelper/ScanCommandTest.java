package valvadex.javahelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valvadex.javahelper.TestSupport.Run;

/**
 * Jobs 6-8: the SBOM table, SPDX JSON and bytecode scan, and the rules of how libraries are found.
 */
class ScanCommandTest {

    /**
     * Not static, so JUnit gives each test its own folder and inputs of one test never show up in
     * another.
     */
    @TempDir
    Path tmp;

    private static boolean hasRow(String table, String name, String version) {
        // A row counts when name, spaces, version, spaces and java-archive follow in turn from the
        // start of a line; (?m) makes ^ match at each line and Pattern.quote keeps the dots in
        // 3.1.0 literal.
        return Pattern.compile("(?m)^" + Pattern.quote(name) + " +" + Pattern.quote(version) + " +java-archive")
            .matcher(table).find();
    }

    private Run scan(String... args) {
        // One slot in front holds scan; the given arguments follow it.
        String[] all = new String[args.length + 1];
        all[0] = "scan";
        System.arraycopy(args, 0, all, 1, args.length);
        return TestSupport.run(all);
    }

    @Test
    void scanListsTheJarsOfAFolderTree() throws Exception {
        // The JAR sits two folders down, so it is reached only with -r; the text file beside it
        // must not become a row.
        TestSupport.mavenJar(tmp.resolve("a/b"), "org.apache.kafka", "kafka-clients", "3.1.0");
        Files.writeString(tmp.resolve("notes.txt"), "not a jar");

        Run r = scan(tmp.toString(), "-r");
        assertEquals(0, r.exit());
        assertTrue(r.out().startsWith("NAME"));
        assertTrue(hasRow(r.out(), "kafka-clients", "3.1.0"), r.out());
        assertFalse(r.out().contains("notes"));
    }

    @Test
    void embeddedLibrariesOfFatJarsAndWarsAreListed() throws Exception {
        Map<String, byte[]> boot = new LinkedHashMap<>();
        // spring-context is an empty JAR with no pom or manifest values, so the test expects its
        // name and version from the entry file name.
        boot.put("BOOT-INF/lib/spring-context-5.3.39.jar",
            Files.readAllBytes(TestSupport.jar(tmp.resolve("x/spring-context-5.3.39.jar"), Map.of(), null)));
        boot.put("BOOT-INF/lib/jedis-2.8.0.jar",
            Files.readAllBytes(TestSupport.mavenJar(tmp.resolve("x"), "redis.clients", "jedis", "2.8.0")));
        TestSupport.jar(tmp.resolve("in/app.jar"), boot, null);
        TestSupport.jar(tmp.resolve("in/web.war"), TestSupport.entries("WEB-INF/lib/okhttp-3.14.9.jar",
            Files.readAllBytes(TestSupport.mavenJar(tmp.resolve("x"), "com.squareup.okhttp3", "okhttp", "3.14.9"))), null);

        Run r = scan(tmp.resolve("in").toString());
        assertEquals(0, r.exit());
        assertTrue(hasRow(r.out(), "spring-context", "5.3.39"), r.out());
        assertTrue(hasRow(r.out(), "jedis", "2.8.0"), r.out());
        assertTrue(hasRow(r.out(), "okhttp", "3.14.9"), r.out());
        assertFalse(r.out().contains("jarbom-embedded-"), "temp names never show");
    }

    @Test
    void gradleModuleBesideAJarGivesItsCoordinatesUnlessMavenHasThem() throws Exception {
        // mylib has no pom, so its module file supplies group, module and version 2.3.1 instead of
        // the 2.3 in the file name; kafka-clients has a pom, so its module file is expected to be
        // ignored.
        TestSupport.jar(tmp.resolve("mylib-2.3.jar"), Map.of(), null);
        Files.writeString(tmp.resolve("mylib-2.3.module"),
            "{\"component\":{\"group\":\"com.example\",\"module\":\"mylib\",\"version\":\"2.3.1\"}}");
        TestSupport.mavenJar(tmp, "org.apache.kafka", "kafka-clients", "3.1.0");
        Files.writeString(tmp.resolve("kafka-clients-3.1.0.module"),
            "{\"component\":{\"group\":\"other\",\"module\":\"other\",\"version\":\"9\"}}");

        Run r = scan(tmp.toString());
        assertTrue(hasRow(r.out(), "mylib", "2.3.1"), r.out());
        assertTrue(hasRow(r.out(), "kafka-clients", "3.1.0"), r.out());
        assertFalse(r.out().contains("other"));

        Run spdx = scan(tmp.toString(), "-f", "spdx-json");
        assertTrue(spdx.out().contains("\"pkg:maven/com.example/mylib@2.3.1\""));
    }

    @Test
    void versionIsTakenFromTheFileNameOnlyWhenItLooksLikeOne() throws Exception {
        // util-4.5.6 is expected to give 4.5.6, guava-31.1-jre with its -jre tail gives unknown,
        // and tool-x takes 7.1 from Implementation-Version; in every case the name is the whole
        // file stem.
        TestSupport.jar(tmp.resolve("util-4.5.6.jar"), Map.of(), null);
        TestSupport.jar(tmp.resolve("guava-31.1-jre.jar"), Map.of(), null);
        TestSupport.jar(tmp.resolve("tool-x.jar"), Map.of(), Map.of("Implementation-Version", "7.1"));

        Run r = scan(tmp.toString());
        assertTrue(hasRow(r.out(), "util-4.5.6", "4.5.6"), r.out());
        assertTrue(hasRow(r.out(), "guava-31.1-jre", "unknown"), r.out());
        assertTrue(hasRow(r.out(), "tool-x", "7.1"), r.out());
    }

    @Test
    void spdxJsonGoesToTheFile() throws Exception {
        // One JAR named okhttp-3.14.9.jar holds okhttp's pom.properties and an Apache license
        // file, two acme poms with different license text in pom.xml, and two jedis JARs under
        // BOOT-INF/lib.
        Map<String, byte[]> entries = TestSupport.pom("com.squareup.okhttp3", "okhttp", "3.14.9");
        entries.put("META-INF/LICENSE-APACHE.txt", "Apache License".getBytes(StandardCharsets.UTF_8));
        entries.putAll(TestSupport.pom("org.acme", "acme-core", "1.0"));
        entries.put("META-INF/maven/org.acme/acme-core/pom.xml",
            "<project><!-- LIABILITY IS LIMITED --></project>".getBytes(StandardCharsets.UTF_8));
        entries.putAll(TestSupport.pom("org.acme", "acme-mit", "1.0"));
        entries.put("META-INF/maven/org.acme/acme-mit/pom.xml",
            "<project><license>MIT</license></project>".getBytes(StandardCharsets.UTF_8));
        entries.put("BOOT-INF/lib/jedis-2.8.0.jar",
            Files.readAllBytes(TestSupport.mavenJar(tmp.resolve("x"), "redis.clients", "jedis", "2.8.0")));
        entries.put("BOOT-INF/lib/jedis-3.0.0.jar",
            Files.readAllBytes(TestSupport.mavenJar(tmp.resolve("x"), "redis.clients", "jedis", "3.0.0")));
        Path jar = TestSupport.jar(tmp.resolve("okhttp-3.14.9.jar"), entries, null);
        Path out = tmp.resolve("sbom.json");

        Run r = scan(jar.toString(), "-f", "spdx-json", "-o", out.toString());
        assertEquals(0, r.exit());
        // With -o the JSON goes only to the file, so standard output stays empty.
        assertEquals("", r.out());

        JsonNode doc = new ObjectMapper().readTree(out.toFile());
        assertEquals("SPDX-2.3", doc.get("spdxVersion").asText());
        assertEquals("SPDXRef-DOCUMENT", doc.get("SPDXID").asText());
        // created is in UTC to whole seconds with a trailing Z.
        assertTrue(doc.get("creationInfo").get("created").asText().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        JsonNode okhttp = doc.get("packages").get(0);
        assertEquals("SPDXRef-Package-com.squareup.okhttp3-okhttp-3.14.9", okhttp.get("SPDXID").asText());
        assertEquals("3.14.9", okhttp.get("versionInfo").asText());
        assertEquals("Apache-2.0", okhttp.get("licenseDeclared").asText());
        assertEquals("pkg:maven/com.squareup.okhttp3/okhttp@3.14.9",
            okhttp.get("externalRefs").get(0).get("referenceLocator").asText());
        byte[] bytes = Files.readAllBytes(jar);
        assertEquals("SHA256", okhttp.get("checksums").get(0).get("algorithm").asText());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)),
            okhttp.get("checksums").get(0).get("checksumValue").asText());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes)),
            okhttp.get("checksums").get(1).get("checksumValue").asText());

        Map<String, String> licenseById = new LinkedHashMap<>();
        doc.get("packages").forEach(p -> licenseById.put(p.get("SPDXID").asText(), p.get("licenseDeclared").asText()));
        assertEquals(doc.get("packages").size(), licenseById.size(), "each package has its own SPDXID");
        assertEquals("NOASSERTION", licenseById.get("SPDXRef-Package-org.acme-acme-core-1.0"), "LIMITED is not MIT");
        assertEquals("MIT", licenseById.get("SPDXRef-Package-org.acme-acme-mit-1.0"));

        String relationships = doc.get("relationships").toString();
        String okhttpId = "SPDXRef-Package-com.squareup.okhttp3-okhttp-3.14.9";
        // Both nested jedis versions need a DEPENDS_ON from okhttp; the serialized JSON is matched
        // with its fields in this exact order.
        for (String jedis : new String[] {"2.8.0", "3.0.0"}) {
            assertTrue(relationships.contains("{\"spdxElementId\":\"" + okhttpId
                + "\",\"relationshipType\":\"DEPENDS_ON\",\"relatedSpdxElement\":\"SPDXRef-Package-redis.clients-jedis-"
                + jedis + "\"}"), relationships);
        }
        // The document must DESCRIBE the scanned JAR.
        assertTrue(relationships.contains(
            "{\"spdxElementId\":\"SPDXRef-DOCUMENT\",\"relationshipType\":\"DESCRIBES\",\"relatedSpdxElement\":\"" + okhttpId + "\"}"));
    }

    @Test
    void bytecodeScanAddsTheLibrariesTheClassesReferTo() throws Exception {
        // The three sources compile together so UsesLogger can link; the two library classes are
        // then removed, leaving only UsesLogger's references to them, and a file that is not a
        // class is added beside it.
        Map<String, byte[]> classes = TestSupport.compile(tmp.resolve("classes"), Map.of(
            "org.slf4j.Logger", "package org.slf4j; public interface Logger { void info(String s); }",
            "com.google.common.collect.ImmutableList", "package com.google.common.collect; public class ImmutableList { }",
            "demo.UsesLogger", "package demo; public class UsesLogger {"
                + " void log(org.slf4j.Logger l) { l.info(\"x\"); java.util.List.of(); }"
                + " Object list() { return new com.google.common.collect.ImmutableList(); } }"));
        classes.remove("org/slf4j/Logger.class");
        classes.remove("com/google/common/collect/ImmutableList.class");
        classes.put("demo/Broken.class", "not a class file".getBytes(StandardCharsets.UTF_8));
        Path jar = TestSupport.jar(tmp.resolve("jars/demo-1.0.jar"), classes, null);

        Run plain = scan(jar.toString());
        // Without --bytecode the references inside classes are not followed.
        assertFalse(plain.out().contains("slf4j"));

        Run r = scan(jar.toString(), "--bytecode");
        assertEquals(0, r.exit());
        // slf4j-api and guava come from the org.slf4j and com.google.common packages UsesLogger
        // refers to, with detected-by-bytecode in the version column; its java.util reference
        // yields no row.
        assertTrue(hasRow(r.out(), "slf4j-api", "detected-by-bytecode"), "a broken class is skipped alone: " + r.out());
        assertTrue(hasRow(r.out(), "guava", "detected-by-bytecode"), r.out());
        assertFalse(r.out().contains("java.util"));
    }

    @Test
    void unknownFormatFails() throws Exception {
        Path jar = TestSupport.mavenJar(tmp, "redis.clients", "jedis", "2.8.0");
        // xml is rejected with exit code 1 and a message on stderr.
        Run r = scan(jar.toString(), "-f", "xml");
        assertEquals(1, r.exit());
        assertTrue(r.err().contains("Unsupported format: xml"));
    }
}
