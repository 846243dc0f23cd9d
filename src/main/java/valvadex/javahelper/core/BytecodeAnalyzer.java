/*
 * Finds which external libraries a JAR's compiled classes reference by reading their bytecode with
 * ASM. analyzeDependencies walks every .class entry, runs a fresh DependencyCollectorVisitor over
 * each one, and unions the internal class names it records. Those names come from supertypes,
 * field and method descriptors, declared exceptions and method-body instructions.
 * filterRelevantDependencies then drops JDK, array and default-package names and maps each
 * remaining package to a library name through inferLibraryName. The result holds library names,
 * not class names, and a class that fails to parse contributes nothing.
 */
package valvadex.javahelper.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * JAR 파일의 클래스 파일을 분석하여 의존성을 추출하는 클래스
 */
public class BytecodeAnalyzer {

    /**
     * JAR 파일의 모든 클래스 파일을 분석하여 의존성 목록을 반환
     * @param jarFile 분석할 JAR 파일
     * @param verbose 상세 로그 출력 여부
     * @return 발견된 의존성 라이브러리 이름 Set
     */
    public Set<String> analyzeDependencies(JarFile jarFile, boolean verbose) {
        // Holds raw internal names such as org/slf4j/Logger from all classes, deduplicated before
        // any filtering.
        Set<String> allDependencies = new HashSet<>();
        Enumeration<JarEntry> entries = jarFile.entries();

        int classCount = 0;
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();

            // Only class-file entries are parsed; resources, manifests and nested JARs inside the
            // archive are not opened.
            if (entry.getName().endsWith(".class") && !entry.isDirectory()) {
                try (InputStream inputStream = jarFile.getInputStream(entry)) {
                    ClassReader classReader = new ClassReader(inputStream);

                    DependencyCollectorVisitor visitor = new DependencyCollectorVisitor();
                    // SKIP_DEBUG leaves out debug attributes such as line numbers and
                    // local-variable tables, none of which the visitor reads.
                    classReader.accept(visitor, ClassReader.SKIP_DEBUG);

                    Set<String> classDependencies = visitor.getDependencies();
                    allDependencies.addAll(classDependencies);

                    // Counts only classes that parsed without error, so the verbose total can be
                    // lower than the number of .class entries.
                    classCount++;

                    if (verbose) {
                        System.err.println("  Class: " + entry.getName() +
                                         " -> " + classDependencies.size() + " dependencies");
                    }

                } catch (IOException | RuntimeException e) {
                    // ClassReader throws unchecked exceptions for a malformed class or one newer
                    // than ASM reads; only that class is skipped.
                    if (verbose) {
                        System.err.println("  Failed to analyze class: " + entry.getName() +
                                         " - " + e.getMessage());
                    }
                }
            }
        }

        // The unique count here is of raw class names before filtering, so it is usually larger
        // than the size of the returned set.
        if (verbose) {
            System.err.println("Analyzed " + classCount + " classes, found " +
                             allDependencies.size() + " unique dependencies");
        }

        // JDK 클래스 필터링 및 외부 라이브러리 추출
        return filterRelevantDependencies(allDependencies);
    }

    /**
     * JDK/표준 라이브러리를 제외하고 외부 라이브러리 의존성만 필터링
     */
    private Set<String> filterRelevantDependencies(Set<String> dependencies) {
        // Being a set, it collapses many classes of one library into a single name, and its
        // iteration order is unspecified.
        Set<String> filtered = new HashSet<>();

        for (String dependency : dependencies) {
            // JDK 표준 라이브러리, 배열 타입, 패키지 없는 클래스 제외
            if (dependency.startsWith("java/") ||
                dependency.startsWith("javax/") ||
                dependency.startsWith("sun/") ||
                dependency.startsWith("com/sun/") ||
                dependency.startsWith("jdk/") ||
                dependency.startsWith("[") ||
                !dependency.contains("/")) {
                // Skipped names are JDK packages, array descriptors starting with '[' (as produced
                // by a cast to an array type), and classes in the default package, which contain
                // no slash.
                continue;
            }

            // 패키지에서 라이브러리 식별
            String packageName = dependency.substring(0, dependency.lastIndexOf("/"))
                                          .replace("/", ".");

            // 알려진 라이브러리 패턴 매칭
            String libraryName = inferLibraryName(packageName);
            // inferLibraryName returns null only for a single-segment package. For example,
            // foo/Bar gives package foo and is dropped here.
            if (libraryName != null) {
                filtered.add(libraryName);
            }
        }

        return filtered;
    }

    /**
     * 패키지 이름으로부터 라이브러리 식별
     */
    private String inferLibraryName(String packageName) {
        // 알려진 라이브러리 패턴
        if (packageName.startsWith("org.apache.commons.codec")) return "commons-codec";
        // Prefix tests run top to bottom and the first match wins, so a more specific prefix must
        // stay above a broader one. For example, org.slf4j.helpers returns slf4j-api.
        if (packageName.startsWith("org.apache.commons.lang3")) return "commons-lang3";
        if (packageName.startsWith("org.apache.commons.io")) return "commons-io";
        if (packageName.startsWith("org.apache.commons.text")) return "commons-text";
        if (packageName.startsWith("org.apache.commons.logging")) return "commons-logging";

        if (packageName.startsWith("com.fasterxml.jackson.core")) return "jackson-core";
        if (packageName.startsWith("com.fasterxml.jackson.databind")) return "jackson-databind";
        if (packageName.startsWith("com.fasterxml.jackson.annotation")) return "jackson-annotations";

        if (packageName.startsWith("org.springframework.boot")) return "spring-boot";
        if (packageName.startsWith("org.springframework.core")) return "spring-core";
        if (packageName.startsWith("org.springframework.web")) return "spring-web";
        if (packageName.startsWith("org.springframework.context")) return "spring-context";

        // Both Apache HTTP prefixes map to httpclient; since org.apache.httpcomponents also starts
        // with org.apache.http, either line alone yields the same name for it.
        if (packageName.startsWith("org.apache.httpcomponents")) return "httpclient";
        if (packageName.startsWith("org.apache.http")) return "httpclient";

        if (packageName.startsWith("org.slf4j")) return "slf4j-api";
        if (packageName.startsWith("ch.qos.logback")) return "logback";

        if (packageName.startsWith("com.google.common")) return "guava";
        if (packageName.startsWith("com.google.gson")) return "gson";

        if (packageName.startsWith("org.apache.zookeeper")) return "zookeeper";
        if (packageName.startsWith("io.netty")) return "netty";

        // 일반적인 패턴으로 파악 (group.artifact 형태)
        String[] parts = packageName.split("\\.");
        // Fallback that uses the first two package segments, plus a third when
        // isCommonLibraryPattern accepts it. For example, org.apache.commons.pool2 splits into
        // org, apache, commons, pool2; commons is accepted, so the result is org.apache.commons,
        // while io.grpc.stub gives io.grpc.
        if (parts.length >= 2) {
            String libraryName = parts[0] + "." + parts[1];
            if (parts.length >= 3 && isCommonLibraryPattern(parts[2])) {
                libraryName = libraryName + "." + parts[2];
            }
            return libraryName;
        }

        return null;
    }

    /**
     * Only the third package segment is tested. For example, org.eclipse.jetty yields org.eclipse,
     * because jetty is not in this list.
     */
    private boolean isCommonLibraryPattern(String segment) {
        return segment.equals("commons") ||
               segment.equals("apache") ||
               segment.equals("springframework") ||
               segment.equals("fasterxml") ||
               segment.equals("google") ||
               segment.equals("eclipse");
    }

    /**
     * ASM ClassVisitor - 클래스 내부의 의존성을 수집
     */
    private static class DependencyCollectorVisitor extends ClassVisitor {
        /**
         * Shared with the inner MethodDependencyVisitor instances, so method-body references land
         * in the same set; one collector is created per class.
         */
        private final Set<String> dependencies = new HashSet<>();

        public DependencyCollectorVisitor() {
            // ASM dispatches class events to this visitor only if it declares an API level; ASM7
            // is the level declared here.
            super(Opcodes.ASM7);
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                         String superName, String[] interfaces) {
            // 부모 클래스 및 인터페이스
            if (superName != null && !superName.equals("java/lang/Object")) {
                // java/lang/Object is left out because every class extends it, and it would be
                // removed later as a JDK name anyway.
                dependencies.add(superName);
            }

            if (interfaces != null) {
                for (String interfaceName : interfaces) {
                    // Interface names are stored as given; JDK ones are removed later by
                    // filterRelevantDependencies.
                    dependencies.add(interfaceName);
                }
            }
        }

        @Override
        public FieldVisitor visitField(int access, String name, String descriptor,
                                       String signature, Object value) {
            // 필드 타입 분석
            extractTypeFromDescriptor(descriptor);
            // Returning null makes ASM skip the field's annotations and attributes. The generic
            // signature and constant value are also not examined.
            return null;  // 필드 세부 분석은 불필요
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                                        String signature, String[] exceptions) {
            // 메소드 시그니처 분석
            extractTypeFromDescriptor(descriptor);

            // Exceptions
            if (exceptions != null) {
                for (String exception : exceptions) {
                    dependencies.add(exception);
                }
            }

            // A new inner visitor for each method records references from its instructions into
            // the same dependencies set.
            return new MethodDependencyVisitor();
        }

        /**
         * 디스크립터에서 의존성 타입 추출
         */
        private void extractTypeFromDescriptor(String descriptor) {
            // Handles field descriptors (object, array or primitive) as well as method
            // descriptors. A parse failure is swallowed, so one bad descriptor does not abort the
            // whole class.
            try {
                Type type = Type.getType(descriptor);
                if (type.getSort() == Type.OBJECT) {
                    String internalName = type.getInternalName();
                    if (internalName != null) {
                        dependencies.add(internalName);
                    }
                } else if (type.getSort() == Type.ARRAY) {
                    Type elementType = type.getElementType();
                    // Arrays are recorded by their element type, and only when it is an object
                    // type; for example, int[][] adds nothing.
                    if (elementType.getSort() == Type.OBJECT) {
                        String internalName = elementType.getInternalName();
                        if (internalName != null) {
                            dependencies.add(internalName);
                        }
                    }
                } else if (type.getSort() == Type.METHOD) {
                    // 메소드 시그니처의 모든 타입 분석
                    Type[] argumentTypes = type.getArgumentTypes();
                    // For method descriptors, only plain object arguments and return types are
                    // added. For example, (Ljava/util/List;[Lorg/Foo;)V adds only java/util/List.
                    for (Type argType : argumentTypes) {
                        if (argType.getSort() == Type.OBJECT) {
                            dependencies.add(argType.getInternalName());
                        }
                    }
                    Type returnType = type.getReturnType();
                    if (returnType.getSort() == Type.OBJECT) {
                        dependencies.add(returnType.getInternalName());
                    }
                }
            } catch (Exception e) {
                // 디스크립터 파싱 실패 시 무시
            }
        }

        public Set<String> getDependencies() {
            // Returns the live set rather than a copy; the caller adds it into its own set right
            // away.
            return dependencies;
        }

        /**
         * MethodVisitor - 메소드 내부의 바이트코드 분석
         */
        private class MethodDependencyVisitor extends MethodVisitor {

            public MethodDependencyVisitor() {
                super(Opcodes.ASM7);
            }

            /**
             * type is an internal name, or an array descriptor starting with '[' for array types,
             * which the later filter discards.
             */
            @Override
            public void visitTypeInsn(int opcode, String type) {
                // NEW, CHECKCAST, INSTANCEOF 등의 타입 참조
                dependencies.add(type);
            }

            @Override
            public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
                // 필드 접근 (GETFIELD, PUTFIELD, GETSTATIC, PUTSTATIC)
                dependencies.add(owner);
                // Records both the owning class and the type of the field itself.
                extractTypeFromDescriptor(descriptor);
            }

            @Override
            public void visitMethodInsn(int opcode, String owner, String name,
                                       String descriptor, boolean isInterface) {
                // 메소드 호출 (INVOKEVIRTUAL, INVOKESPECIAL, INVOKESTATIC, INVOKEINTERFACE)
                dependencies.add(owner);
                // The owner can be an array descriptor, for example when clone is called on an
                // array. The descriptor contributes argument and return types.
                extractTypeFromDescriptor(descriptor);
            }

            @Override
            public void visitLdcInsn(Object value) {
                // 상수 로드 (Class 리터럴 등)
                if (value instanceof Type) {
                    // Class literals such as Foo.class arrive as a Type of sort OBJECT; array
                    // class literals and method types are ignored.
                    Type type = (Type) value;
                    if (type.getSort() == Type.OBJECT) {
                        dependencies.add(type.getInternalName());
                    }
                }
            }

            /**
             * The descriptor is always an array type, so only its object element type, if any, is
             * recorded.
             */
            @Override
            public void visitMultiANewArrayInsn(String descriptor, int numDimensions) {
                // 다차원 배열 생성
                extractTypeFromDescriptor(descriptor);
            }

            @Override
            public void visitTryCatchBlock(Label start,
                                          Label end,
                                          Label handler,
                                          String type) {
                // 예외 타입
                if (type != null) {
                    // type is null for finally blocks and catch-all handlers, which reference no
                    // class.
                    dependencies.add(type);
                }
            }
        }
    }
}
