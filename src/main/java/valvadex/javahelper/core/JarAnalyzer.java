package valvadex.javahelper.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.Hash;
import valvadex.javahelper.model.License;
import valvadex.javahelper.model.SbomDocument;
import valvadex.javahelper.util.HashCalculator;

/**
 * JAR 파일 분석의 핵심 클래스
 */
public class JarAnalyzer {
    
    /**
     * Computes the SHA-256 and MD5 digests stored on components read from files, including nested
     * jars once they have been copied out to disk.
     */
    private final HashCalculator hashCalculator;
    /**
     * Used only when bytecode analysis is on; it supplies library names that
     * extractBytecodeDependencies turns into components.
     */
    private final BytecodeAnalyzer bytecodeAnalyzer;

    // Gradle module metadata 파서 (공유 인스턴스)
    private static final ObjectMapper MODULE_MAPPER = new ObjectMapper();

    /**
     * Each analyzer owns its own helpers; only the Gradle metadata parser is shared statically
     * between instances.
     */
    public JarAnalyzer() {
        this.hashCalculator = new HashCalculator();
        this.bytecodeAnalyzer = new BytecodeAnalyzer();
    }
    
    /**
     * 대상 디렉토리나 JAR 파일을 분석하여 SBOM 문서 생성
     */
    public SbomDocument analyze(File target, boolean recursive, boolean verbose) throws IOException {
        // Same as the four-argument form with bytecode analysis switched off.
        return analyze(target, recursive, verbose, false);
    }
    
    /**
     * All progress text goes to standard error and only when verbose is true; the returned
     * document is the only result.
     */
    public SbomDocument analyze(File target, boolean recursive, boolean verbose, boolean bytecodeAnalysis) throws IOException {
        if (verbose) {
            System.err.println("Starting analysis of: " + target.getAbsolutePath());
        }
        
        // The document is named after the target's last path element, e.g. a directory /opt/app
        // gives app and a single file lib.jar gives lib.jar.
        SbomDocument document = new SbomDocument(target.getName());
        
        // JAR 파일들을 찾아서 분석
        List<File> jarFiles = findJarFiles(target, recursive);
        
        if (verbose) {
            System.err.println("Found " + jarFiles.size() + " JAR files to analyze");
        }
        
        // Holds keys from generateComponentId for the whole run. A library bundled in two archives
        // is therefore added once, and only the first archive that brings it gets a DEPENDS_ON
        // link to it.
        Set<String> processedComponents = new HashSet<>();
        
        // Archives are handled in the order findJarFiles returned them, and that order decides
        // which copy of a duplicate component is kept.
        for (File jarFile : jarFiles) {
            try {
                if (verbose) {
                    System.err.println("Analyzing: " + jarFile.getName());
                }
                
                // 메인 컴포넌트 분석 (Fat JAR인 경우에도)
                Component mainComponent = analyzeJarFile(jarFile, bytecodeAnalysis, verbose);
                // Gradle module metadata 보강 (Maven pom.properties 부재 시 distribution jar 도 귀속 가능)
                enrichFromGradleModuleMetadata(mainComponent, jarFile);
                // 버전이 "unknown"이면 파일명에서 숫자로 시작하는 버전 추출 시도
                if (mainComponent.getVersion() == null || "unknown".equals(mainComponent.getVersion())) {
                    // extractVersionFromFilename returns the string unknown instead of null when
                    // nothing matches, and the checks below reject it. For foo-Final.1.jar the
                    // candidate Final.1 passes isVersionPattern but fails the leading-digit test
                    // here, while 4.2.0 from foo-4.2.0.jar is taken.
                    String versionFromFilename = extractVersionFromFilename(jarFile.getName());
                    if (versionFromFilename != null && !versionFromFilename.isEmpty() && 
                        !"unknown".equals(versionFromFilename) && 
                        Character.isDigit(versionFromFilename.charAt(0))) {
                        mainComponent.setVersion(versionFromFilename);
                    }
                }
                // Computed only after the Gradle and filename fill-ins, because those can change
                // the name, groupId and version and so the key.
                String mainComponentId = generateComponentId(mainComponent);
                
                if (!processedComponents.contains(mainComponentId)) {
                    document.addComponent(mainComponent);
                    processedComponents.add(mainComponentId);
                    
                    // DESCRIBES 관계 추가
                    SbomDocument.Relationship relationship = new SbomDocument.Relationship(
                        "SPDXRef-DOCUMENT", "DESCRIBES", generateSpdxId(mainComponent));
                    document.addRelationship(relationship);
                }
                
                // 중첩된 JAR 분석 (Fat JAR의 경우)
                List<Component> embeddedComponents = analyzeEmbeddedJars(jarFile, bytecodeAnalysis, verbose);
                
                // Embedded components arrive in archive entry order; each one is added and linked
                // only if its key has not been seen anywhere in the run.
                for (Component embeddedComponent : embeddedComponents) {
                    String embeddedId = generateComponentId(embeddedComponent);
                    
                    // 중복 체크 - 같은 groupId+name+version은 하나만 포함
                    if (!processedComponents.contains(embeddedId)) {
                        document.addComponent(embeddedComponent);
                        processedComponents.add(embeddedId);
                        
                        // DEPENDS_ON 관계 추가 (메인 JAR가 임베디드 라이브러리에 의존)
                        SbomDocument.Relationship depRelationship = new SbomDocument.Relationship(
                            generateSpdxId(mainComponent), "DEPENDS_ON", generateSpdxId(embeddedComponent));
                        document.addRelationship(depRelationship);
                        
                        // DESCRIBES 관계도 유지 (모든 컴포넌트는 문서에서 기술됨)
                        SbomDocument.Relationship descRelationship = new SbomDocument.Relationship(
                            "SPDXRef-DOCUMENT", "DESCRIBES", generateSpdxId(embeddedComponent));
                        document.addRelationship(descRelationship);
                    }
                }

                // Maven 의존성 추출 및 분석
                try (var jarFileHandle = new JarFile(jarFile)) {
                    // The archive is reopened because analyzeJarFile closed its handle. This pass
                    // also meets the archive's own pom.properties; when the main component took
                    // its coordinates from that same file, the keys match and no second component
                    // is added.
                    List<Component> mavenDependencies = extractAllMavenDependencies(jarFileHandle, verbose);

                    for (Component dep : mavenDependencies) {
                        String depId = generateComponentId(dep);
                        if (!processedComponents.contains(depId)) {
                            document.addComponent(dep);
                            processedComponents.add(depId);

                            // 의존성 관계 추가
                            SbomDocument.Relationship depRelationship = new SbomDocument.Relationship(
                                generateSpdxId(mainComponent), "DEPENDS_ON", generateSpdxId(dep));
                            document.addRelationship(depRelationship);

                            SbomDocument.Relationship descRelationship = new SbomDocument.Relationship(
                                "SPDXRef-DOCUMENT", "DESCRIBES", generateSpdxId(dep));
                            document.addRelationship(descRelationship);
                        }
                    }
                } catch (Exception e) {
                    // A failure here keeps the main and embedded components already added; only
                    // the Maven pass for this archive is lost.
                    if (verbose) {
                        System.err.println("Error analyzing Maven dependencies: " + e.getMessage());
                    }
                }
                
                // 바이트코드 분석
                if (bytecodeAnalysis) {
                    // Bytecode-derived components have no groupId and the fixed version
                    // detected-by-bytecode, so their key is unknown:<name>:detected-by-bytecode
                    // and each name is added once per run.
                    try (var jarFileHandle = new JarFile(jarFile)) {
                        List<Component> bytecodeDeps = extractBytecodeDependencies(jarFileHandle, verbose);
                        for (Component dep : bytecodeDeps) {
                            String depId = generateComponentId(dep);
                            if (!processedComponents.contains(depId)) {
                                document.addComponent(dep);
                                processedComponents.add(depId);
                                // 바이트코드 분석으로 발견된 의존성 관계 추가
                                SbomDocument.Relationship depRelationship = new SbomDocument.Relationship(
                                    generateSpdxId(mainComponent), "DEPENDS_ON", generateSpdxId(dep));
                                document.addRelationship(depRelationship);
                                
                                SbomDocument.Relationship descRelationship = new SbomDocument.Relationship(
                                    "SPDXRef-DOCUMENT", "DESCRIBES", generateSpdxId(dep));
                                document.addRelationship(descRelationship);
                            }
                        }
                    } catch (Exception e) {
                        if (verbose) {
                            System.err.println("Error analyzing bytecode dependencies: " + e.getMessage());
                        }
                    }
                }
                
            } catch (Exception e) {
                // Reached, for example, when analyzeJarFile cannot open the archive as a zip.
                // Components already added stay, and the loop moves on to the next archive.
                if (verbose) {
                    System.err.println("Error analyzing " + jarFile.getName() + ": " + e.getMessage());
                }
                // 개별 JAR 파일 오류는 전체 분석을 중단하지 않음
            }
        }
        
        if (verbose) {
            System.err.println("Total components found: " + document.getComponents().size());
        }
        
        // The document can be empty, e.g. when the target is a file with another extension or a
        // directory whose listing fails.
        return document;
    }
    
    /**
     * A single file counts only with a jar, war or ear suffix. A directory is walked, descending
     * into subdirectories only when recursive is true. Anything else, including a path that does
     * not exist, yields an empty list.
     */
    private List<File> findJarFiles(File target, boolean recursive) {
        List<File> jarFiles = new ArrayList<>();
        
        if (target.isFile() && isJarFile(target)) {
            jarFiles.add(target);
        } else if (target.isDirectory()) {
            findJarFilesInDirectory(target, jarFiles, recursive);
        }
        
        return jarFiles;
    }
    
    private void findJarFilesInDirectory(File directory, List<File> jarFiles, boolean recursive) {
        // listFiles returns null on an I/O error or when the path is not a directory, and that
        // directory is then skipped. The order follows listFiles, which is not sorted.
        File[] files = directory.listFiles();
        if (files == null) return;
        
        for (File file : files) {
            if (file.isFile() && isJarFile(file)) {
                jarFiles.add(file);
            } else if (file.isDirectory() && recursive) {
                findJarFilesInDirectory(file, jarFiles, recursive);
            }
        }
    }
    
    private boolean isJarFile(File file) {
        // The suffix test ignores case, so APP.WAR qualifies, but the content is not checked; a
        // misnamed file fails later when it is opened as a jar.
        String name = file.getName().toLowerCase();
        return name.endsWith(".jar") || name.endsWith(".war") || name.endsWith(".ear");
    }
    
    /**
     * Starts from file-based defaults and lets metadata overwrite them in this order:
     * pom.properties, then the manifest, then license entries. An archive that cannot be opened as
     * a jar makes this method throw after the hashes are computed.
     */
    private Component analyzeJarFile(File jarFile, boolean bytecodeAnalysis, boolean verbose) throws IOException {
        Component component = new Component();
        
        // 기본 정보 설정
        component.setName(getFileNameWithoutExtension(jarFile.getName()));
        component.setVersion("unknown");
        component.setDownloadLocation("NOASSERTION");
        component.setCopyrightText("NOASSERTION");
        
        // 해시 계산
        try {
            // Both digests are added only after both calls succeed, so if either throws the
            // component gets no hash at all.
            String sha256 = hashCalculator.calculateSHA256(jarFile);
            String md5 = hashCalculator.calculateMD5(jarFile);
            component.addHash(new Hash("SHA-256", sha256));
            component.addHash(new Hash("MD5", md5));
        } catch (Exception e) {
            // 해시 계산 실패는 무시
        }
        
        // JAR 파일 분석
        try (var jar = new JarFile(jarFile)) {
            
            // Maven 메타데이터 확인
            extractMavenMetadata(jar, component);
            
            // MANIFEST 정보 확인
            extractManifestInfo(jar, component);
            
            // 라이선스 정보 추출
            extractLicenseInfo(jar, component);
        }
        
        // 이름이 설정되지 않았으면 파일명 사용
        if (component.getName() == null) {
            component.setName(getFileNameWithoutExtension(jarFile.getName()));
        }
        
        // 추가 정보 설정
        component.addProperty("file_name", jarFile.getName());
        // Recorded after the jar handle is closed. For an embedded jar these values describe the
        // temporary copy until analyzeEmbeddedJar adds its own file entries.
        component.addProperty("file_size", String.valueOf(jarFile.length()));
        component.addProperty("file_path", jarFile.getAbsolutePath());
        
        return component;
    }
    
    /**
     * Fills groupId, artifactId, name and version from one chosen pom.properties, and builds a
     * pkg:maven purl when all three are present. An error keeps whatever had been set before it.
     */
    private void extractMavenMetadata(JarFile jar, Component component) {
        try {
            JarEntry pomPropsEntry = null;
            String jarName = jar.getName();
            // The expected artifactId is the archive name minus its last extension.
            // commons-lang3.jar gives commons-lang3, which matches
            // META-INF/maven/org.apache.commons/commons-lang3/pom.properties. For
            // commons-lang3-3.12.0.jar the expectation is commons-lang3-3.12.0, no path contains
            // it, and the first pom.properties in entry order is used. A temporary embedded copy
            // has a generated name and falls back the same way.
            String expectedArtifactId = getFileNameWithoutExtension(
                jarName.substring(jarName.lastIndexOf('/') + 1));
            
            // 1. 모든 pom.properties 엔트리 검색
            for (JarEntry entry : Collections.list(jar.entries())) {
                String entryName = entry.getName();
                // The pattern needs a path segment between META-INF/maven/ and pom.properties, so
                // a pom.properties placed directly under META-INF/maven is ignored.
                if (entryName.matches("META-INF/maven/.*/pom\\.properties")) {
                    // artifactId가 JAR 파일명과 일치하는 것을 우선 선택
                    if (entryName.contains("/" + expectedArtifactId + "/")) {
                        pomPropsEntry = entry;
                        break; // 정확한 매치를 찾으면 즉시 종료
                    }
                    if (pomPropsEntry == null) {
                        pomPropsEntry = entry; // 첫 번째 매치 저장
                    }
                }
            }
            
            // 2. 선택된 pom.properties 처리
            if (pomPropsEntry != null) {
                Properties props = new Properties();
                try (InputStream is = jar.getInputStream(pomPropsEntry)) {
                    props.load(is);
                    
                    String groupId = props.getProperty("groupId");
                    String artifactId = props.getProperty("artifactId");
                    String version = props.getProperty("version");
                    
                    // Each coordinate is copied only when present, so a missing version keeps
                    // unknown and a missing artifactId keeps the file-based name.
                    if (groupId != null) component.setGroupId(groupId);
                    if (artifactId != null) {
                        component.setArtifactId(artifactId);
                        component.setName(artifactId);
                    }
                    if (version != null) component.setVersion(version);
                    
                    // Package URL 생성
                    if (groupId != null && artifactId != null && version != null) {
                        String purl = String.format("pkg:maven/%s/%s@%s", groupId, artifactId, version);
                        component.setPackageUrl(purl);
                    }
                }
            }
        } catch (Exception e) {
            // Maven 메타데이터를 읽을 수 없는 경우 무시
        }
    }
    
    /**
     * Turns each pom.properties in the archive into a library component and keeps the first one
     * seen for each groupId:artifactId. Two versions of one artifact in the same archive therefore
     * give a single component. A failure on one entry skips only that entry.
     */
    private List<Component> extractAllMavenDependencies(JarFile jar, boolean verbose) {
        List<Component> dependencies = new ArrayList<>();
        Set<String> processedArtifacts = new HashSet<>();
        
        try {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String entryName = entry.getName();
                if (entryName.matches("META-INF/maven/.*/pom\\.properties")) {
                    try {
                        // Returns null when groupId or artifactId is missing, and such entries are
                        // dropped here.
                        Component dependency = extractDependencyFromPomProperties(jar, entry);
                        if (dependency != null) {
                            // groupId:artifactId 기준으로 중복 제거
                            String artifactKey = dependency.getGroupId() + ":" + dependency.getArtifactId();
                            if (!processedArtifacts.contains(artifactKey)) {
                                dependencies.add(dependency);
                                processedArtifacts.add(artifactKey);
                                if (verbose) {
                                    System.err.println("  Found dependency: " + dependency.getName() + " "
                                        + dependency.getVersion());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (verbose) {
                            System.err.println("  Error extracting dependency from " + entryName + ": " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (verbose) {
                System.err.println("Error scanning Maven dependencies: " + e.getMessage());
            }
        }
        
        return dependencies;
    }
    
    /**
     * Builds a component of type library from the three coordinates; a missing version becomes
     * unknown, and then no purl is set.
     */
    private Component extractDependencyFromPomProperties(JarFile jar, JarEntry pomPropsEntry) throws IOException {
        Properties props = new Properties();
        try (InputStream is = jar.getInputStream(pomPropsEntry)) {
            props.load(is);
        }
        
        String groupId = props.getProperty("groupId");
        String artifactId = props.getProperty("artifactId");
        String version = props.getProperty("version");
        
        if (groupId != null && artifactId != null) {
            Component dependency = new Component();
            dependency.setGroupId(groupId);
            dependency.setArtifactId(artifactId);
            dependency.setName(artifactId);
            dependency.setVersion(version != null ? version : "unknown");
            dependency.setType("library");
            dependency.setDownloadLocation("NOASSERTION");
            dependency.setCopyrightText("NOASSERTION");
            
            if (version != null) {
                String purl = String.format("pkg:maven/%s/%s@%s", groupId, artifactId, version);
                dependency.setPackageUrl(purl);
            }
            
            dependency.addProperty("dependency_type", "maven");
            dependency.addProperty("pom_path", pomPropsEntry.getName());
            
            // 같은 디렉토리의 pom.xml에서 라이선스 추출 시도
            String pomXmlPath = pomPropsEntry.getName().replace("pom.properties", "pom.xml");
            try {
                // The pom.xml path comes from replacing the file name in the same directory, e.g.
                // META-INF/maven/g/a/pom.properties becomes META-INF/maven/g/a/pom.xml. Archives
                // without a pom.xml simply get no license from it.
                JarEntry pomXmlEntry = jar.getJarEntry(pomXmlPath);
                if (pomXmlEntry != null) {
                    extractLicenseFromPom(jar, pomXmlEntry, dependency);
                }
            } catch (Exception e) {
                // pom.xml을 읽을 수 없는 경우 무시
            }
            
            // Ensures each Maven-derived component carries at least one license entry, NOASSERTION
            // when the pom supplied none.
            if (dependency.getLicenses().isEmpty()) {
                License unknownLicense = new License("NOASSERTION");
                unknownLicense.setName("No license information available");
                dependency.addLicense(unknownLicense);
            }
            
            return dependency;
        }
        
        return null;
    }
    
    private void extractLicenseFromPom(JarFile jar, JarEntry pomXmlEntry, Component component) {
        try (InputStream is = jar.getInputStream(pomXmlEntry)) {
            // pom.xml 앞부분만 읽어 라이선스 키워드 검색
            byte[] buffer = new byte[8192];
            // A single read fills at most 8192 bytes and may return fewer, so a licenses block
            // further into the file is not seen. Bytes are decoded with the platform default
            // charset. An empty stream returns -1, the String constructor then throws, and the
            // catch leaves the license for the caller to default.
            int length = is.read(buffer);
            String pomContent = new String(buffer, 0, length);
            
            // The checks run in this order and only the first match adds a license. A pom naming
            // both Apache and MIT is recorded as Apache-2.0. MIT must stand as a whole word, so
            // "LIMITED" does not count.
            if (pomContent.contains("Apache License") || pomContent.contains("Apache-2.0")) {
                License license = new License("Apache-2.0");
                license.setName("Apache License 2.0");
                component.addLicense(license);
            } else if (pomContent.contains("MIT License") || pomContent.matches("(?s).*\\bMIT\\b.*")) {
                License license = new License("MIT");
                license.setName("MIT License");
                component.addLicense(license);
            } else if (pomContent.contains("GPL")) {
                // This is a plain substring test, so text naming LGPL or AGPL is also recorded as
                // GPL.
                License license = new License("GPL");
                license.setName("GNU General Public License");
                component.addLicense(license);
            } else if (pomContent.contains("BSD")) {
                License license = new License("BSD");
                license.setName("BSD License");
                component.addLicense(license);
            }
        } catch (Exception e) {
            // pom.xml 라이선스 추출 실패는 무시
        }
    }
    
    /**
     * Implementation-Version fills the version only while it is still unknown, so a pom.properties
     * version wins. Implementation-Vendor, when present, replaces the supplier. Main-Class is kept
     * as a property.
     */
    private void extractManifestInfo(JarFile jar, Component component) {
        try {
            Manifest manifest = jar.getManifest();
            if (manifest != null) {
                Attributes attrs = manifest.getMainAttributes();
                
                // 구현 정보 추출
                String implTitle = attrs.getValue("Implementation-Title");
                String implVersion = attrs.getValue("Implementation-Version");
                String implVendor = attrs.getValue("Implementation-Vendor");
                
                if (component.getName() == null && implTitle != null) {
                    component.setName(implTitle);
                }
                if ("unknown".equals(component.getVersion()) && implVersion != null) {
                    component.setVersion(implVersion);
                }
                if (implVendor != null) {
                    component.setSupplier(implVendor);
                }
                
                // 기타 정보 저장
                String mainClass = attrs.getValue("Main-Class");
                if (mainClass != null) {
                    component.addProperty("main_class", mainClass);
                }
            }
        } catch (Exception e) {
            // MANIFEST를 읽을 수 없는 경우 무시
        }
    }
    
    private void extractLicenseInfo(JarFile jar, Component component) {
        try {
            // 일반적인 라이선스 파일들 확인
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName().toLowerCase();
                if (name.contains("license") || name.contains("licence") || 
                    name.contains("notice") || name.contains("copyright")) {
                    
                    License license = new License();
                    if (name.contains("apache")) {
                        license.setId("Apache-2.0");
                        license.setName("Apache License 2.0");
                    } else if (name.contains("mit")) {
                        license.setId("MIT");
                        license.setName("MIT License");
                    } else {
                        license.setId("NOASSERTION");
                        license.setName("License file found: " + entry.getName());
                    }
                    
                    component.addLicense(license);
                    return; // 첫 번째 라이선스 파일만 처리
                }
            }
            
            // 라이선스를 찾을 수 없으면 기본값 설정
            License unknownLicense = new License("NOASSERTION");
            unknownLicense.setName("No license information found");
            component.addLicense(unknownLicense);
        } catch (Exception e) {
            // 라이선스 정보를 읽을 수 없는 경우 기본값 설정
            License unknownLicense = new License("NOASSERTION");
            unknownLicense.setName("License extraction failed");
            component.addLicense(unknownLicense);
        }
    }
    
    /**
     * Strips only the text after the last dot: spring-context-5.3.39.jar gives
     * spring-context-5.3.39, and a.b.jar gives a.b. A name with no dot, or whose only dot is the
     * first character as in .jar, is returned unchanged.
     */
    private String getFileNameWithoutExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0) {
            return fileName.substring(0, lastDot);
        }
        return fileName;
    }
    
    /**
     * Opens the archive once more and analyzes each entry that isEmbeddedJar accepts, in entry
     * order. Nesting is followed one level only, since analyzeEmbeddedJar relies on
     * analyzeJarFile, which does not look for further nested jars. A failing entry is skipped; if
     * the archive cannot be opened, the list is empty.
     */
    private List<Component> analyzeEmbeddedJars(File jarFile, boolean bytecodeAnalysis, boolean verbose) {
        List<Component> embeddedComponents = new ArrayList<>();
        
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String entryName = entry.getName();
                
                // Spring Boot Fat JAR 패턴 확인
                if (isEmbeddedJar(entryName)) {
                    if (verbose) {
                        System.err.println("  Found embedded JAR: " + entryName);
                    }
                    
                    try {
                        Component embeddedComponent = analyzeEmbeddedJar(jar, entry, entryName, bytecodeAnalysis, verbose);
                        if (embeddedComponent != null) {
                            embeddedComponents.add(embeddedComponent);
                        }
                    } catch (Exception e) {
                        if (verbose) {
                            System.err.println("    Error analyzing embedded JAR " + entryName + ": " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (verbose) {
                System.err.println("Error scanning for embedded JARs: " + e.getMessage());
            }
        }
        
        return embeddedComponents;
    }
    
    /**
     * In effect, an entry whose name ends in lower-case .jar qualifies. One without META-INF/
     * passes the third test, and one with it contains a slash and passes the last. Names ending in
     * .JAR, .war or .ear do not qualify.
     */
    private boolean isEmbeddedJar(String entryName) {
            return (entryName.startsWith("BOOT-INF/lib/") && entryName.endsWith(".jar")) || (entryName.startsWith("WEB-INF/lib/") && entryName.endsWith(".jar")) || (entryName.endsWith(".jar") && !entryName.contains("META-INF/")) || // 일반적인 embedded JAR
               (entryName.matches(".*/.*\\.jar$")); // 중첩 디렉토리의 JAR
    }
    
    /**
     * Copies the entry to a temporary file because analyzeJarFile needs a File, analyzes that
     * copy, then replaces the generated name and the file entries with values taken from the entry
     * path. The finally block deletes the copy whether analysis succeeds or throws.
     */
    private Component analyzeEmbeddedJar(JarFile parentJar, JarEntry jarEntry, String entryName, boolean bytecodeAnalysis, boolean verbose) throws IOException {
        // 임베디드 JAR를 임시 파일로 추출
        Path tempFile = null;
        try {
            // The prefix matters: without a pom artifactId, analyzeJarFile names the component
            // after this temporary file, and the rename check below looks for the jarbom-embedded-
            // prefix.
            tempFile = Files.createTempFile("jarbom-embedded-", ".jar");

            // 임시 파일로 복사
            try (InputStream is = parentJar.getInputStream(jarEntry);
                 FileOutputStream fos = new FileOutputStream(tempFile.toFile())) {

                // Streams in 8 KB chunks, so a large nested jar is never held in memory all at
                // once.
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            // 임시 파일을 분석
            Component component = analyzeJarFile(tempFile.toFile(), bytecodeAnalysis, verbose);
            
            // 임베디드 정보 추가
            component.addProperty("embedded_in", parentJar.getName());
            component.addProperty("embedded_path", entryName);
            // ZipEntry.getSize returns -1 when the size is not recorded, so this property can read
            // -1.
            component.addProperty("embedded_size", String.valueOf(jarEntry.getSize()));
            
            // 컴포넌트 이름이 자동 생성된 경우 (unknown이거나 파일명이 jarbom-embedded-로 시작하는 경우) 더 나은 이름 추출
            String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
            // fileName is the part after the last slash; BOOT-INF/lib/spring-context-5.3.39.jar
            // gives spring-context-5.3.39.jar. Without pom.properties the component still carries
            // the jarbom-embedded- name, so it is renamed spring-context with version 5.3.39.
            if (component.getName() == null || 
                "unknown".equals(component.getName()) ||
                component.getName().equals(getFileNameWithoutExtension(fileName)) ||
                component.getName().startsWith("jarbom-embedded-")) {
                // 파일명에서 라이브러리 이름과 버전 분리 (예: spring-context-5.3.39.jar)
                parseNameAndVersionFromFilename(fileName, component);
            }
            
            // name이 null이거나 빈 문자열인 경우 처리
            if (component.getName() == null || component.getName().trim().isEmpty()) {
                component.setName(getFileNameWithoutExtension(fileName));
            }
            
            // extractVersionFromFilename never returns null, so the worst outcome is setting
            // unknown again. Unlike the main-archive path, no leading-digit test applies, so a
            // dotted tail such as Final.1 is accepted.
            if (component.getVersion() == null || "unknown".equals(component.getVersion())) {
                // 파일명에서 버전 추출 시도
                String version = extractVersionFromFilename(fileName);
                if (version != null) {
                    component.setVersion(version);
                }
            }
            
            // The temp copy is deleted below, so the file entries name the nested entry instead
            component.addProperty("file_name", fileName);
            // Uses the !/ separator of jar URLs, e.g. /libs/app.jar!/BOOT-INF/lib/x.jar.
            component.addProperty("file_path", parentJar.getName() + "!/" + entryName);
            return component;
            
        } finally {
            // 임시 파일 정리
            if (tempFile != null) {
                try {
                    // Deletion errors are swallowed, so cleanup never replaces the returned
                    // component or an exception already in flight.
                    Files.deleteIfExists(tempFile);
                } catch (IOException e) {
                    // 임시 파일 삭제 실패는 무시
                }
            }
        }
    }
    
    /**
     * Gradle 모듈 메타데이터({@code <jar>.module}) 가 동거할 때 컴포넌트의 그룹/아티팩트/버전을
     * 보강한다. Maven {@code pom.properties} 가 없는 경우에도 module 파일이 있으면
     * Maven 좌표를 부여할 수 있다.
     *
     * <p>{@code component} 가 이미 groupId 를 갖고 있으면 기존 정보를 우선한다(보강만).</p>
     */
    private void enrichFromGradleModuleMetadata(Component component, File jarFile) {
        // Only components without a groupId are touched, so coordinates that came from
        // pom.properties are never replaced.
        if (component.getGroupId() != null && !component.getGroupId().isEmpty()) {
            return;
        }

        // A File built from a bare name such as app.jar has no parent, and in that case no lookup
        // happens.
        File parent = jarFile.getParentFile();
        if (parent == null) {
            return;
        }

        // The module file sits next to the archive with the extension swapped, e.g.
        // /libs/foo-1.2.jar looks for /libs/foo-1.2.module.
        File moduleFile = new File(parent, getFileNameWithoutExtension(jarFile.getName()) + ".module");
        if (!moduleFile.isFile()) {
            return;
        }

        try {
            JsonNode root = MODULE_MAPPER.readTree(moduleFile);
            // Only the top-level component object is read; group, module and version count only as
            // JSON strings.
            JsonNode comp = root.get("component");
            if (comp == null) {
                return;
            }

            String group = text(comp, "group");
            String module = text(comp, "module");
            String version = text(comp, "version");

            if (group != null) {
                component.setGroupId(group);
            }
            // module replaces the name as well, which changes the key that analyze computes
            // afterwards.
            if (module != null) {
                component.setArtifactId(module);
                component.setName(module);
            }
            // The module version only fills a missing or unknown version, so a version taken
            // earlier from the manifest is kept.
            if (version != null && (component.getVersion() == null || "unknown".equals(component.getVersion()))) {
                component.setVersion(version);
            }

            String g = component.getGroupId();
            String a = component.getArtifactId();
            String v = component.getVersion();
            // The purl is built from the merged values, so a group from the module plus a version
            // from the manifest still yields pkg:maven/g/a@v, while an unknown version leaves no
            // purl.
            if (g != null && a != null && v != null && !"unknown".equals(v)) {
                component.setPackageUrl(String.format("pkg:maven/%s/%s@%s", g, a, v));
            }
        } catch (Exception e) {
            // Gradle module metadata 파싱 실패는 분석 흐름을 막지 않는다.
        }
    }

    /**
     * Returns null both for a missing field and for a non-string value such as a number, so
     * callers treat the two the same.
     */
    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return (v != null && v.isTextual()) ? v.asText() : null;
    }

    /**
     * Splits the stem on hyphens and treats the last part as the version when isVersionPattern
     * accepts it. commons-lang3-3.12.0.jar gives name commons-lang3 and version 3.12.0. For
     * guava-31.1-jre.jar the last part jre fails, so the whole stem becomes the name and the
     * version is left unchanged.
     */
    private void parseNameAndVersionFromFilename(String fileName, Component component) {
        // 확장자 제거
        String nameVersion = getFileNameWithoutExtension(fileName);
        
        // 하이픈으로 나눈 마지막 부분을 버전 후보로 사용
        String[] parts = nameVersion.split("-");
        if (parts.length >= 2) {
            // 마지막 부분이 버전 형식인지 확인 (숫자로 시작하거나 dot을 포함)
            String lastPart = parts[parts.length - 1];
            if (isVersionPattern(lastPart)) {
                // 이름 부분 재구성 (마지막 버전 부분을 제외한 나머지를 합침)
                String name = String.join("-", Arrays.copyOf(parts, parts.length - 1));
                component.setName(name);
                component.setVersion(lastPart);
                return;
            }
        }
        
        // 버전을 분리할 수 없는 경우 전체를 이름으로 사용
        component.setName(nameVersion);
    }
    
    /**
     * Uses the same split as parseNameAndVersionFromFilename but returns only the version. It
     * returns the literal unknown when the stem has no hyphen or its last part fails
     * isVersionPattern.
     */
    private String extractVersionFromFilename(String fileName) {
        String nameVersion = getFileNameWithoutExtension(fileName);
        String[] parts = nameVersion.split("-");
        if (parts.length >= 2) {
            String lastPart = parts[parts.length - 1];
            if (isVersionPattern(lastPart)) {
                return lastPart;
            }
        }
        return "unknown";
    }
    
    /**
     * 바이트코드 분석을 통한 의존성 추출
     */
    private List<Component> extractBytecodeDependencies(JarFile jar, boolean verbose) {
        List<Component> dependencies = new ArrayList<>();

        try {
            // The analyzer returns a set, so each name appears once per archive; any failure
            // leaves the list empty.
            Set<String> bytecodeLibraries = bytecodeAnalyzer.analyzeDependencies(jar, verbose);

            for (String libraryName : bytecodeLibraries) {
                Component component = new Component();
                // No groupId, purl or hashes are set, so these components are told apart only by
                // name and the fixed version.
                component.setType("java-archive");

                component.setName(libraryName);
                component.setVersion("detected-by-bytecode");

                // Add properties to indicate this was detected by bytecode analysis
                component.addProperty("source", "bytecode-analysis");
                component.addProperty("detection_method", "ASM_bytecode_dependency_analysis");

                // Since we can't get license info from bytecode, set as NOASSERTION
                License unknownLicense = new License("NOASSERTION");
                unknownLicense.setName("License information not available from bytecode analysis");
                component.addLicense(unknownLicense);

                dependencies.add(component);
            }

            if (verbose && !dependencies.isEmpty()) {
                System.err.println("  Created " + dependencies.size() + " bytecode dependency components");
            }

        } catch (Exception e) {
            if (verbose) {
                System.err.println("  Error extracting bytecode dependencies: " + e.getMessage());
            }
        }

        return dependencies;
    }

    /**
     * 문자열이 버전 패턴(숫자로 시작하거나 dot을 포함)과 일치하는지 확인
     */
    private boolean isVersionPattern(String str) {
        // A leading digit or a dot anywhere in the part qualifies. "5.3.39" and "Final.1" pass,
        // while "jre", "SNAPSHOT" and a name word such as "lang3" do not.
        return str.matches("^\\d.*") || // 숫자로 시작
               str.contains("."); // dot 포함
    }
    
    /**
     * This key drives de-duplication across the run, and a missing part becomes unknown.
     * org.slf4j, slf4j-api and 1.7.36 give org.slf4j:slf4j-api:1.7.36, while a component with no
     * group gives unknown:name:version.
     */
    private String generateComponentId(Component component) {
        // 중복 체크를 위한 고유 ID 생성
        String name = component.getName() != null ? component.getName() : "unknown";
        String version = component.getVersion() != null ? component.getVersion() : "unknown";
        String groupId = component.getGroupId() != null ? component.getGroupId() : "unknown";
        
        return groupId + ":" + name + ":" + version;
    }

    /**
     * SPDX ID 생성 (groupId:name:version 기준, 포맷터의 패키지 ID와 같음)
     */
    private String generateSpdxId(Component component) {
        String sanitizedId = generateComponentId(component)
            .replaceAll("[^a-zA-Z0-9.-]", "-")
            .replaceAll("-+", "-");
        
        return "SPDXRef-Package-" + sanitizedId;
    }
}
