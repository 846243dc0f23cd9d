/*
 * Inspects Java processes on the local host by running JDK and OS tools (jps, ps, jinfo, pwdx,
 * lsof, jcmd, jstack, jmap, cat) and parsing their text output. The SBOM path goes from a pid to a
 * ProcessInfo built from jps or ps output, then collects archive paths from the class path, the
 * JVM options and Tomcat or JBoss library folders, drops the tool's own agent jar, and passes each
 * remaining file to JarAnalyzer, merging components by groupId:name:version. Other public methods
 * return raw or tabulated jcmd, jstack and jmap output, read a process's environment, and compare
 * exactly three thread dumps by thread name. formatJvmArgs and formatJvmFlags print command-line
 * and flag listings with short descriptions. Instances hold only the helpers made in the
 * constructor, and most failures become null, an empty result or a message rather than an
 * exception.
 */
package valvadex.javahelper.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.SbomDocument;
import valvadex.javahelper.util.HashCalculator;

/**
 * 실행 중인 Java 프로세스를 분석하여 SBOM을 생성하는 클래스
 */
public class ProcessAnalyzer {

    private final HashCalculator hashCalculator;
    /**
     * Turns each archive found for a process into its own SbomDocument inside analyzeProcess; only
     * the components of those documents are kept.
     */
    private final JarAnalyzer jarAnalyzer;
    /**
     * ANSI terminal escape sequences. The flag-description methods wrap their notes in ANSI_YELLOW
     * and ANSI_RESET, and the state and dump color helpers choose from the rest.
     */
    private static final String ANSI_RESET = "\u001B[0m";
    private static final String ANSI_GREEN = "\u001B[32m";
    private static final String ANSI_YELLOW = "\u001B[33m";
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_BLUE = "\u001B[34m";
    private static final String ANSI_MAGENTA = "\u001B[35m";
    private static final String ANSI_CYAN = "\u001B[36m";
    private static final String ANSI_BOLD = "\u001B[1m";
    private static final String ANSI_DIM = "\u001B[2m";

    /**
     * Both helpers are created once per analyzer and reused by every later call.
     */
    public ProcessAnalyzer() {
        this.hashCalculator = new HashCalculator();
        this.jarAnalyzer = new JarAnalyzer();
    }

    /**
     * 실행 중인 Java 프로세스 목록 가져오기
     */
    public List<ProcessInfo> listJavaProcesses() {
        // jps is tried first because its -l -v output names the main class or jar and carries the
        // JVM options. ps aux is used only when jps yields no entries, which includes jps being
        // absent, since listWithJps swallows its own errors and returns an empty list. Each
        // ProcessInfo built along the way may start its own ps process (see the ProcessInfo
        // constructor), so a host with many Java processes costs one extra command per process.
        List<ProcessInfo> processes = new ArrayList<>();

        try {
            processes = listWithJps();
            if (processes.isEmpty()) {
                processes = listWithPs();
            }
        } catch (Exception e) {
            System.err.println("Error listing Java processes: " + e.getMessage());
        }

        return processes;
    }

    /**
     * jps 명령어로 Java 프로세스 목록 가져오기
     */
    private List<ProcessInfo> listWithJps() {
        List<ProcessInfo> processes = new ArrayList<>();

        try {
            // -l prints the full main class name or jar path and -v appends the JVM options, so
            // each line reads "pid mainClassOrJar options..." and parseJpsLine splits it in that
            // order.
            ProcessBuilder pb = new ProcessBuilder("jps", "-l", "-v");
            Process process = pb.start();

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Drops blank lines and any line that mentions Jps, which covers the jps tool's
                // own entry in its listing.
                if (!line.isEmpty() && !line.contains("sun.tools.jps.Jps") && !line.contains("Jps")) {
                    ProcessInfo info = parseJpsLine(line);
                    if (info != null) {
                        processes.add(info);
                    }
                }
            }

            // Output is read to the end before waiting; the exit status is not checked, so a
            // failing jps yields only whatever lines it printed.
            reader.close();
            process.waitFor();

        } catch (Exception e) {
            // jps 명령어 실행 실패
        }

        return processes;
    }

    /**
     * ps 명령어로 Java 프로세스 목록 가져오기 (fallback)
     */
    private List<ProcessInfo> listWithPs() {
        List<ProcessInfo> processes = new ArrayList<>();

        try {
            // Unix/Linux/macOS용
            ProcessBuilder pb = new ProcessBuilder("ps", "aux");
            // ps aux prints ten fixed columns before the full command line, and parsePsLine
            // depends on that layout.
            Process process = pb.start();

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // A plain substring test; parsePsLine re-checks the command column and discards
                // lines that do not split into eleven fields.
                if (line.contains("java") && !line.contains("grep")) {
                    ProcessInfo info = parsePsLine(line);
                    if (info != null) {
                        processes.add(info);
                    }
                }
            }

            reader.close();
            process.waitFor();

        } catch (Exception e) {
            System.err.println("Error running ps command: " + e.getMessage());
        }

        return processes;
    }

    /**
     * 프로세스 PID로부터 SBOM 생성
     */
    public SbomDocument analyzeProcess(String pid, boolean verbose) throws Exception {
        // Builds the runtime SBOM in a fixed order: resolve the ProcessInfo, gather candidate
        // archive paths, remove agent jars, then analyze each existing file and merge its
        // components. An unknown pid raises IllegalArgumentException; a failure on a single jar is
        // caught in the loop and only reported when verbose is on.
        if (verbose) {
            System.err.println("Analyzing Java process: " + pid);
        }

        // getProcessInfo first searches the full Java process listing and then asks ps about this
        // pid directly, so the pid does not have to appear in jps output.
        ProcessInfo processInfo = getProcessInfo(pid);
        if (processInfo == null) {
            throw new IllegalArgumentException("Process not found: " + pid);
        }

        if (verbose) {
            System.err.println("Process arguments: " + processInfo.getArguments());
            System.err.println("Process classpath: " + processInfo.getClasspath());
        }

        SbomDocument document = new SbomDocument("Java Process " + pid);
        document.addProperty("process_pid", pid);
        document.addProperty("process_name", processInfo.getMainClass());
        document.addProperty("analysis_type", "runtime");

        // extractClasspathJars returns a fresh HashSet, so the runtime jars merge into it and
        // repeated path strings collapse. The same file written once relatively and once
        // absolutely stays as two entries; its components are then merged by the id check in the
        // loop.
        Set<String> jarPaths = extractClasspathJars(processInfo, verbose);
        Set<String> runtimeJars = findRuntimeJars(processInfo, verbose);
        jarPaths.addAll(runtimeJars);

        // Class path entries are often relative to the folder the target JVM started in, not this
        // tool's folder; resolveJarFile uses this value for both the exclusion test and the
        // analysis loop, and null means relative paths resolve against this tool's own folder.
        String workingDir = getProcessWorkingDir(pid);
        if (verbose && workingDir != null) {
            System.err.println("Process working directory: " + workingDir);
        }

        // valvadex agent 자체는 SBOM 대상에서 제외
        int beforeExclude = jarPaths.size();
        // Each path is resolved before the agent test so a relative entry is checked against the
        // real file. The test also runs for paths that do not exist, and then only the file-name
        // rule can match.
        jarPaths.removeIf(p -> isValvadexAgentJar(resolveJarFile(p, workingDir).getPath()));
        if (verbose && jarPaths.size() != beforeExclude) {
            System.err.println("Excluded " + (beforeExclude - jarPaths.size()) + " ValvaDex agent jar(s) from scan");
        }

        if (verbose) {
            System.err.println("Found " + jarPaths.size() + " JAR files in classpath");
        }

        // Components are keyed by groupId:name:version and the first jar that yields a key wins.
        // Because jarPaths is a HashSet, the visiting order, and so which jar_path is recorded for
        // a library present in several archives, is not defined.
        Set<String> processedComponents = new HashSet<>();

        for (String jarPath : jarPaths) {
            try {
                File jarFile = resolveJarFile(jarPath, workingDir);
                // Paths that do not resolve to an existing regular file, such as a folder entry or
                // a stale path, are skipped without a message even in verbose mode.
                if (!jarFile.exists() || !jarFile.isFile()) {
                    continue;
                }

                if (verbose) {
                    System.err.println("Analyzing: " + jarFile.getPath());
                }

                // Each jar gets its own SbomDocument; only its component list is read below and
                // the rest of that document is discarded.
                SbomDocument jarDoc = jarAnalyzer.analyze(jarFile, false, false);
                for (Component component : jarDoc.getComponents()) {
                    String componentId = generateComponentId(component);
                    if (!processedComponents.contains(componentId)) {
                        // The properties are set on the component object taken from jarDoc before
                        // it is added to the merged document, so the runtime source and the
                        // resolved absolute path travel with it.
                        component.addProperty("source_type", "runtime");
                        component.addProperty("jar_path", jarFile.getAbsolutePath());

                        document.addComponent(component);
                        processedComponents.add(componentId);

                        // DESCRIBES 관계 추가
                        SbomDocument.Relationship relationship = new SbomDocument.Relationship(
                            "SPDXRef-DOCUMENT", "DESCRIBES", generateSpdxId(component));
                        // The target id comes from generateSpdxId over the same key used for
                        // deduplication, so each unique component gets exactly one DESCRIBES edge
                        // from the document.
                        document.addRelationship(relationship);
                    }
                }

            } catch (Exception e) {
                if (verbose) {
                    System.err.println("Error analyzing " + jarPath + ": " + e.getMessage());
                }
            }
        }

        if (verbose) {
            System.err.println("Total components found: " + document.getComponents().size());
        }

        return document;
    }

    /**
     * 프로세스의 classpath에서 JAR 파일 경로 추출
     */
    private Set<String> extractClasspathJars(ProcessInfo processInfo, boolean verbose) {
        Set<String> jarPaths = new HashSet<>();

        String classPath = processInfo.getClasspath();
        if (classPath != null) {
            // Splits on this JVM's path separator, ':' on Unix-like systems; the target process
            // runs on the same host, since it was found through local jps or ps.
            String[] paths = classPath.split(File.pathSeparator);
            for (String path : paths) {
                if (path.endsWith(".jar") || path.endsWith(".war") || path.endsWith(".ear")) {
                    jarPaths.add(path);
                }
            }
        }

        // JVM 인자에서 JAR 파일 관련 옵션 추출
        for (String arg : processInfo.getJvmArgs()) {
            // jvmArgs holds dash-led tokens other than -cp, -classpath and -jar (see
            // parseArguments), so this loop sees -javaagent, -D and -X options. Those mentioning
            // .jar are mined by extractJarFromArgument, which is how an agent jar still reaches
            // the set after ps replaced the class path.
            if (!arg.startsWith("-cp") && !arg.startsWith("-classpath")) {
                if (arg.contains(".jar")) {
                    extractJarFromArgument(arg, jarPaths);
                }
            }
        }

        if (verbose) {
            System.err.println("Classpath JARs found:");
            for (String jar : jarPaths) {
                System.err.println("  " + jar);
            }
        }

        return jarPaths;
    }

    /**
     * 런타임 환경에서 JAR 파일 위치 찾기
     */
    private Set<String> findRuntimeJars(ProcessInfo processInfo, boolean verbose) {
        // Library folders are found in two stages: -D options on the command line first, and then,
        // only when neither Tomcat property appeared there, the live system properties reported by
        // jinfo. JBoss folders from the arguments are scanned in the first stage and rescanned
        // with jinfo's values in the second; the set absorbs repeats.
        Set<String> runtimeJars = new HashSet<>();

        // The extractors read only the argument string, plus the main class and class path for
        // JBoss, so each value is null unless the launch command spells it out or a JBoss launch
        // leaves a recognizable trace.
        String catalina_home = extractCatalinaHome(processInfo);
        String catalina_base = extractCatalinaBase(processInfo);
        String jboss_home = extractJbossHome(processInfo);
        String jboss_server = extractJbossServerHome(processInfo);

        if (verbose) {
            System.err.println("Extracted from arguments:");
            if (catalina_home != null) System.err.println("  catalina.home: " + catalina_home);
            if (catalina_base != null) System.err.println("  catalina.base: " + catalina_base);
            if (jboss_home != null) System.err.println("  jboss.home.dir: " + jboss_home);
            if (jboss_server != null) System.err.println("  jboss.server.home.dir: " + jboss_server);
        }

        // 명령어 라인에서 추출한 경로가 있으면 바로 스캔
        if (catalina_home != null) {
            scanTomcatLibDirectories(catalina_home, runtimeJars, verbose);
        }
        // catalina.base is scanned on its own only when it differs from catalina.home, as when one
        // Tomcat install serves a separate instance folder; equal strings would only rescan the
        // same folders.
        if (catalina_base != null && !catalina_base.equals(catalina_home)) {
            scanTomcatLibDirectories(catalina_base, runtimeJars, verbose);
        }
        // scanJbossLibDirectories returns at once when both JBoss values are null, so for other
        // servers this call does nothing.
        scanJbossLibDirectories(jboss_home, jboss_server, runtimeJars, verbose);

        // 명령어 라인에서 추출하지 못했으면 jinfo로 시스템 속성 가져오기
        if (catalina_home == null && catalina_base == null) {
            try {
                String pid = processInfo.getPid();
                // jinfo -sysprops prints one "key = value" line per system property of the target
                // JVM; matchSysprop extracts the five keys used below.
                ProcessBuilder pb = new ProcessBuilder("jinfo", "-sysprops", pid);
                Process process = pb.start();

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

                String line;
                String java_class_path = null;
                // The else-if chain means each line sets at most one variable, and because
                // matchSysprop requires '=' after the key and optional blanks, catalina.home never
                // matches a line for a longer key such as catalina.homeX.
                while ((line = reader.readLine()) != null) {
                    String value;
                    if ((value = matchSysprop(line, "catalina.home")) != null) {
                        catalina_home = value;
                    } else if ((value = matchSysprop(line, "catalina.base")) != null) {
                        catalina_base = value;
                    } else if ((value = matchSysprop(line, "jboss.home.dir")) != null) {
                        jboss_home = value;
                    } else if ((value = matchSysprop(line, "jboss.server.home.dir")) != null) {
                        jboss_server = value;
                    } else if ((value = matchSysprop(line, "java.class.path")) != null) {
                        java_class_path = value;
                    }
                }

                reader.close();
                // The exit status is ignored. A jinfo that starts but prints nothing leaves all
                // values null and skips the pwdx inference, which runs only when an exception is
                // thrown, for example when jinfo cannot be started.
                process.waitFor();

                // Tomcat 경로들에서 JAR 파일 찾기
                if (catalina_home != null) {
                    scanTomcatLibDirectories(catalina_home, runtimeJars, verbose);
                }
                if (catalina_base != null && !catalina_base.equals(catalina_home)) {
                    scanTomcatLibDirectories(catalina_base, runtimeJars, verbose);
                }
                scanJbossLibDirectories(jboss_home, jboss_server, runtimeJars, verbose);

                // Java 클래스패스에서 JAR 파일들 추가
                if (java_class_path != null && !java_class_path.isEmpty()) {
                    // java.class.path is read from the running JVM rather than the command line,
                    // so it covers launches whose -cp is not visible in the arguments. The "\:"
                    // unescaping in matchSysprop is what lets this split on ':' produce separate
                    // entries.
                    String[] paths = java_class_path.split(File.pathSeparator);
                    for (String path : paths) {
                        // Lower-casing before the suffix test lets APP.JAR count here, unlike
                        // extractClasspathJars, which compares case-sensitively.
                        String lp = path.toLowerCase();
                        if (lp.endsWith(".jar") || lp.endsWith(".war") || lp.endsWith(".ear")) {
                            runtimeJars.add(path);
                        }
                    }
                }

            } catch (Exception e) {
                if (verbose) {
                    System.err.println("Could not analyze runtime JARs via jinfo: " + e.getMessage());
                }

                // jinfo 실패 시 대안으로 명령어 라인에서 정보 추출 시도
                inferJarsFromArguments(processInfo, runtimeJars, verbose);
            }
        }

        if (verbose && !runtimeJars.isEmpty()) {
            System.err.println("Runtime JARs found:");
            for (String jar : runtimeJars) {
                System.err.println("  " + jar);
            }
        }

        return runtimeJars;
    }

    // `jinfo -sysprops <pid>` 출력 줄에서 `key = value` 의 값을 꺼낸다.
    // 줄 앞과 `=` 주변의 공백/탭은 무시한다. 예: "catalina.base = /usr/local/tomcat8" → "/usr/local/tomcat8"
    // JDK 9+ 의 jinfo 는 값의 `:` 를 `\:` 로 이스케이프하므로 되돌린다. 예: "a.jar\:b.jar" → "a.jar:b.jar"
    static String matchSysprop(String line, String key) {
        if (line == null || key == null) return null;
        int n = line.length();
        int i = 0;
        while (i < n && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) i++;
        // regionMatches returns false rather than throwing when the key would run past the end of
        // the line, so a short or unrelated line simply yields null.
        if (!line.regionMatches(i, key, 0, key.length())) return null;
        int k = i + key.length();
        while (k < n && (line.charAt(k) == ' ' || line.charAt(k) == '\t')) k++;
        if (k >= n || line.charAt(k) != '=') return null;
        k++;
        while (k < n && (line.charAt(k) == ' ' || line.charAt(k) == '\t')) k++;
        // An empty value after '=' yields an empty string, not null. Only the trailing whitespace
        // left after the value is removed by trim, since leading blanks were skipped above.
        return line.substring(k).trim().replace("\\:", ":");
    }

    /**
     * catalina.home 추출 (Tomcat)
     */
    private String extractCatalinaHome(ProcessInfo processInfo) {
        // Takes the first -Dcatalina.home= option and stops at whitespace, so
        // "-Dcatalina.home=/opt/tomcat -Dx=1" gives /opt/tomcat; a path with spaces is cut at the
        // first space. Null means the option is absent, which lets findRuntimeJars turn to jinfo.
        String arguments = processInfo.getArguments();
        if (arguments == null) return null;

        Pattern pattern = Pattern.compile("-Dcatalina\\.home=([^\\s]+)");
        Matcher matcher = pattern.matcher(arguments);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * catalina.base 추출 (Tomcat)
     */
    private String extractCatalinaBase(ProcessInfo processInfo) {
        // Same extraction for catalina.base; null when the arguments do not carry the option.
        String arguments = processInfo.getArguments();
        if (arguments == null) return null;

        Pattern pattern = Pattern.compile("-Dcatalina\\.base=([^\\s]+)");
        Matcher matcher = pattern.matcher(arguments);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Tomcat lib 디렉토리 스캔
     */
    private void scanTomcatLibDirectories(String tomcatHome, Set<String> jarPaths, boolean verbose) {
        // Checks four fixed subfolders of the given root, listing each one level deep and taking
        // only names ending in lower-case .jar. With /opt/tomcat it looks at /opt/tomcat/lib,
        // /opt/tomcat/common/lib, /opt/tomcat/server/lib and /opt/tomcat/shared/lib, skipping any
        // that are absent.
        if (tomcatHome == null) return;

        String[] libDirs = {
            tomcatHome + "/lib",
            tomcatHome + "/common/lib",
            tomcatHome + "/server/lib",
            tomcatHome + "/shared/lib"
        };

        for (String libDir : libDirs) {
            File dir = new File(libDir);
            if (dir.exists() && dir.isDirectory()) {
                if (verbose) {
                    System.err.println("Scanning Tomcat lib directory: " + libDir);
                }

                File[] jarFiles = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jar");
                    }
                });

                // listFiles returns null when the folder cannot be read, so that case adds nothing
                // and prints no count.
                if (jarFiles != null) {
                    for (File jarFile : jarFiles) {
                        // Absolute paths are stored, so resolveJarFile later returns them
                        // unchanged.
                        jarPaths.add(jarFile.getAbsolutePath());
                    }

                    if (verbose) {
                        System.err.println("  Found " + jarFiles.length + " JAR files");
                    }
                }
            }
        }
    }

    // ---------- JBoss / WildFly 경로 해석 ----------

    /**
     * JBoss/WildFly 홈 디렉토리 추출.
     * 1순위: -Djboss.home.dir / -Djboss.home
     * 2순위: jboss.home.dir 이 -D 로 안 박혀 있어도 기동 메커니즘에서 추론
     *        - Main-Class(or 인자)에 org.jboss.Main 이 있고
     *        - classpath 혹은 -Djava.endorsed.dirs 에 <home>/lib/endorsed 또는
     *          <home>/bin/run.jar 흔적이 남아 있을 때 역산.
     *   먼저 -Djava.endorsed.dirs=<home>/lib/endorsed 패턴에서 뽑고,
     *   그래도 없으면 classpath 의 <home>/bin/run.jar 로 역산한다.
     */
    String extractJbossHome(ProcessInfo processInfo) {
        String arguments = processInfo.getArguments();
        // A null argument string is treated as empty so the later regex steps and isJbossMain
        // still run and can fall through to null.
        if (arguments == null) arguments = "";

        Matcher m = Pattern.compile("-Djboss\\.home\\.dir=([^\\s]+)").matcher(arguments);
        if (m.find()) return m.group(1);
        // -Djboss.home= is tried only after -Djboss.home.dir=; the two patterns never match the
        // same option because each needs '=' directly after its key.
        m = Pattern.compile("-Djboss\\.home=([^\\s]+)").matcher(arguments);
        if (m.find()) return m.group(1);

        if (isJbossMain(processInfo)) {
            // "-Djava.endorsed.dirs=/opt/jboss/lib/endorsed" gives /opt/jboss. The group excludes
            // ':' and whitespace and must start right after '=', so only a first entry ending in
            // /lib/endorsed can match.
            m = Pattern.compile("-Djava\\.endorsed\\.dirs=([^\\s:]+)/lib/endorsed").matcher(arguments);
            if (m.find()) return m.group(1);

            String cp = processInfo.getClasspath();
            // The argument string and class path are joined with a space so one search covers
            // both. Because ':' is excluded from the group, "lib/a.jar:/opt/jboss/bin/run.jar"
            // still yields /opt/jboss.
            String hay = (cp != null) ? (arguments + " " + cp) : arguments;
            m = Pattern.compile("([^\\s:]+)/bin/run\\.jar").matcher(hay);
            if (m.find()) return m.group(1);
        }
        return null;
    }

    // 기동 클래스가 org.jboss.Main 인지
    boolean isJbossMain(ProcessInfo processInfo) {
        // The parsed main class is checked first and then the whole argument string, so a
        // ProcessInfo whose main class came out as unknown is still recognized when the command
        // names org.jboss.Main.
        String mc = processInfo.getMainClass();
        if (mc != null && mc.contains("org.jboss.Main")) return true;
        String args = processInfo.getArguments();
        return args != null && args.contains("org.jboss.Main");
    }

    // jboss.server.home = <home>/server/<profile>.
    // 기동 인자에 -Djboss.server.home.dir 가 명시되면 그것을 채택하고,
    // 없으면 -Djboss.server.name 또는 start-up option 의 `-c <conf>` / `--configuration=<conf>` 에서
    // profile 을 구해 <home>/server/<profile> 로 합성한다.
    String extractJbossServerHome(ProcessInfo processInfo) {
        String arguments = processInfo.getArguments();
        if (arguments == null) arguments = "";

        Matcher m = Pattern.compile("-Djboss\\.server\\.home\\.dir=([^\\s]+)").matcher(arguments);
        if (m.find()) return m.group(1);

        // Without a home no server path can be built, so -Djboss.server.name alone produces null
        // here.
        String home = extractJbossHome(processInfo);
        if (home == null) return null;

        String profile = null;
        m = Pattern.compile("-Djboss\\.server\\.name=([^\\s]+)").matcher(arguments);
        if (m.find()) {
            profile = m.group(1);
        } else if (isJbossMain(processInfo)) {
            // org.jboss.Main 이후에 오는 -c X / --configuration=X 에서 profile 추출
            int idx = arguments.indexOf("org.jboss.Main");
            // Searching only from org.jboss.Main onward keeps options before the main class out of
            // the profile match. When the marker is only in the main class field and not in the
            // arguments, idx is -1 and the whole string is searched.
            String tail = (idx >= 0) ? arguments.substring(idx) : arguments;
            // (?:^|\s) makes -c a separate token and [\s=]+ requires a blank or '=' after it, so
            // -cp is never read as -c. "org.jboss.Main -c all" with home /opt/jboss gives
            // /opt/jboss/server/all.
            m = Pattern.compile("(?:^|\\s)(?:-c|--configuration)[\\s=]+([^\\s]+)").matcher(tail);
            if (m.find()) profile = m.group(1);
        }
        // Null when neither a server name nor a configuration option is present;
        // scanJbossLibDirectories then scans only the home folders.
        if (profile == null) return null;
        return home + "/server/" + profile;
    }

    // WildFly/JBoss 계열의 lib 디렉토리를 스캔.
    // - jbossHome/lib, jbossHome/common/lib
    // - jbossServerHome/lib
    // - jbossServerHome/deploy (깊이 탐색, 배포된 .jar/.war/.ear)
    void scanJbossLibDirectories(String jbossHome, String jbossServerHome,
                                 Set<String> jarPaths, boolean verbose) {
        // Either root may be null. The flat folders are listed one level deep while the deploy
        // folder is walked recursively, so archives in nested deploy subfolders are found too.
        // With home /opt/jboss and server /opt/jboss/server/default this visits /opt/jboss/lib,
        // /opt/jboss/common/lib, /opt/jboss/server/default/lib and the tree under
        // /opt/jboss/server/default/deploy.
        if (jbossHome == null && jbossServerHome == null) return;

        List<String> flatLibDirs = new ArrayList<>();
        if (jbossHome != null) {
            flatLibDirs.add(jbossHome + "/lib");
            flatLibDirs.add(jbossHome + "/common/lib");
        }
        if (jbossServerHome != null) {
            flatLibDirs.add(jbossServerHome + "/lib");
        }

        for (String libDir : flatLibDirs) {
            // Each collectArchives call starts with its own visited set, so a folder reachable
            // from two roots may be listed twice; the path set absorbs the duplicates.
            collectArchives(new File(libDir), false, "JBoss lib", jarPaths, verbose);
        }

        if (jbossServerHome != null) {
            collectArchives(new File(jbossServerHome + "/deploy"), true, "JBoss deploy", jarPaths, verbose);
        }
    }

    // 디렉터리에서 .jar/.war/.ear 를 flat 하게 모으고, recurse=true 면 하위 디렉터리까지 재귀.
    // 재귀 depth 를 {@value #MAX_SCAN_DEPTH} 로 제한 + canonical 경로 visited 집합으로 순환 심링크 차단.
    void collectArchives(File dir, boolean recurse, String label, Set<String> jarPaths, boolean verbose) {
        // Starts a walk at depth 0 with an empty visited set; depth and visited state exist only
        // for this one walk.
        collectArchives(dir, recurse, label, jarPaths, verbose, new HashSet<String>(), 0);
    }

    /**
     * Depth 0 is the starting folder, so folders down to 64 levels below it are listed and deeper
     * ones are skipped without a message.
     */
    private static final int MAX_SCAN_DEPTH = 64;

    private void collectArchives(File dir, boolean recurse, String label,
                                 Set<String> jarPaths, boolean verbose,
                                 Set<String> visited, int depth) {
        // Non-folders, including a path that does not exist, end the walk at once; the depth check
        // comes next, so a too-deep folder never costs a canonicalization.
        if (!dir.isDirectory()) return;
        if (depth > MAX_SCAN_DEPTH) return;

        String canon;
        try {
            // The canonical path resolves symlinks, so a link back to an ancestor maps to a path
            // already in visited and the walk stops there. If canonicalization fails the absolute
            // path is used, which still stops exact repeats.
            canon = dir.getCanonicalPath();
        } catch (Exception e) {
            canon = dir.getAbsolutePath();
        }
        if (!visited.add(canon)) return;

        if (verbose) {
            System.err.println("Scanning " + label + " directory: " + dir.getAbsolutePath());
        }
        File[] entries = dir.listFiles();
        if (entries == null) return;

        int count = 0;
        for (File e : entries) {
            if (e.isFile()) {
                // Extensions are compared in lower case, so APP.WAR counts here, unlike the Tomcat
                // and pwdx scans, which take only lower-case .jar.
                String n = e.getName().toLowerCase();
                if (n.endsWith(".jar") || n.endsWith(".war") || n.endsWith(".ear")) {
                    jarPaths.add(e.getAbsolutePath());
                    count++;
                }
            } else if (recurse && e.isDirectory()) {
                // Subfolders are followed only when recurse is true; the verbose count printed
                // below covers this folder's own files, not those found in subfolders.
                collectArchives(e, true, label, jarPaths, verbose, visited, depth + 1);
            }
        }
        if (verbose && count > 0) {
            System.err.println("  Found " + count + " archive(s) in " + dir.getName());
        }
    }

    /**
     * valvadex.agent-*.jar 와 같은 ValvaDex Java 에이전트 jar 여부.
     * 파일명이 `valvadex.agent-` / `valvadex.agent.` 로 시작하면 즉시 매칭,
     * 아니면 매니페스트의 Premain-Class / Agent-Class 가 `valvadex.` 으로
     * 시작할 때만 true (다른 이름으로 배포된 에이전트도 커버).
     */
    boolean isValvadexAgentJar(String path) {
        if (path == null) return false;
        File f = new File(path);
        String fn = f.getName().toLowerCase();
        if (fn.startsWith("valvadex.agent-") || fn.startsWith("valvadex.agent.")) return true;
        // Past the name rule only a real file can match: missing paths and folders return false
        // before any jar is opened.
        if (!f.isFile()) return false;
        JarFile jar = null;
        try {
            // A file that is not a readable jar makes the constructor or manifest read throw, and
            // the catch below treats it as not an agent.
            jar = new JarFile(f);
            Manifest mf = jar.getManifest();
            if (mf == null) return false;
            String premain = mf.getMainAttributes().getValue("Premain-Class");
            String agentClass = mf.getMainAttributes().getValue("Agent-Class");
            return (premain != null && premain.startsWith("valvadex."))
                || (agentClass != null && agentClass.startsWith("valvadex."));
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block closes the JarFile on every way out of the try, including the
            // return for a missing manifest, and ignores errors while closing.
            if (jar != null) {
                try { jar.close(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * 명령어 라인 인자를 기반으로 런타임 JAR 위치 추론
     */
    private void inferJarsFromArguments(ProcessInfo processInfo, Set<String> jarPaths, boolean verbose) {
        // Runs only for processes whose arguments mention catalina or Bootstrap; it asks pwdx for
        // the target's working folder and looks for a lib folder there or one or two levels up.
        String arguments = processInfo.getArguments();
        if (arguments == null) return;

        // Tomcat 관련 프로세스인지 확인
        if (arguments.contains("catalina") || arguments.contains("Bootstrap")) {
            try {
                // 프로세스의 작업 디렉토리 기반 추론
                String pid = processInfo.getPid();
                ProcessBuilder pb = new ProcessBuilder("pwdx", pid);
                Process process = pb.start();

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

                String pwdLine = reader.readLine();
                reader.close();
                process.waitFor();

                if (pwdLine != null && pwdLine.contains(":")) {
                    // pwdx prints "pid: path", and the text after the first colon is taken as the
                    // folder, so "1234: /opt/tomcat/bin" gives /opt/tomcat/bin.
                    String workingDir = pwdLine.substring(pwdLine.indexOf(":") + 1).trim();
                    if (verbose) {
                        System.err.println("Process working directory: " + workingDir);
                    }

                    // 작업 디렉토리에서 상위로 거슬러 올라가며 'lib' 디렉토리 찾기
                    File[] possibleLibDirs = {
                        new File(workingDir, "lib"),
                        new File(workingDir, "../lib"),
                        new File(workingDir, "../../lib")
                    };

                    // Candidates are tried nearest first and the loop stops at the first folder
                    // holding at least one .jar; for /opt/tomcat/bin the second candidate is
                    // /opt/tomcat/bin/../lib. getAbsolutePath keeps the ".." parts, so these paths
                    // can be spelled differently from the same jars found by other scans.
                    for (File libDir : possibleLibDirs) {
                        if (libDir.exists() && libDir.isDirectory()) {
                            File[] jarFiles = libDir.listFiles(new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return name.endsWith(".jar");
                                }
                            });

                            if (jarFiles != null && jarFiles.length > 0) {
                                for (File jarFile : jarFiles) {
                                    jarPaths.add(jarFile.getAbsolutePath());
                                }
                                if (verbose) {
                                    System.err.println("Inferred lib directory: " + libDir.getAbsolutePath());
                                    System.err.println("  Found " + jarFiles.length + " JAR files");
                                }
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // pwdx 명령어 실패 시 무시
            }
        }
    }

    /**
     * 프로세스의 작업 디렉토리를 조회. /proc 심볼릭링크(Linux) → lsof(macOS/BSD) 순으로 시도.
     */
    String getProcessWorkingDir(String pid) {
        // Linux: /proc/<pid>/cwd 심볼릭 링크
        try {
            // On Linux /proc/<pid>/cwd is a symlink and getCanonicalPath follows it to the real
            // folder; where /proc does not exist the check fails and the lsof branch runs.
            File cwdLink = new File("/proc/" + pid + "/cwd");
            if (cwdLink.exists()) {
                String resolved = cwdLink.getCanonicalPath();
                if (resolved != null && !resolved.isEmpty()) {
                    return resolved;
                }
            }
        } catch (Exception e) {
            // lsof 로 fallback
        }

        // macOS/BSD: lsof -a -p <pid> -d cwd -Fn 은 -F 포맷으로 'n<path>' 줄을 반환
        try {
            // -a combines the selections with AND, so only the cwd descriptor of this pid is
            // listed; if several name lines appear, the last one wins.
            ProcessBuilder pb = new ProcessBuilder("lsof", "-a", "-p", pid, "-d", "cwd", "-Fn");
            Process process = pb.start();

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String dir = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("n")) {
                    dir = line.substring(1);
                }
            }
            reader.close();
            process.waitFor();

            // Any failure, including lsof being absent, yields null, and analyzeProcess then
            // resolves relative class path entries against this tool's own folder.
            return (dir == null || dir.isEmpty()) ? null : dir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * classpath 상대 경로를 작업 디렉토리 기준 절대 경로로 해석.
     */
    File resolveJarFile(String jarPath, String workingDir) {
        // Absolute paths are returned as given. A relative path is joined to the target's working
        // folder and used only if that file exists; otherwise the unchanged relative File is
        // returned, which resolves against this tool's own folder. "lib/app.jar" with "/srv/app"
        // gives /srv/app/lib/app.jar when that file exists.
        File f = new File(jarPath);
        if (!f.isAbsolute() && workingDir != null) {
            File resolved = new File(workingDir, jarPath);
            if (resolved.exists()) return resolved;
        }
        return f;
    }

    /**
     * JVM 인자에서 JAR 파일 추출
     */
    private void extractJarFromArgument(String arg, Set<String> jarPaths) {
        // Options after '=' are stripped, so "-javaagent:/opt/agent.jar=debug" gives
        // /opt/agent.jar. The path is kept only if it ends in .jar and exists as seen from this
        // tool, so a relative agent path that resolves only from the target's folder is not added.
        if (arg.startsWith("-javaagent:")) {
            String agentPath = arg.substring("-javaagent:".length());
            if (agentPath.contains("=")) {
                agentPath = agentPath.substring(0, agentPath.indexOf("="));
            }
            if (agentPath.endsWith(".jar") && new File(agentPath).exists()) {
                jarPaths.add(agentPath);
            }
        } else if (arg.startsWith("-jar") && arg.contains(".jar")) {
            String jarPath = extractJarPath(arg);
            if (jarPath != null) {
                jarPaths.add(jarPath);
            }
        } else if (arg.contains("=")) {
            // key=value 형식 인자 처리
            String[] parts = arg.split("=");
            // Every '='-separated piece mentioning .jar is tried: "-Dlog.jar=/opt/x.jar" gives
            // "-Dlog.jar", which fails the exists check inside extractJarPath, and "/opt/x.jar",
            // which is kept if the file exists.
            for (String part : parts) {
                if (part.contains(".jar")) {
                    String jarPath = extractJarPath(part);
                    if (jarPath != null) {
                        jarPaths.add(jarPath);
                    }
                }
            }
        } else if (arg.contains(".jar")) {
            // 일반적인 .jar 포함 인자 처리
            String jarPath = extractJarPath(arg);
            if (jarPath != null) {
                jarPaths.add(jarPath);
            }
        }
    }

    /**
     * 텍스트에서 JAR 경로 추출 (첫 .jar 앞의 마지막 공백이나 콜론 이후 부분)
     */
    private String extractJarPath(String text) {
        // Only the first .jar in the text counts, and the path starts after the last space or
        // colon before it. "-Xbootclasspath/a:/opt/x.jar" gives /opt/x.jar, while "a.jar:b.jar"
        // gives a.jar and never b.jar. A .jar at index 0 fails the jarIndex > 0 test and yields
        // null, and every result must exist as seen from this tool.
        int jarIndex = text.indexOf(".jar");
        if (jarIndex > 0) {
            String beforeJar = text.substring(0, jarIndex + 4);
            // 경로 시작점 찾기 (공백이나 콜론 이후)
            int startIndex = Math.max(
                beforeJar.lastIndexOf(' '),
                beforeJar.lastIndexOf(':')
            );
            if (startIndex >= 0) {
                String jarPath = beforeJar.substring(startIndex + 1);
                if (new File(jarPath).exists()) {
                    return jarPath;
                }
            } else {
                // 전체가 JAR 경로인 경우
                if (new File(beforeJar).exists()) {
                    return beforeJar;
                }
            }
        }
        return null;
    }

    /**
     * jps 출력 라인 파싱
     */
    private ProcessInfo parseJpsLine(String line) {
        try {
            // Splits into pid and the rest, then cuts the rest at its first space into the main
            // class or jar and the JVM options. "4321 /opt/app/app.jar -Xmx1g" gives class app.jar
            // and arguments "-jar /opt/app/app.jar -Xmx1g"; the added -jar lets
            // ProcessInfo.parseArguments record the jar as the class path. A line holding only a
            // pid gets main class unknown.
            String[] parts = line.split("\\s+", 2);
            if (parts.length < 1) return null;

            String pid = parts[0];
            String mainClass = parts.length > 1 ? parts[1] : "unknown";

            // JVM 아규먼트 부분 제거
            int spaceIndex = mainClass.indexOf(' ');
            String className = spaceIndex > 0 ? mainClass.substring(0, spaceIndex) : mainClass;
            String args = spaceIndex > 0 ? mainClass.substring(spaceIndex + 1) : "";
            if (className.endsWith(".jar")) {
                args = "-jar " + className + " " + args;
                className = new File(className).getName();
            }

            return new ProcessInfo(pid, className, args);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ps 출력 라인 파싱
     */
    private ProcessInfo parsePsLine(String line) {
        try {
            // ps aux prints USER, PID, %CPU, %MEM, VSZ, RSS, TTY, STAT, START and TIME before
            // COMMAND, so a limit of 11 keeps the whole command, spaces included, in parts[10];
            // shorter lines are rejected.
            String[] parts = line.trim().split("\\s+", 11);
            if (parts.length < 11) return null;

            String pid = parts[1];
            String command = parts[10];  // 전체 명령어

            // Java 프로세스인지, main class 추출
            if (command.contains("java")) {
                // 정규식으로 main class 추출
                Pattern classPattern = Pattern.compile("(?:-cp|-classpath)\\s+\\S+\\s+(\\S+)");
                // The main class is the token after the -cp value, so "java -cp a.jar:b.jar
                // com.x.Main run" gives com.x.Main. Without -cp, a -jar launch is named after the
                // jar's file name; otherwise the name stays unknown.
                Matcher matcher = classPattern.matcher(command);
                String mainClass = "unknown";
                
                if (matcher.find()) {
                    mainClass = matcher.group(1);
                } else {
                    // -cp 없는 경우 -jar 옵션 확인
                    Pattern jarPattern = Pattern.compile("-jar\\s+(\\S+)");
                    Matcher jarMatcher = jarPattern.matcher(command);
                    if (jarMatcher.find()) {
                        String jarPath = jarMatcher.group(1);
                        mainClass = new File(jarPath).getName();
                    }
                }
                
                // The whole command, not just the JVM options, becomes the argument string, so
                // later regex searches such as extractCatalinaHome also see program arguments.
                return new ProcessInfo(pid, mainClass, command);
            }

        } catch (Exception e) {
            // 파싱 실패
        }

        return null;
    }

    /**
     * 특정 PID의 프로세스 정보 가져오기
     */
    private ProcessInfo getProcessInfo(String pid) {
        // Reuses the full listing, which builds a ProcessInfo for every Java process, and compares
        // pids as strings, so the pid must be written exactly as jps or ps prints it.
        List<ProcessInfo> processes = listJavaProcesses();
        for (ProcessInfo info : processes) {
            if (info.getPid().equals(pid)) {
                return info;
            }
        }

        // jps에서 찾지 못한 경우 ps 명령어로 직접 확인
        try {
            // "args=" selects only the command column and the empty header name hides the title
            // row, so the first line read is the command itself.
            ProcessBuilder pb = new ProcessBuilder("ps", "-p", pid, "-o", "args=");
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()));

            String fullCommand = reader.readLine();
            reader.close();
            process.waitFor();

            // The same -cp and -jar heuristics as parsePsLine pick the main class; a command
            // without java in it, or no output because the pid does not exist, yields null.
            if (fullCommand != null && fullCommand.contains("java")) {
                // classpath와 main class 추출
                String mainClass = "unknown";
                Pattern classPattern = Pattern.compile("(?:-cp|-classpath)\\s+\\S+\\s+(\\S+)");
                Matcher matcher = classPattern.matcher(fullCommand);
                
                if (matcher.find()) {
                    mainClass = matcher.group(1);
                } else {
                    Pattern jarPattern = Pattern.compile("-jar\\s+(\\S+)");
                    Matcher jarMatcher = jarPattern.matcher(fullCommand);
                    if (jarMatcher.find()) {
                        String jarPath = jarMatcher.group(1);
                        mainClass = new File(jarPath).getName();
                    }
                }
                
                return new ProcessInfo(pid, mainClass, fullCommand);
            }

        } catch (Exception e) {
            // ps 명령어 실행 실패
        }

        return null;
    }

    /**
     * Generate unique ID for component
     */
    private String generateComponentId(Component component) {
        // Missing parts become unknown, so two components with the same name and no group or
        // version, both keyed "unknown:foo:unknown", are merged into one by analyzeProcess.
        String name = component.getName() != null ? component.getName() : "unknown";
        String version = component.getVersion() != null ? component.getVersion() : "unknown";
        String groupId = component.getGroupId() != null ? component.getGroupId() : "unknown";

        return groupId + ":" + name + ":" + version;
    }

    /**
     * Generate SPDX ID for component from groupId:name:version, as the formatter does
     */
    private String generateSpdxId(Component component) {
        String componentId = generateComponentId(component);
        String sanitized = componentId.replaceAll("[^a-zA-Z0-9.-]", "-");
        sanitized = sanitized.replaceAll("-+", "-");
        return "SPDXRef-Package-" + sanitized;
    }

    /**
     * Java 프로세스 정보를 담는 POJO
     */
    public static class ProcessInfo {
        /**
         * pid, mainClass and arguments are fixed at construction; classpath and jvmArgs are
         * written only by parseArguments and parseFullCommand, both reached from the constructor.
         */
        private final String pid;
        private final String mainClass;
        private final String arguments;
        /**
         * Entries joined with the path separator; null when neither the arguments nor ps show -cp,
         * -classpath, -jar or a -javaagent jar.
         */
        private String classpath;
        private List<String> jvmArgs;

        public ProcessInfo(String pid, String mainClass, String arguments) {
            this.pid = pid;
            this.mainClass = mainClass;
            this.arguments = arguments;
            this.jvmArgs = new ArrayList<>();
            // Building a ProcessInfo can start an external ps process. parseArguments runs first,
            // so a -cp or -jar in the given arguments avoids that call. A -javaagent path alone
            // does not: jps never shows -cp, so the class path must still come from ps.
            parseArguments();
            
            // classpath가 null 이거나 -cp/-jar 없이 에이전트 경로뿐인 경우 ps 명령어로 전체 명령어 가져오기
            if (this.classpath == null || !arguments.matches("(?s)(.*\\s)?(-cp|-classpath|-jar)\\s.*")) {
                getFullCommandLine();
            }
        }

        /**
         * ps 명령어로 전체 명령어 라인 가져오기
         */
        private void getFullCommandLine() {
            try {
                // Only the first output line is read, which holds the whole command because
                // "args=" hides the title row. Output without java in it, including none for a
                // vanished pid, leaves classpath as parseArguments set it.
                ProcessBuilder pb = new ProcessBuilder("ps", "-p", pid, "-o", "args=");
                Process process = pb.start();
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

                String fullCommand = reader.readLine();
                reader.close();
                process.waitFor();

                if (fullCommand != null && fullCommand.contains("java")) {
                    // classpath 추출
                    parseFullCommand(fullCommand);
                }

            } catch (Exception e) {
                // ps 명령어 실행 실패
            }
        }

        /**
         * 전체 명령어에서 classpath 추출
         */
        private void parseFullCommand(String fullCommand) {
            // Replaces classpath wholesale with the first -cp or -classpath value, so agent or
            // -jar entries appended by parseArguments are dropped when ps shows a -cp; -javaagent
            // options still reach the scan through jvmArgs. Without a match the earlier value
            // stays.
            Pattern classpathPattern = Pattern.compile("(?:-cp|-classpath)\\s+(\\S+)");
            Matcher matcher = classpathPattern.matcher(fullCommand);
            
            if (matcher.find()) {
                this.classpath = matcher.group(1);
            }
        }

        /**
         * 프로세스 아규먼트 파싱
         */
        private void parseArguments() {
            if (arguments == null || arguments.isEmpty()) return;

            // Splits on whitespace, so a quoted path with spaces breaks into pieces. Scanning does
            // not stop at the main class, so dash-led program arguments after it land in jvmArgs
            // too. -cp assigns the class path while -jar and -javaagent jars append, so for
            // "-javaagent:/a.jar -cp x.jar Main" the agent entry is overwritten and the result is
            // x.jar.
            String[] args = arguments.split("\\s+");
            for (int i = 0; i < args.length; i++) {
                String arg = args[i];

                if (arg.equals("-cp") || arg.equals("-classpath")) {
                    if (i + 1 < args.length) {
                        this.classpath = args[i + 1];
                        i++; // 다음 인덱스 건너뛰기
                    }
                } else if (arg.equals("-jar")) {
                    if (i + 1 < args.length) {
                        String jarPath = args[i + 1];
                        if (this.classpath == null) {
                            this.classpath = jarPath;
                        } else {
                            this.classpath += File.pathSeparator + jarPath;
                        }
                        i++; // 다음 인덱스 건너뛰기
                    }
                } else if (arg.startsWith("-javaagent:")) {
                    // 에이전트 경로 추출
                    String agentPath = arg.substring("-javaagent:".length());
                    if (agentPath.contains("=")) {
                        agentPath = agentPath.substring(0, agentPath.indexOf("="));
                    }
                    if (agentPath.endsWith(".jar")) {
                        if (this.classpath == null) {
                            this.classpath = agentPath;
                        } else {
                            this.classpath += File.pathSeparator + agentPath;
                        }
                    }
                    // The -javaagent token is kept in jvmArgs as well, which lets
                    // extractJarFromArgument add the agent jar again even after ps replaced the
                    // class path.
                    jvmArgs.add(arg);
                } else if (arg.startsWith("-")) {
                    // Any other dash token, such as -Dx=y or -Xmx1g, is recorded; value tokens not
                    // starting with '-' are ignored unless consumed by -cp or -jar above.
                    jvmArgs.add(arg);
                }
            }
        }

        // Getters
        public String getPid() { return pid; }
        public String getMainClass() { return mainClass; }
        public String getArguments() { return arguments; }
        public String getClasspath() { return classpath; }
        /**
         * Returns the internal list itself, so callers see and share the same object.
         */
        public List<String> getJvmArgs() { return jvmArgs; }

        @Override
        public String toString() {
            return String.format("ProcessInfo{pid='%s', mainClass='%s'}", pid, mainClass);
        }
    }

    /**
     * Execute jcmd command for a Java process
     */
    public String executeJcmd(String pid, String command) {
        try {
            // The command string is passed to jcmd as one argument. Only standard output is
            // collected; a nonzero exit or a failure to start jcmd returns null.
            ProcessBuilder pb = new ProcessBuilder("jcmd", pid, command);
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return output.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Execute jstack command for a Java process (summary format)
     */
    public String executeJstackSummary(String pid) {
        // jcmd Thread.print is tried first and its table returned when jcmd exits with 0; only
        // otherwise is jstack run and formatted into the same four columns.
        try {
            // Try jcmd first for better formatting
            String jcmdResult = executeJcmdThreadInfo(pid);
            if (jcmdResult != null) {
                return jcmdResult;
            }
            
            // Fallback to jstack
            ProcessBuilder pb = new ProcessBuilder("jstack", pid);
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            
            // Add header
            output.append(String.format("%-10s %-45s %-15s %12s%n", "TID", "THREAD NAME", "STATE", "CPU TIME(ms)"));
            output.append("-----------------------------------------------------------------------------------\n");
            
            // Parse jstack output and format as table
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                while ((line = reader.readLine()) != null) {
                    // Look for thread information
                    if (line.startsWith("\"") && line.contains("tid=")) {
                        // A header line looks like "\"main\" #1 prio=5 ... tid=0x... nid=0x...".
                        // The line after it is always consumed and used only if it is a
                        // java.lang.Thread.State line; otherwise it is dropped without being
                        // checked as a header.
                        String threadName = extractThreadName(line);
                        String threadId = extractSimpleThreadId(line);
                        String cpuTime = extractCpuTime(line);
                        String state = "UNKNOWN";
                        
                        // Look for state in next line
                        String nextLine = reader.readLine();
                        if (nextLine != null && nextLine.trim().startsWith("java.lang.Thread.State:")) {
                            state = extractThreadState(nextLine);
                        }
                        
                        // Names longer than 45 characters are cut to 42 plus "...", keeping the
                        // column exactly 45 wide; a 50-character name prints as its first 42
                        // characters and three dots.
                        output.append(String.format("%-10s %-45s %-15s %12s%n", 
                            threadId, 
                            threadName.length() > 45 ? threadName.substring(0, 42) + "..." : threadName,
                            state,
                            cpuTime));
                    }
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return output.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Execute jstack command for a Java process
     */
    public String executeJstack(String pid, String threadId) {
        try {
            // The full dump is read either way; a thread ID only filters the lines kept below
            ProcessBuilder pb = new ProcessBuilder("jstack", pid);
            
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                boolean inTargetThread = false;
                boolean foundThread = false;
                
                // With a threadId, a block starts at a line containing " #<id> " and runs through
                // the next blank line, which is included. The spaces around the number keep id 1
                // from matching "#12", and each matching header starts a new block.
                while ((line = reader.readLine()) != null) {
                    if (threadId == null) {
                        // Show all threads
                        output.append(line).append("\n");
                    } else {
                        // Filter for specific thread
                        if (line.contains(" #" + threadId + " ")) {
                            inTargetThread = true;
                            foundThread = true;
                            output.append(line).append("\n");
                        } else if (inTargetThread && line.trim().isEmpty()) {
                            // End of target thread
                            inTargetThread = false;
                            output.append(line).append("\n");
                        } else if (inTargetThread) {
                            output.append(line).append("\n");
                        }
                    }
                }
                
                // When the id never matched, a plain message is returned instead of the dump,
                // before the exit status is checked.
                if (threadId != null && !foundThread) {
                    return "Thread ID " + threadId + " not found in process " + pid;
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return output.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Execute jmap command for a Java process
     */
    public String executeJmap(String pid, String option) {
        try {
            // The option goes before the pid, as in "jmap -histo 1234"; output collection and the
            // null-on-failure rule match executeJcmd.
            ProcessBuilder pb = new ProcessBuilder("jmap", option, pid);
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return output.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Extract thread name from jstack thread line
     */
    private String extractThreadName(String threadLine) {
        // Takes the text between the first quote and the next one, so "\"http-nio-8080-exec-1\"
        // #30 ..." gives http-nio-8080-exec-1. With no closing quote indexOf returns -1, substring
        // throws, and the result is Unknown.
        try {
            // Thread name is between the first pair of quotes
            // Pattern: "thread_name" #id tid=0x... prio=... os_prio=...
            int start = threadLine.indexOf("\"") + 1;
            int end = threadLine.indexOf("\"", start);
            return threadLine.substring(start, end);
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Extract full thread ID from jstack thread line
     */
    private String extractThreadId(String threadLine) {
        try {
            // Extract full tid value (hex format)
            int tidStart = threadLine.indexOf("tid=") + 4;
            int tidEnd = threadLine.indexOf(" ", tidStart);
            if (tidEnd == -1) tidEnd = threadLine.length();
            return threadLine.substring(tidStart, tidEnd);
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Extract simple thread ID (numeric part) from jstack thread line
     */
    private String extractSimpleThreadId(String threadLine) {
        // Prefers the digits right after the first '#', so "\"main\" #1 prio=5" gives 1. Without
        // such digits it falls back to nid and converts hex to decimal, nid=0x1a2b giving 6699; a
        // nid without 0x is returned as is, and no nid at all gives N/A.
        try {
            // Extract from #number pattern
            int hashIndex = threadLine.indexOf("#");
            if (hashIndex != -1) {
                int start = hashIndex + 1;
                int end = start;
                while (end < threadLine.length() && Character.isDigit(threadLine.charAt(end))) {
                    end++;
                }
                if (end > start) {
                    return threadLine.substring(start, end);
                }
            }
            
            // Fallback: Extract nid (native thread id) and convert to decimal
            int nidStart = threadLine.indexOf("nid=");
            if (nidStart == -1) return "N/A";
            
            nidStart += 4; // Skip "nid="
            int nidEnd = threadLine.indexOf(" ", nidStart);
            if (nidEnd == -1) nidEnd = threadLine.length();
            
            String nid = threadLine.substring(nidStart, nidEnd);
            
            // If it starts with 0x, try to convert to decimal for simpler display
            if (nid.startsWith("0x")) {
                try {
                    long decimalNid = Long.parseLong(nid.substring(2), 16);
                    return String.valueOf(decimalNid);
                } catch (NumberFormatException e) {
                    return nid; // Return original if conversion fails
                }
            }
            
            return nid;
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Extract thread state from jstack state line
     */
    private String extractThreadState(String stateLine) {
        try {
            // 23 is the length of "java.lang.Thread.State:"; the rest is trimmed and everything
            // from " (" is removed, so "TIMED_WAITING (sleeping)" gives TIMED_WAITING.
            int stateStart = stateLine.indexOf("java.lang.Thread.State:") + 23;
            String state = stateLine.substring(stateStart).trim();
            // Remove any additional description in parentheses
            int parenIndex = state.indexOf(" (");
            if (parenIndex > 0) {
                state = state.substring(0, parenIndex);
            }
            return state;
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    /**
     * Extract CPU time from jstack thread line
     */
    private String extractCpuTime(String threadLine) {
        // jstack doesn't typically include CPU time, but we'll look for common patterns
        // This is a placeholder - jstack output usually doesn't include CPU time
        return "0";
    }

    /**
     * Extract CPU time from jcmd thread line
     */
    private String extractCpuTimeFromJcmd(String threadLine) {
        // The value runs from after "cpu=" to the first space, else comma, else ']', else line
        // end, so "cpu=12.50ms elapsed=3.2s" gives 12.50ms, formatted as 12. elapsed= is read only
        // when cpu= is absent, and a line with neither gives the literal 0ms.
        try {
            // jcmd Thread.print might include additional timing info
            // Look for patterns like cpu=123.45ms or elapsed=123.45s
            int cpuIndex = threadLine.indexOf("cpu=");
            if (cpuIndex != -1) {
                int start = cpuIndex + 4;
                int end = threadLine.indexOf(" ", start);
                if (end == -1) end = threadLine.indexOf(",", start);
                if (end == -1) end = threadLine.indexOf("]", start);
                if (end == -1) end = threadLine.length();
                
                String cpuTime = threadLine.substring(start, end);
                return formatCpuTime(cpuTime);
            }
            
            // Look for elapsed time as alternative
            int elapsedIndex = threadLine.indexOf("elapsed=");
            if (elapsedIndex != -1) {
                int start = elapsedIndex + 8;
                int end = threadLine.indexOf(" ", start);
                if (end == -1) end = threadLine.indexOf(",", start);
                if (end == -1) end = threadLine.indexOf("]", start);
                if (end == -1) end = threadLine.length();
                
                String elapsedTime = threadLine.substring(start, end);
                return formatCpuTime(elapsedTime);
            }
            
            // If no timing info found, return 0ms
            return "0ms";
            
        } catch (Exception e) {
            return "N/A";
        }
    }

    /**
     * Format CPU time to milliseconds with comma separators
     */
    private String formatCpuTime(String rawCpuTime) {
        try {
            // Remove units and convert to milliseconds
            long ms = 0;
            // "ms" must be tested before "s" because every ms value also ends in s. "1.5s" gives
            // 1500 ms, printed as 1,500 in an English locale; a bare number is read as
            // nanoseconds, "2500000" giving 2; text none of these branches can parse is returned
            // unchanged.
            if (rawCpuTime.endsWith("ms")) {
                ms = (long) Double.parseDouble(rawCpuTime.substring(0, rawCpuTime.length() - 2));
            } else if (rawCpuTime.endsWith("s")) {
                double seconds = Double.parseDouble(rawCpuTime.substring(0, rawCpuTime.length() - 1));
                ms = (long) (seconds * 1000);
            } else {
                // Assume it's in nanoseconds if no unit
                try {
                    long ns = Long.parseLong(rawCpuTime);
                    ms = ns / 1_000_000; // Convert nanoseconds to milliseconds
                } catch (NumberFormatException e) {
                    return rawCpuTime; // Return original if can't parse
                }
            }
            
            // Format with comma separators
            return String.format("%,d", ms);
            
        } catch (Exception e) {
            return rawCpuTime; // Return original if formatting fails
        }
    }

    /**
     * Truncate thread name if too long
     */
    private String truncateThreadName(String name, int maxLength) {
        // With maxLength 40 a 50-character name becomes its first 37 characters plus "...",
        // exactly 40; maxLength must be at least 3 or substring throws for names longer than it.
        if (name == null) return "";
        if (name.length() <= maxLength) return name;
        return name.substring(0, maxLength - 3) + "...";
    }

    /**
     * Execute jcmd Thread.print and format output
     */
    private String executeJcmdThreadInfo(String pid) {
        // -l adds lock details to Thread.print. Lines starting with a quote and containing '#' are
        // treated as thread headers, and a nonzero jcmd exit returns null so executeJstackSummary
        // moves on to jstack.
        try {
            // Use jcmd with Thread.print -l option for more detailed info
            ProcessBuilder pb = new ProcessBuilder("jcmd", pid, "Thread.print", "-l");
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            
            // Add header
            output.append(String.format("%-10s %-45s %-15s %12s%n", "TID", "THREAD NAME", "STATE", "CPU TIME(ms)"));
            output.append("-----------------------------------------------------------------------------------\n");
            
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                // The state line is read the same way as in the jstack branch: the next line is
                // always consumed and used only if it starts with java.lang.Thread.State.
                while ((line = reader.readLine()) != null) {
                    // Look for thread information lines
                    if (line.startsWith("\"") && line.contains("#")) {
                        String threadName = extractThreadName(line);
                        String threadId = extractSimpleThreadId(line);
                        String cpuTime = extractCpuTimeFromJcmd(line);
                        String state = "UNKNOWN";
                        
                        // Look for state in next line
                        String nextLine = reader.readLine();
                        if (nextLine != null && nextLine.trim().startsWith("java.lang.Thread.State:")) {
                            state = extractThreadState(nextLine);
                        }
                        
                        output.append(String.format("%-10s %-45s %-15s %12s%n", 
                            threadId, 
                            threadName.length() > 45 ? threadName.substring(0, 42) + "..." : threadName,
                            state,
                            cpuTime));
                    }
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return output.toString();
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Get environment variables of a Java process
     */
    public String getProcessEnvironment(String pid) {
        // /proc is tried first and ps second; each helper returns null on failure so the next
        // source is tried, and a fixed message is returned when neither yields anything.
        try {
            // Try to read environment from /proc filesystem (Linux)
            String result = getProcessEnvironmentFromProc(pid);
            if (result != null) {
                return result;
            }
            
            // Fallback: Use ps command (macOS/other Unix)
            result = getProcessEnvironmentFromPs(pid);
            if (result != null) {
                return result;
            }
            
            return "Environment variables not accessible";
            
        } catch (Exception e) {
            return "Error accessing environment variables: " + e.getMessage();
        }
    }

    /**
     * Try to get environment from /proc filesystem (Linux)
     */
    private String getProcessEnvironmentFromProc(String pid) {
        try {
            // cat runs as a separate process; where the file does not exist, as on systems without
            // /proc, cat exits nonzero and the method returns null.
            ProcessBuilder pb = new ProcessBuilder("cat", "/proc/" + pid + "/environ");
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                int charsRead;
                char[] buffer = new char[1024];
                // Entries in environ are separated by NUL characters; replacing them per chunk
                // works because NUL is one char and cannot straddle two chunks, and the newlines
                // let formatEnvironmentOutput split and sort by line.
                while ((charsRead = reader.read(buffer)) != -1) {
                    String chunk = new String(buffer, 0, charsRead);
                    // Replace null characters with newlines for readability
                    chunk = chunk.replace('\0', '\n');
                    output.append(chunk);
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return formatEnvironmentOutput(output.toString());
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fallback: Get environment variables using ps command (macOS/Unix)
     */
    private String getProcessEnvironmentFromPs(String pid) {
        try {
            // The first line read is ps's title row and is skipped below; the rest is handed to
            // parseEnvironmentFromPs as one string.
            ProcessBuilder pb = new ProcessBuilder("ps", "-p", pid, "-wwwE");
            Process process = pb.start();
            
            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                
                String line;
                boolean firstLine = true;
                while ((line = reader.readLine()) != null) {
                    if (firstLine) {
                        // Skip the header line (PID TTY TIME CMD)
                        firstLine = false;
                        continue;
                    }
                    output.append(line).append("\n");
                }
            }
            
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return null;
            }
            
            return parseEnvironmentFromPs(output.toString());
            
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Format the raw environment output
     */
    private String formatEnvironmentOutput(String rawOutput) {
        // Sorts whole NAME=value lines in String order, so upper-case names come before lower-case
        // ones, and drops blank lines; empty input gives a fixed message.
        if (rawOutput == null || rawOutput.trim().isEmpty()) {
            return "No environment variables found";
        }
        
        StringBuilder formatted = new StringBuilder();
        String[] vars = rawOutput.split("\n");
        
        // Sort environment variables for better readability
        Arrays.sort(vars);
        
        for (String var : vars) {
            if (var.trim().length() > 0) {
                formatted.append(var.trim()).append("\n");
            }
        }
        
        return formatted.toString();
    }

    /**
     * Parse environment variables from ps output (fallback)
     */
    private String parseEnvironmentFromPs(String psOutput) {
        if (psOutput == null || psOutput.trim().isEmpty()) {
            return "Environment variables not available via ps command";
        }
        
        StringBuilder result = new StringBuilder();
        // The environment is taken to start at the first TERM_PROGRAM=, else PATH=, else HOME=.
        // From there the text is split on single spaces and sorted, and only tokens containing '='
        // are kept; envStart must be above 0, and when nothing is kept the raw ps output follows a
        // notice.
        String line = psOutput.trim();
        
        // ps -wwwE output format: PID TTY TIME COMMAND [ENV_VAR1=value1 ENV_VAR2=value2 ...]
        if (line.contains(" ")) {
            // Find where environment variables start (after the command)
            int envStart = line.indexOf("TERM_PROGRAM=");
            if (envStart == -1) {
                // Try other common environment variables
                envStart = line.indexOf("PATH=");
            }
            if (envStart == -1) {
                envStart = line.indexOf("HOME=");
            }
            
            if (envStart > 0) {
                String envPart = line.substring(envStart);
                
                // Split by spaces and filter environment variables
                String[] envVars = envPart.split(" ");
                Arrays.sort(envVars);
                
                for (String envVar : envVars) {
                    if (envVar.contains("=") && envVar.trim().length() > 0) {
                        result.append(envVar.trim()).append("\n");
                    }
                }
            }
        }
        
        if (result.length() == 0) {
            result.append("Environment variables format not recognized:\n");
            result.append(psOutput);
        }
        
        return result.toString();
    }

    /**
     * Display threads sequentially by thread name across the dumps
     */
    public int displayThreadsSequentially(String[] dumps) {
        try {
            // Exactly three dumps are required; anything else prints an error and returns exit
            // code 1.
            if (dumps == null || dumps.length != 3) {
                System.err.println("Error: Expected exactly 3 thread dumps");
                return 1;
            }

            // Parse thread dumps and organize by thread name
            Map<String, List<ThreadSnapshot>> threadHistory = new HashMap<>();
            
            for (int i = 0; i < dumps.length; i++) {
                Map<String, ThreadSnapshot> threads = parseThreadDump(dumps[i], i + 1);
                for (Map.Entry<String, ThreadSnapshot> entry : threads.entrySet()) {
                    String threadName = entry.getKey();
                    ThreadSnapshot snapshot = entry.getValue();
                    
                    // Each dump is parsed into a name-keyed map, so within one dump a later thread
                    // with the same name replaces an earlier one, and each history list holds
                    // snapshots in dump order for the dumps where the name appears.
                    threadHistory.computeIfAbsent(threadName, k -> new ArrayList<>()).add(snapshot);
                }
            }

            // Display threads sequentially by name
            for (Map.Entry<String, List<ThreadSnapshot>> entry : threadHistory.entrySet()) {
                // threadHistory is a HashMap, so threads are printed in no particular order.
                String threadName = entry.getKey();
                List<ThreadSnapshot> snapshots = entry.getValue();
                
                if (snapshots.isEmpty()) continue;

                // Thread header
                System.out.printf("\n%s\n", repeatString("=", 80));
                ThreadSnapshot firstSnapshot = snapshots.get(0);
                String threadType = getThreadType(threadName);
                
                // Get all states for summary
                Set<String> allStates = new HashSet<>();
                // States are gathered in a HashSet, so the header lists each state once and in no
                // fixed order.
                for (ThreadSnapshot snap : snapshots) {
                    allStates.add(snap.state);
                }
                
                System.out.printf("#%s \"%s\"(%s) - States: %s\n", 
                    firstSnapshot.tid, threadName, threadType, String.join(", ", allStates));
                System.out.printf("%s\n", repeatString("=", 80));

                // Display each snapshot with CPU time and stack trace changes
                for (int i = 0; i < snapshots.size(); i++) {
                    ThreadSnapshot snapshot = snapshots.get(i);
                    String currentStack = snapshot.stackTrace != null ? snapshot.stackTrace.trim() : "";
                    
                    // Get detailed state if available
                    String state = snapshot.detailedState != null ? snapshot.detailedState : snapshot.state;
                    
                    // Get CPU time and calculate change
                    String cpuInfo = "";
                    // CPU time is shown only when the dump carried a cpu= value. The delta is
                    // taken against this thread's previous snapshot, which is the previous dump
                    // only if the thread appeared there: 1,200,000 ns then 3,500,000 ns prints
                    // "CPU: 3,500,000 ns (Δ+2,300,000 ns)".
                    if (snapshot.cpuTimeNs >= 0) {
                        if (i == 0) {
                            // First dump - show base CPU time
                            cpuInfo = String.format(" - CPU: %,d ns", snapshot.cpuTimeNs);
                        } else {
                            // Calculate change from previous dump
                            ThreadSnapshot prevSnapshot = snapshots.get(i - 1);
                            if (prevSnapshot.cpuTimeNs >= 0) {
                                long delta = snapshot.cpuTimeNs - prevSnapshot.cpuTimeNs;
                                cpuInfo = String.format(" - CPU: %,d ns (Δ%+,d ns)", snapshot.cpuTimeNs, delta);
                            } else {
                                cpuInfo = String.format(" - CPU: %,d ns", snapshot.cpuTimeNs);
                            }
                        }
                    }
                    
                    // Compare stack with previous dump
                    boolean isChanged = false;
                    String changeInfo;
                    
                    if (i == 0) {
                        // First dump - use "(base)"
                        changeInfo = "(base)";
                    } else {
                        ThreadSnapshot prevSnapshot = snapshots.get(i - 1);
                        String prevStack = prevSnapshot.stackTrace != null ? prevSnapshot.stackTrace.trim() : "";
                        // Stacks are compared as whole trimmed strings, so any differing frame or
                        // lock line marks the snapshot as (change).
                        isChanged = !prevStack.equals(currentStack);
                        changeInfo = isChanged ? "(change)" : "(same)";
                    }
                    
                    // Display header line
                    System.out.printf("\n<%d> %s %s%s #%s\n", 
                        snapshot.dumpNumber, changeInfo, state, cpuInfo, snapshot.tid);
                    
                    // Display stack trace with complete context
                    if (snapshot.stackTrace != null && !snapshot.stackTrace.trim().isEmpty()) {
                        if (i == 0) {
                            // First dump - show complete stack trace with proper indentation
                            String[] lines = snapshot.stackTrace.split("\n");
                            for (String line : lines) {
                                System.out.println(addIndentationIfNeeded(line));
                            }
                        } else {
                            // Compare with previous stack trace - always show all lines for context
                            ThreadSnapshot prevSnapshot = snapshots.get(i - 1);
                            String prevStack = prevSnapshot.stackTrace != null ? prevSnapshot.stackTrace.trim() : "";
                            // Both stacks are split into lines and compared by position in
                            // displayStackWithChanges.
                            String[] prevLines = prevStack.split("\n");
                            String[] currentLines = currentStack.split("\n");
                            
                            // Show complete stack trace with markers for differences
                            displayStackWithChanges(prevLines, currentLines, i + 1);
                        }
                    } else {
                        System.out.println("(No stack trace available)");
                    }
                }
            }
            
            System.out.printf("\n%s\n", repeatString("=", 80));
            // The count is of distinct thread names across the three dumps.
            System.out.printf("DISPLAY COMPLETE - %d threads shown\n", threadHistory.size());
            System.out.printf("%s\n", repeatString("=", 80));

            return 0;

        } catch (Exception e) {
            System.err.println("Error displaying threads sequentially: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Compare thread dumps and show thread behavior changes across dumps
     */
    public int compareThreadDumps(String[] dumps) {
        try {
            // Uses the same three-dump check and name-keyed history as displayThreadsSequentially,
            // then passes it to analyzeThreadBehavior; returns 0 on success and 1 on bad input or
            // any exception.
            if (dumps == null || dumps.length != 3) {
                System.err.println("Error: Expected exactly 3 thread dumps");
                return 1;
            }

            // Parse thread dumps and organize by thread name
            Map<String, List<ThreadSnapshot>> threadHistory = new HashMap<>();
            
            for (int i = 0; i < dumps.length; i++) {
                Map<String, ThreadSnapshot> threads = parseThreadDump(dumps[i], i + 1);
                for (Map.Entry<String, ThreadSnapshot> entry : threads.entrySet()) {
                    String threadName = entry.getKey();
                    ThreadSnapshot snapshot = entry.getValue();
                    
                    threadHistory.computeIfAbsent(threadName, k -> new ArrayList<>()).add(snapshot);
                }
            }

            // Analyze thread behavior patterns
            analyzeThreadBehavior(threadHistory);

            return 0;

        } catch (Exception e) {
            System.err.println("Error comparing thread dumps: " + e.getMessage());
            return 1;
        }
    }

    /**
     * Parse a single thread dump and extract thread information including CPU time
     */
    private Map<String, ThreadSnapshot> parseThreadDump(String dump, int dumpNumber) {
        Map<String, ThreadSnapshot> threads = new HashMap<>();
        // Walks the dump with one open thread at a time: a header line closes the previous thread
        // and starts a new one with a state guessed from phrases such as "runnable" or "waiting on
        // condition", a java.lang.Thread.State line refines that state, and "at " frame or "- "
        // lock lines build its stack. Lines are trimmed first so indented frames match; all other
        // lines are ignored.
        String[] lines = dump.split("\n");
        
        ThreadSnapshot currentThread = null;
        StringBuilder stackTrace = new StringBuilder();
        
        for (String line : lines) {
            line = line.trim();
            
            // A header needs a leading quote plus " #" and " tid="; lines lacking " #" are never
            // treated as headers.
            if (line.startsWith("\"") && line.contains(" #") && line.contains(" tid=")) {
                // New thread header - save previous thread
                if (currentThread != null) {
                    currentThread.stackTrace = stackTrace.toString().trim();
                    threads.put(currentThread.name, currentThread);
                }
                
                // Start new thread
                currentThread = new ThreadSnapshot();
                currentThread.dumpNumber = dumpNumber;
                
                // Extract thread name
                int nameEnd = line.indexOf("\" #");
                // The name runs from index 1 to the quote that precedes " #", so "\"main\" #1
                // prio=5" gives main.
                if (nameEnd > 0) {
                    currentThread.name = line.substring(1, nameEnd);
                }
                
                // Extract TID
                Pattern tidPattern = Pattern.compile("#(\\d+)");
                // The first "#digits" in the header is the thread number, e.g. 1 for main; the CPU
                // time and state guess are taken from the same line next.
                Matcher tidMatcher = tidPattern.matcher(line);
                if (tidMatcher.find()) {
                    currentThread.tid = tidMatcher.group(1);
                }
                
                // Extract CPU time from header line (jstack format)
                currentThread.cpuTimeNs = extractCpuTimeFromHeader(line);
                
                // Basic state detection from header
                if (line.contains(" runnable ")) {
                    currentThread.state = "RUNNABLE";
                } else if (line.contains(" waiting on condition ")) {
                    currentThread.state = "WAITING";
                } else if (line.contains(" waiting for monitor entry ")) {
                    currentThread.state = "BLOCKED";
                } else if (line.contains(" in Object.wait() ")) {
                    currentThread.state = "WAITING";
                } else {
                    currentThread.state = "UNKNOWN";
                }
                
                // The stack buffer is reset for each new header, so frame lines seen before the
                // first header are discarded.
                stackTrace = new StringBuilder();
                
            } else if (line.startsWith("java.lang.Thread.State:")) {
                // Extract detailed thread state from stack trace
                if (currentThread != null) {
                    // TIMED_WAITING does not start with WAITING, so the order of the tests below
                    // does not matter; a state outside these six leaves the guess made from the
                    // header.
                    String detailedState = line.substring("java.lang.Thread.State:".length()).trim();
                    currentThread.detailedState = detailedState;
                    
                    // Update main state based on detailed state
                    if (detailedState.startsWith("RUNNABLE")) {
                        currentThread.state = "RUNNABLE";
                    } else if (detailedState.startsWith("WAITING")) {
                        currentThread.state = "WAITING";
                    } else if (detailedState.startsWith("TIMED_WAITING")) {
                        currentThread.state = "TIMED_WAITING";
                    } else if (detailedState.startsWith("BLOCKED")) {
                        currentThread.state = "BLOCKED";
                    } else if (detailedState.startsWith("NEW")) {
                        currentThread.state = "NEW";
                    } else if (detailedState.startsWith("TERMINATED")) {
                        currentThread.state = "TERMINATED";
                    }
                }
                
            } else if (line.startsWith("at ") || line.startsWith("- ")) {
                // Stack trace line
                stackTrace.append(line).append("\n");
            }
        }
        
        // Don't forget the last thread
        if (currentThread != null) {
            currentThread.stackTrace = stackTrace.toString().trim();
            threads.put(currentThread.name, currentThread);
        }
        
        return threads;
    }

    /**
     * Analyze thread behavior patterns across multiple dumps
     */
    private void analyzeThreadBehavior(Map<String, List<ThreadSnapshot>> threadHistory) {
        // Prints three sections from the same history: threads whose state differed between dumps,
        // threads whose stack stayed identical in all three dumps, and a count of states in each
        // thread's latest snapshot.
        System.out.println("\n1. THREAD STATE CHANGES:");
        System.out.println(repeatString("-", 50));
        
        boolean foundStateChanges = false;
        for (Map.Entry<String, List<ThreadSnapshot>> entry : threadHistory.entrySet()) {
            String threadName = entry.getKey();
            List<ThreadSnapshot> snapshots = entry.getValue();
            
            // Check for state changes
            Set<String> states = new HashSet<>();
            for (ThreadSnapshot snapshot : snapshots) {
                states.add(snapshot.state);
            }
            
            // More than one distinct state means the thread changed state at least once; it is
            // listed with the state from each dump it appeared in.
            if (states.size() > 1) {
                foundStateChanges = true;
                System.out.printf("Thread: %s (TID: %s)\n", truncateThreadName(threadName, 40), 
                    snapshots.get(0).tid);
                for (ThreadSnapshot snapshot : snapshots) {
                    System.out.printf("  Dump %d: %s\n", snapshot.dumpNumber, snapshot.state);
                }
                System.out.println();
            }
        }
        
        if (!foundStateChanges) {
            System.out.println("No thread state changes detected.");
        }

        System.out.println("\n2. STUCK THREADS ANALYSIS:");
        System.out.println(repeatString("-", 50));
        
        boolean foundStuckThreads = false;
        for (Map.Entry<String, List<ThreadSnapshot>> entry : threadHistory.entrySet()) {
            String threadName = entry.getKey();
            List<ThreadSnapshot> snapshots = entry.getValue();
            
            // Each dump contributes at most one snapshot per name, so three snapshots means the
            // thread was present in all three dumps. A stack identical in all, non-empty, and not
            // matched by isNormalWaitingPattern is reported with its first three frames.
            if (snapshots.size() >= 3) {
                // Check if stack trace is identical across all dumps (potential stuck thread)
                String firstStack = snapshots.get(0).stackTrace;
                boolean identical = true;
                
                for (int i = 1; i < snapshots.size(); i++) {
                    // stackTrace is never null here because parseThreadDump always sets it from a
                    // trimmed buffer.
                    if (!firstStack.equals(snapshots.get(i).stackTrace)) {
                        identical = false;
                        break;
                    }
                }
                
                if (identical && !firstStack.isEmpty() && !isNormalWaitingPattern(threadName, firstStack)) {
                    foundStuckThreads = true;
                    System.out.printf("⚠️  POTENTIALLY STUCK: %s (TID: %s)\n", 
                        truncateThreadName(threadName, 40), snapshots.get(0).tid);
                    System.out.printf("   State: %s (consistent across all dumps)\n", 
                        snapshots.get(0).state);
                    
                    // Show abbreviated stack trace
                    String[] stackLines = firstStack.split("\n");
                    int linesToShow = Math.min(3, stackLines.length);
                    for (int i = 0; i < linesToShow; i++) {
                        System.out.printf("   %s\n", stackLines[i]);
                    }
                    System.out.println();
                }
            }
        }
        
        if (!foundStuckThreads) {
            System.out.println("No potentially stuck threads detected.");
        }

        System.out.println("\n3. ACTIVE THREADS SUMMARY:");
        System.out.println(repeatString("-", 50));
        
        Map<String, Integer> stateCounts = new HashMap<>();
        Set<String> activeThreads = new HashSet<>();
        
        for (Map.Entry<String, List<ThreadSnapshot>> entry : threadHistory.entrySet()) {
            List<ThreadSnapshot> snapshots = entry.getValue();
            if (!snapshots.isEmpty()) {
                // Counts use each thread's last snapshot, which comes from an earlier dump when
                // the thread is missing from later ones, so those threads are included in the
                // final-dump figures.
                ThreadSnapshot lastSnapshot = snapshots.get(snapshots.size() - 1);
                stateCounts.merge(lastSnapshot.state, 1, Integer::sum);
                
                if ("RUNNABLE".equals(lastSnapshot.state) || "BLOCKED".equals(lastSnapshot.state)) {
                    activeThreads.add(entry.getKey());
                }
            }
        }
        
        System.out.println("Thread states in final dump:");
        for (Map.Entry<String, Integer> entry : stateCounts.entrySet()) {
            System.out.printf("  %s: %d threads\n", entry.getKey(), entry.getValue());
        }
        
        // The RUNNABLE and BLOCKED list is printed only when it has between 1 and 10 entries;
        // larger sets show only the counts above.
        if (!activeThreads.isEmpty() && activeThreads.size() <= 10) {
            System.out.println("\nActive/Blocked threads:");
            for (String threadName : activeThreads) {
                List<ThreadSnapshot> snapshots = threadHistory.get(threadName);
                if (!snapshots.isEmpty()) {
                    ThreadSnapshot lastSnapshot = snapshots.get(snapshots.size() - 1);
                    System.out.printf("  %s (TID: %s) - %s\n", 
                        truncateThreadName(threadName, 35), lastSnapshot.tid, lastSnapshot.state);
                }
            }
        }

        System.out.println("\n" + repeatString("=", 80));
        System.out.println("ANALYSIS COMPLETE");
        System.out.printf("Total threads analyzed: %d\n", threadHistory.size());
        System.out.println(repeatString("=", 80));
    }

    /**
     * Check if a thread has normal waiting patterns that shouldn't be flagged as stuck
     */
    private boolean isNormalWaitingPattern(String threadName, String stackTrace) {
        // System threads that are normally idle
        if (threadName.contains("Reference Handler") ||
            threadName.contains("Finalizer") ||
            threadName.contains("Signal Dispatcher") ||
            threadName.contains("Service Thread") ||
            threadName.contains("CompilerThread") ||
            threadName.contains("Common-Cleaner") ||
            threadName.contains("Sweeper thread") ||
            threadName.contains("Notification Thread") ||
            threadName.contains("Monitor Deflation Thread")) {
            // Every check in this method only returns true, so their order never changes the
            // result, and any match exempts the thread from the stuck report.
            return true;
        }
        
        // NIO/Netty threads that are normally waiting for I/O events
        if (threadName.contains("nioEventLoopGroup") ||
            threadName.contains("grpc-nio-worker") ||
            threadName.contains("XNIO-") ||
            threadName.contains("Acceptor") ||
            threadName.startsWith("SeedGenerator")) {
            return true;
        }
        
        // Check for normal I/O waiting patterns in stack trace
        if (stackTrace.contains("KQueue.poll") ||           // macOS NIO
            stackTrace.contains("EPoll.wait") ||            // Linux NIO  
            stackTrace.contains("Selector.select") ||       // Generic NIO
            stackTrace.contains("ServerSocketChannel.accept") ||
            stackTrace.contains("SocketChannel.read")) {
            return true;
        }
        
        // Thread pool workers waiting for tasks is normal
        if (stackTrace.contains("ThreadPoolExecutor.getTask") ||
            stackTrace.contains("SynchronousQueue.take") ||
            stackTrace.contains("LinkedBlockingQueue.take")) {
            return true;
        }
        
        // Sleep/Timer based waiting that's normal
        if (stackTrace.contains("ThreadUtil.sleep") ||      // Thread.sleep wrapper
            (stackTrace.contains("Thread.sleep") && 
             (threadName.contains("Config") ||              // Config reloaders
              threadName.contains("Monitor") ||             // Monitors
              threadName.contains("Server") ||              // Utility servers  
              threadName.contains("Stat")))) {              // Statistics collectors
            // Thread.sleep alone is exempt only for names containing Config, Monitor, Server or
            // Stat; a ThreadUtil.sleep frame is exempt for any name.
            return true;
        }
        
        // Request queue waiting (server worker threads waiting for requests)
        if (stackTrace.contains("RequestQueue.get") ||
            stackTrace.contains("RequestQueue.take") ||
            (stackTrace.contains("Object.wait") && threadName.contains("Thread-"))) {
            // Object.wait counts as normal only for names containing "Thread-", such as the
            // default Thread-0 style names.
            return true;
        }
        
        // Agent worker threads that are normally idle
        if (threadName.contains("Worker") ||
            threadName.contains("Handler") ||
            threadName.contains("Agent") ||
            threadName.contains("Parser") ||
            threadName.endsWith("Core")) {
            // This last name test exempts any thread named with Worker, Handler, Agent or Parser,
            // or ending in Core, whatever its stack shows.
            return true;  // Assume agent worker threads are normally idle
        }
        
        return false;
    }

    /**
     * Helper method to repeat strings
     */
    private static String repeatString(String str, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Extract CPU time from jstack header line
     */
    private long extractCpuTimeFromHeader(String headerLine) {
        try {
            // Look for CPU time pattern like "cpu=123.45ms" or "cpu=1.23s"
            Pattern cpuPattern = Pattern.compile("cpu=([0-9]+(?:\\.[0-9]+)?)(ms|s)");
            // Matches cpu= followed by a decimal and ms or s: "cpu=12.34ms" gives 12,340,000 ns
            // and "cpu=1.5s" gives 1,500,000,000 ns. The cast drops fractions of a nanosecond, and
            // -1 means no value, which the display code uses to skip the CPU part.
            Matcher matcher = cpuPattern.matcher(headerLine);
            
            if (matcher.find()) {
                double value = Double.parseDouble(matcher.group(1));
                String unit = matcher.group(2);
                
                // Convert to nanoseconds
                if ("ms".equals(unit)) {
                    return (long)(value * 1_000_000);
                } else if ("s".equals(unit)) {
                    return (long)(value * 1_000_000_000);
                }
            }
        } catch (Exception e) {
            // Ignore parsing errors
        }
        
        return -1; // No CPU time found
    }

    /**
     * Display stack trace with change markers 
     */
    private void displayStackWithChanges(String[] baseLines, String[] currentLines, int dumpNumber) {
        // Compares lines at the same index rather than aligning content: base [a, b] and current
        // [a, c, d] print a, then c marked CHANGED and d marked NEW. A frame inserted near the top
        // marks every later line, and base lines beyond the current length are not shown.
        for (int i = 0; i < currentLines.length; i++) {
            String currentLine = currentLines[i];
            String indentedLine = addIndentationIfNeeded(currentLine);
            
            if (i >= baseLines.length) {
                // New line that wasn't in base
                System.out.printf("%s  <-- NEW\n", indentedLine);
            } else if (!baseLines[i].equals(currentLine)) {
                // Changed line
                System.out.printf("%s  <-- CHANGED\n", indentedLine);
            } else {
                // Unchanged line
                System.out.println(indentedLine);
            }
        }
    }

    /**
     * Add proper indentation and formatting to stack trace lines
     */
    private String addIndentationIfNeeded(String line) {
        // Add 2-space indentation to all lines for consistency
        String baseIndented = "  " + line;
        
        // Add extra indentation for specific wait lines starting with " - "
        if (line.trim().startsWith("- waiting ") || line.trim().startsWith("- locked ")) {
            // Lock notes such as "- waiting to lock <0x...>" or "- locked <0x...>" get four spaces
            // and every other line two, so notes sit under their frame; the stack lines arrive
            // already trimmed by parseThreadDump.
            return "  " + baseIndented; // Need 4 spaces total
        }
        
        return baseIndented;
    }

    /**
     * Assign a color to each distinct stack trace, cycling through a fixed palette
     */
    private Map<String, String> assignStackTraceColors(List<ThreadSnapshot> snapshots) {
        Map<String, String> stackToColor = new HashMap<>();
        String[] colors = {ANSI_GREEN, ANSI_YELLOW, ANSI_RED, ANSI_BLUE, ANSI_MAGENTA};
        int colorIndex = 0;
        
        for (ThreadSnapshot snapshot : snapshots) {
            String stackKey = snapshot.stackTrace != null ? snapshot.stackTrace.trim() : "";
            if (!stackToColor.containsKey(stackKey)) {
                stackToColor.put(stackKey, colors[colorIndex % colors.length]);
                colorIndex++;
            }
        }
        
        return stackToColor;
    }

    /**
     * Get type description for thread based on name
     */
    private String getThreadType(String threadName) {
        // JVM system threads
        if (threadName.contains("Reference Handler") || threadName.contains("Finalizer") || 
            threadName.contains("Signal Dispatcher") || threadName.contains("Service Thread") ||
            threadName.contains("Monitor Deflation Thread") || threadName.contains("Notification Thread")) {
            // Tests run in a fixed order and the first match wins, so "Monitor Deflation Thread"
            // is a JVM System Thread before the Monitor test is reached, and "main-Handler" is a
            // Business Logic Thread before the main test.
            return "JVM System Thread";
        }
        
        // GC threads
        if (threadName.contains("GC Thread") || threadName.contains("G1 ") || 
            threadName.contains("Parallel GC") || threadName.contains("Common-Cleaner")) {
            return "GC Thread";
        }
        
        // Compiler threads
        if (threadName.contains("CompilerThread") || threadName.contains("Sweeper")) {
            return "JIT Compiler Thread";
        }
        
        // I/O event loop threads
        if (threadName.contains("nioEventLoopGroup") || threadName.contains("grpc-nio-worker") ||
            threadName.contains("XNIO-") || threadName.contains("Acceptor")) {
            return "I/O Event Loop Thread";
        }
        
        // Thread pool patterns
        if (threadName.matches(".*pool-\\d+-thread-\\d+.*") || 
            threadName.matches(".*-worker-\\d+.*") ||
            threadName.contains("ForkJoinPool") ||
            threadName.contains("ThreadPoolExecutor")) {
            // Names such as pool-1-thread-3 or exec-worker-12 reach this branch through the regex
            // tests.
            return "Thread Pool Worker";
        }
        
        // Background service threads
        if (threadName.contains("Monitor") || threadName.contains("Config") || 
            threadName.contains("Stat") || threadName.contains("Scheduler") ||
            threadName.contains("Timer") || threadName.contains("Keepalive")) {
            return "Background Service Thread";
        }
        
        // Business logic threads
        if (threadName.contains("Parser") || threadName.contains("Handler") || 
            threadName.contains("Processor") || threadName.contains("Worker") ||
            threadName.contains("Consumer") || threadName.contains("Producer")) {
            return "Business Logic Thread";
        }
        
        // Main application thread
        if (threadName.equals("main") || threadName.contains("main")) {
            return "Main Thread";
        }
        
        // Generic patterns
        if (threadName.startsWith("Thread-")) {
            // Names such as Thread-7 that no earlier test matched; anything else falls to
            // Application Thread.
            return "Generic User Thread";
        }
        
        return "Application Thread";
    }

    /**
     * Get color code for thread state
     */
    private String getStateColor(String state) {
        switch (state) {
            case "RUNNABLE": return ANSI_GREEN;
            case "WAITING": return ANSI_YELLOW; 
            case "TIMED_WAITING": return ANSI_BLUE;
            case "BLOCKED": return ANSI_RED;
            case "NEW": return ANSI_CYAN;
            case "TERMINATED": return ANSI_MAGENTA;
            default: return ANSI_DIM;
        }
    }

    /**
     * Get color for dump number
     */
    private String getDumpColor(int dumpIndex) {
        switch (dumpIndex) {
            case 0: return ANSI_BOLD + ANSI_CYAN;
            case 1: return ANSI_BOLD + ANSI_YELLOW;
            case 2: return ANSI_BOLD + ANSI_MAGENTA;
            default: return ANSI_BOLD;
        }
    }

    /**
     * Inner class to hold thread snapshot data
     */
    private static class ThreadSnapshot {
        /**
         * name is the key used in parseThreadDump's map, and dumpNumber is the index in the dumps
         * array plus one, so it runs from 1 to 3.
         */
        String name;
        String tid;
        String state;  // Main state (RUNNABLE, WAITING, etc.)
        String detailedState;  // Detailed state from stack trace
        /**
         * Frame and lock lines joined by newlines and trimmed; empty, never null, once
         * parseThreadDump has set it.
         */
        String stackTrace;
        int dumpNumber;
        long cpuTimeNs = -1;  // CPU time in nanoseconds, -1 if not available
    }

    // ========== JVM Args/Flags Formatting Methods ==========

    /**
     * Format and display JVM arguments from command line output
     */
    public void formatJvmArgs(String cmdLineOutput) {
        // Expects text shaped like jcmd VM.command_line output: a "pid:" line, a "VM Arguments:"
        // title, a "jvm_args:" line and further "key: value" lines. Options print one per line
        // under jvm_args:, and the first non-option line after them opens an other_info: section;
        // later lines print with a three-space indent.
        if (cmdLineOutput == null || cmdLineOutput.trim().isEmpty()) {
            System.out.println("No command line information available");
            return;
        }

        String[] lines = cmdLineOutput.split("\n");
        boolean inJvmArgs = false;
        StringBuilder otherInfo = new StringBuilder();

        for (String line : lines) {
            // Skip the header line with PID info
            if (line.trim().matches("^\\d+:.*") || line.trim().equals("VM Arguments:")) {
                continue;
            }

            if (line.contains("jvm_args:")) {
                inJvmArgs = true;
                System.out.println("jvm_args:");
                
                // Extract and display JVM args on the same line
                String argsLine = line.substring(line.indexOf("jvm_args:") + 9).trim();
                if (!argsLine.isEmpty()) {
                    parseAndPrintArgs(argsLine);
                }
            } else if (inJvmArgs && line.trim().startsWith("-")) {
                // Continuation lines of JVM args
                parseAndPrintArgs(line.trim());
            } else if (inJvmArgs && !line.trim().isEmpty() && !line.trim().startsWith("-")) {
                // End of JVM args section, start of other info
                inJvmArgs = false;
                // other_info: is printed when the option block ends, so it appears only after a
                // jvm_args: line; lines before that are still printed, indented, without a
                // heading.
                System.out.println("\nother_info:");
                if (!line.trim().matches("^\\d+:.*") && !line.trim().equals("VM Arguments:")) {
                    System.out.println("   " + line);
                }
            } else if (!inJvmArgs && !line.trim().isEmpty() && 
                      !line.trim().matches("^\\d+:.*") && !line.trim().equals("VM Arguments:")) {
                // Print other info lines (excluding PID line and headers)
                System.out.println("   " + line);
            }
        }
    }

    /**
     * Parse and format individual JVM arguments
     */
    private void parseAndPrintArgs(String argsLine) {
        // Split by whitespace
        String[] args = argsLine.split("\\s+");
        
        // Tokens not starting with '-' are dropped, so in "-Dx=1 foo -Xss1m" only -Dx=1 and -Xss1m
        // are printed.
        for (String arg : args) {
            if (arg.trim().startsWith("-")) {
                System.out.println("   " + arg.trim());
            }
        }
    }

    /**
     * Format and display JVM flags output
     */
    public void formatJvmFlags(String vmFlagsOutput) {
        // Expects text shaped like jcmd VM.flags output: a "pid:" line and then -XX options
        // separated by spaces. Header and rule lines are skipped, lines holding flags go to
        // parseAndPrintFlags, and any other non-empty line is echoed as is.
        if (vmFlagsOutput == null || vmFlagsOutput.trim().isEmpty()) {
            System.out.println("No JVM flags information available");
            return;
        }

        String[] lines = vmFlagsOutput.split("\n");
        
        for (String line : lines) {
            line = line.trim();
            
            // Skip empty lines and headers
            if (line.isEmpty() || line.contains("VM option") || line.contains("====") || 
                line.contains("---") || line.matches("^\\d+:.*")) {
                continue;
            }

            // Extract flags from the line
            if (line.contains("-XX:") || line.contains("-X") || line.startsWith("-")) {
                parseAndPrintFlags(line);
            } else if (!line.isEmpty()) {
                // Other info line
                System.out.println(line);
            }
        }
    }

    /**
     * Parse and format JVM flags from a line
     */
    private void parseAndPrintFlags(String flagsLine) {
        // Split on flag boundaries (lookahead for -X)
        String[] parts = flagsLine.split("(?=\\s-X)");
        
        // The lookahead split cuts before each blank that precedes -X and leaves the blank on the
        // next piece, which trim removes, so "-XX:+UseG1GC -XX:MaxHeapSize=1073741824" gives two
        // flags. Options not starting with -X, such as -Dx=1 after a flag, stay attached to the
        // previous piece.
        for (String part : parts) {
            part = part.trim();
            if (part.startsWith("-")) {
                // Get description for the flag
                String description = getJvmFlagDescription(part);
                System.out.println("   " + part + description);
            } else if (part.contains("-XX:") || part.contains("-X")) {
                // Handle potential compound strings
                String[] subParts = part.split("\\s+(?=-X)");
                for (String subPart : subParts) {
                    subPart = subPart.trim();
                    if (subPart.startsWith("-")) {
                        String description = getJvmFlagDescription(subPart);
                        System.out.println("   " + subPart + description);
                    }
                }
            }
        }
    }

    /**
     * Get description for JVM flags
     */
    private String getJvmFlagDescription(String flag) {
        // -XX: is stripped first. "-XX:+UseG1GC" gives " → Enable G1 garbage collector",
        // "-XX:-UseNUMA" gives " → Disable NUMA awareness", and "-XX:MaxHeapSize=1073741824" goes
        // to getValueFlagDescription; a flag matching none of the branches gets an empty
        // description.
        String cleanFlag = flag.startsWith("-XX:") ? flag.substring(4) : flag;
        
        if (cleanFlag.startsWith("+")) {
            // Boolean flag enabled
            String flagName = cleanFlag.substring(1);
            return ANSI_YELLOW + " → Enable " + getBooleanFlagDescription(flagName) + ANSI_RESET;
        } else if (cleanFlag.startsWith("-") && !cleanFlag.startsWith("-X")) {
            // Boolean flag disabled; -X flags such as -Xmx512m keep their dash and go below
            String flagName = cleanFlag.substring(1);
            return ANSI_YELLOW + " → Disable " + getBooleanFlagDescription(flagName) + ANSI_RESET;
        } else if (cleanFlag.contains("=")) {
            // Value flag
            String[] parts = cleanFlag.split("=", 2);
            String flagName = parts[0];
            String value = parts[1];
            return ANSI_YELLOW + " → " + getValueFlagDescription(flagName, value) + ANSI_RESET;
        } else if (flag.startsWith("-X")) {
            // X flags
            return getXFlagDescription(flag);
        }
        
        return "";
    }

    /**
     * Get description for boolean flags
     */
    private String getBooleanFlagDescription(String flagName) {
        // Names not listed fall back to the flag name in lower case, so UseParallelGC becomes
        // useparallelgc.
        switch (flagName) {
            case "UseG1GC": return "G1 garbage collector";
            case "UseCompressedOops": return "compressed ordinary object pointers";
            case "UseCompressedClassPointers": return "compressed class pointers";
            case "SegmentedCodeCache": return "segmented code cache";
            case "UseStringDeduplication": return "string deduplication in G1";
            case "UseFastUnorderedTimeStamps": return "fast unordered timestamps";
            case "UseNUMA": return "NUMA awareness";
            case "UseNUMAInterleaving": return "NUMA memory interleaving";
            default: return flagName.toLowerCase();
        }
    }

    /**
     * Get description for value flags
     */
    private String getValueFlagDescription(String flagName, String value) {
        try {
            // All non-digits are stripped before parsing, so the number is built from whatever
            // digits the value holds; a value with none throws NumberFormatException and the catch
            // prints "name: value". "G1HeapRegionSize=1048576" gives "G1 region size ≈ 1.0 MiB";
            // OnOutOfMemoryError reaches its case only when its command contains a digit,
            // otherwise the catch prints it under its full name.
            long numValue = Long.parseLong(value.replaceAll("[^0-9]", ""));
            
            switch (flagName) {
                case "MaxHeapSize":
                    return "Max heap ≈ " + formatBytes(numValue);
                case "InitialHeapSize":
                    return "Initial heap ≈ " + formatBytes(numValue);
                case "MinHeapSize":
                    return "Min heap ≈ " + formatBytes(numValue);
                case "MaxNewSize":
                    return "Max young generation ≈ " + formatBytes(numValue);
                case "SoftMaxHeapSize":
                    return "Soft max heap ≈ " + formatBytes(numValue);
                case "G1HeapRegionSize":
                    return "G1 region size ≈ " + formatBytes(numValue);
                case "ReservedCodeCacheSize":
                    return "Code cache ≈ " + formatBytes(numValue);
                case "NonNMethodCodeHeapSize":
                case "NonProfiledCodeHeapSize": 
                case "ProfiledCodeHeapSize":
                    return "Code heap ≈ " + formatBytes(numValue);
                case "MarkStackSize":
                    return "Mark stack ≈ " + formatBytes(numValue);
                case "MinHeapDeltaBytes":
                    return "Min heap delta ≈ " + formatBytes(numValue);
                case "GCDrainStackTargetSize":
                    return "GC drain stack target size: " + numValue;
                case "CICompilerCount":
                    return "Compiler threads: " + numValue;
                case "ConcGCThreads":
                    return "Concurrent GC threads: " + numValue;
                case "G1ConcRefinementThreads":
                    return "G1 refinement threads: " + numValue;
                case "G1EagerReclaimRemSetThreshold":
                    return "G1 eager reclaim threshold: " + numValue;
                case "OnOutOfMemoryError":
                    return "On OOM: " + value;
                default:
                    // The default case groups digits only when the whole value is digits, so
                    // "GCTimeRatio=12" gives "GCTimeRatio: 12" and a value like "2g" is printed as
                    // written.
                    if (value.matches("\\d+")) {
                        return flagName + ": " + formatNumber(numValue);
                    } else {
                        return flagName + ": " + value;
                    }
            }
        } catch (NumberFormatException e) {
            return flagName + ": " + value;
        }
    }

    /**
     * Get description for X flags (-Xms, -Xmx, etc.)
     */
    private String getXFlagDescription(String flag) {
        // Only the four sizing flags are described, with the value after the four-character prefix
        // shown as written, so "-Xss512k" gives " → Stack size: 512k"; any other -X flag gets an
        // empty string.
        if (flag.startsWith("-Xmx")) {
            return ANSI_YELLOW + " → Max heap: " + flag.substring(4) + ANSI_RESET;
        } else if (flag.startsWith("-Xms")) {
            return ANSI_YELLOW + " → Initial heap: " + flag.substring(4) + ANSI_RESET;
        } else if (flag.startsWith("-Xmn")) {
            return ANSI_YELLOW + " → Young generation: " + flag.substring(4) + ANSI_RESET;
        } else if (flag.startsWith("-Xss")) {
            return ANSI_YELLOW + " → Stack size: " + flag.substring(4) + ANSI_RESET;
        }
        return "";
    }

    /**
     * Format bytes into human readable format
     */
    private String formatBytes(long bytes) {
        // Thresholds are powers of 1024 and one decimal is kept: 536870912 gives 512.0 MiB,
        // 1073741824 gives 1.0 GiB and 1000 gives "1000 bytes". The int product 1024 * 1024 * 1024
        // still fits in an int, and the decimal separator follows the default locale.
        if (bytes >= 1024 * 1024 * 1024) {
            return String.format("%.1f GiB", bytes / (1024.0 * 1024.0 * 1024.0));
        } else if (bytes >= 1024 * 1024) {
            return String.format("%.1f MiB", bytes / (1024.0 * 1024.0));
        } else if (bytes >= 1024) {
            return String.format("%.1f KiB", bytes / 1024.0);
        } else {
            return bytes + " bytes";
        }
    }

    /**
     * Format numbers with thousand separators
     */
    private String formatNumber(long number) {
        // Grouping separators follow the default locale, so 1234567 prints as 1,234,567 in an
        // English locale.
        return String.format("%,d", number);
    }
}
