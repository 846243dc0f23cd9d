/*
 * Maps project components to weaving modules, then builds weaving.value strings and category
 * groupings from the matches. The constructors fill one ordered registry, preferring a filesystem
 * JSON file, then the classpath resource, then the hardcoded list below. They then index it by
 * artifactId and print warnings for dependency names that no module carries. match runs
 * matchSingle on each component, which finds candidates by artifactId (inferred from a jar file
 * name when absent), filters them by groupId and picks one by version range. The resolve methods
 * use each matched module's dependencies and role to decide which modules are listed directly and
 * which are auto-included.
 */
package valvadex.javahelper.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.MatchResult;
import valvadex.javahelper.model.WeavingModule;
import valvadex.javahelper.model.WeavingModule.ModuleRole;

/**
 * GAV 정밀 매칭 엔진
 *
 * 매칭 알고리즘:
 * 1. artifactId 기본 매칭
 * 2. groupId 보조 확인 (groupId가 없으면 생략)
 * 3. 버전 범위 매칭
 * 4. dependencies 자동 포함
 *
 * 레지스트리:
 * - JSON 파일 기반 (classpath:weaving-modules.json)
 * - 파일 없으면 하드코딩 fallback 자동 사용
 */
public class WeavingMatcher {

    /**
     * Resolved through the class loader, so the name is relative to the classpath root, not to
     * this class's package.
     */
    private static final String DEFAULT_RESOURCE = "weaving-modules.json";
    /**
     * Holds modules in registration or JSON array order. buildIndex copies that order into each
     * candidate list, and matchSingle's first-fit and last-fit rules depend on it. It is filled
     * only during construction.
     */
    private final List<WeavingModule> registry = new ArrayList<WeavingModule>();
    /**
     * Maps an artifactId to every module declaring it, in registry order. Modules with a null
     * artifactId land under the null key, which HashMap accepts.
     */
    private final Map<String, List<WeavingModule>> artifactIndex = new HashMap<String, List<WeavingModule>>();

    /**
     * 기본 생성자 - classpath에서 JSON 로드, 실패 시 fallback
     */
    public WeavingMatcher() {
        // The hardcoded list is used only when the classpath resource is missing or fails to
        // parse. A parse failure leaves the registry empty, since addAll runs only after readValue
        // succeeds.
        if (!loadFromClasspath()) {
            initRegistryFallback();
        }
        // The index must be built after the registry is complete; a module added later would never
        // be found by match.
        buildIndex();
        // Unknown dependency names only produce warnings on stderr. Construction still succeeds,
        // and those names still appear as keys in resolveAutoModules.
        validateDependencies();
    }

    /**
     * JSON 경로 지정 생성자
     * @param jsonPath 파일시스템 JSON 경로 (로드 실패 시 classpath 기본 리소스 사용)
     */
    public WeavingMatcher(String jsonPath) {
        // Short-circuit order: a readable file wins, otherwise the classpath resource, otherwise
        // the hardcoded list. An existing but malformed file prints an error and falls through to
        // the classpath. A null path makes new File throw NullPointerException, which the catch
        // turns into false.
        if (!loadFromFile(jsonPath) && !loadFromClasspath()) {
            initRegistryFallback();
        }
        buildIndex();
        validateDependencies();
    }

    /**
     * classpath에서 JSON 레지스트리 로드
     */
    private boolean loadFromClasspath() {
        try {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // so this is the plain not-found case.
            InputStream is = getClass().getClassLoader().getResourceAsStream(DEFAULT_RESOURCE);
            if (is == null) return false;

            ObjectMapper mapper = createMapper();
            // The anonymous TypeReference keeps the List element type, so Jackson builds
            // WeavingModule objects instead of maps; the array order becomes registry order.
            List<WeavingModule> modules = mapper.readValue(is, new TypeReference<List<WeavingModule>>() {});
            registry.addAll(modules);
            return true;
        } catch (Exception e) {
            // The message goes to stderr, and false lets the caller fall back; the stack trace is
            // not printed.
            System.err.println("[WeavingMatcher] Failed to load from classpath: " + e.getMessage());
            return false;
        }
    }

    /**
     * 파일시스템에서 JSON 레지스트리 로드
     */
    private boolean loadFromFile(String path) {
        try {
            File file = new File(path);
            // A missing file returns false without any message, unlike a file that fails to parse.
            if (!file.exists()) return false;

            ObjectMapper mapper = createMapper();
            List<WeavingModule> modules = mapper.readValue(file, new TypeReference<List<WeavingModule>>() {});
            registry.addAll(modules);
            return true;
        } catch (Exception e) {
            System.err.println("[WeavingMatcher] Failed to load from file: " + path + " - " + e.getMessage());
            return false;
        }
    }

    private ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // With these two settings, unknown JSON fields are ignored, so entries may carry extra
        // keys, and comments are allowed in the file.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
        return mapper;
    }

    /**
     * 의존성 검증: 참조하는 모듈이 레지스트리에 존재하는지 확인
     */
    private void validateDependencies() {
        // Collects every registered name; duplicate names, such as the two mongodb-3.8.2 entries
        // in the fallback, collapse into one.
        Set<String> names = new LinkedHashSet<String>();
        for (WeavingModule m : registry) {
            names.add(m.getName());
        }

        for (WeavingModule m : registry) {
            // References are checked by name only, not by version or artifact. Every dependency
            // named in the hardcoded list is registered there, so that list prints no warning.
            for (String dep : m.getDependencies()) {
                if (!names.contains(dep)) {
                    System.err.println("[WeavingMatcher] WARNING: module '" + m.getName()
                            + "' references unknown dependency '" + dep + "'");
                }
            }
        }
    }

    /**
     * 하드코딩 fallback 레지스트리
     * JSON 로드 실패 시에만 사용
     */
    private void initRegistryFallback() {
        // Registration order below matters. For one artifactId, the first module whose groupId and
        // version fit wins, and an unresolved version takes the last one registered whose groupId
        // fits. For example, a hystrix-core version inside the shared range always resolves to
        // hystrix-metrics-1.5, because hystrix-1.5 and hystrix-circuitbreaker repeat the same range
        // after it.
        System.err.println("[WeavingMatcher] Using hardcoded fallback registry");

        // These labels become the grouping keys in resolveAdditionalByCategory. Modules share a
        // group only if their category strings are equal, as the literal "Servlet Container"
        // entries further down are with each other.
        String CAT_HTTP_OUT = "HTTP Outbound Call Tracing";
        String CAT_GATEWAY = "Gateway / Proxy";
        String CAT_DATABASE = "Database Tracing";
        String CAT_SEARCH = "Search Engine Tracing";
        String CAT_MQ = "Message Queue Tracing";
        String CAT_REDIS = "Redis Tracing";
        String CAT_LOGGING = "Logging Integration";
        String CAT_ASYNC = "Async / Reactive";
        String CAT_RESILIENCE = "Resilience";
        String CAT_BATCH = "Batch / Integration";

        // ═══ Spring Boot ═══
        reg("spring-boot-2.1", "org.springframework.boot", "spring-boot", "2.1.0", "2.5.0")
            .withDependencies("tomcat9").withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 2.1 transaction tracing");
        // spring-boot-2.5 lists tomcat9 and spring-boot-executor. So when a Spring Boot 2.5
        // component and a tomcat-embed-core 9 component both match, resolveWeavingValue keeps only
        // spring-boot-2.5.
        reg("spring-boot-2.5", "org.springframework.boot", "spring-boot", "2.5.0", "2.7.0")
            .withDependencies("mongodb-4.0.3", "reactor-kafka-1.3", "rxjava2", "tomcat9", "spring-boot-executor").withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 2.5 transaction tracing");
        reg("spring-boot-2.7", "org.springframework.boot", "spring-boot", "2.7.0", "3.0.0")
            .withDependencies("mongodb-4.4", "reactor-kafka-1.3", "rxjava2", "tomcat9", "spring-boot-executor").withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 2.7 transaction tracing");
        reg("spring-boot-3.0", "org.springframework.boot", "spring-boot", "3.0.0", "3.2.0")
            .withDependencies("lettuce-6.2", "mongodb-4.8", "reactor-kafka-1.3", "rxjava3", "tomcat10", "spring-boot-executor").withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 3.0 transaction tracing");
        reg("spring-boot-3.2", "org.springframework.boot", "spring-boot", "3.2.0", "4.0.0")
            .withDependencies("lettuce-6.2", "reactor-kafka-1.3", "rxjava3", "tomcat10", "spring-boot-executor").withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 3.2 transaction tracing");
        reg("spring-boot-4.0", "org.springframework.boot", "spring-boot", "4.0.0", "5.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Spring Boot 4.0 transaction tracing");

        // ═══ MongoDB (10) ═══
        reg("mongodb-3.8.2", "org.mongodb", "mongo-java-driver", "3.6.0", "4.0.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 3.x query tracing");
        // Reuses the previous entry's name under another artifactId. matchSingle tells the two
        // apart by artifactId, but findModuleByName always returns the mongo-java-driver entry,
        // which is where the weaving-value methods read dependencies from.
        reg("mongodb-3.8.2", "org.mongodb", "mongodb-driver", "3.6.0", "4.0.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 3.x query tracing");
        reg("mongodb-4.0.3", "org.mongodb", "mongodb-driver-sync", "4.0.0", "4.4.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 4.0 query tracing");
        reg("mongodb-4.4", "org.mongodb", "mongodb-driver-sync", "4.4.0", "4.8.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 4.4 query tracing");
        reg("mongodb-4.8", "org.mongodb", "mongodb-driver-sync", "4.8.0", "4.11.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 4.8 query tracing");
        reg("mongodb-4.11", "org.mongodb", "mongodb-driver-sync", "4.11.0", "5.0.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 4.11 query tracing");
        reg("mongodb-5.0", "org.mongodb", "mongodb-driver-sync", "5.0.0", "5.2.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 5.0 query tracing");
        reg("mongodb-5.2", "org.mongodb", "mongodb-driver-sync", "5.2.0", "5.3.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 5.2 query tracing");
        reg("mongodb-5.3", "org.mongodb", "mongodb-driver-sync", "5.3.0", "6.0.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 5.3 query tracing");
        reg("spring-mongodb-2.2", "org.springframework.data", "spring-data-mongodb", "2.2.0", "4.0.0")
            .withCategory(CAT_DATABASE).withDescription("Spring Data MongoDB tracing");

        // ═══ Redis ═══
        reg("jedis-2.9.3", "redis.clients", "jedis", "2.9.3", "3.0.0")
            .withCategory(CAT_REDIS).withDescription("Jedis 2.9.3 Redis client");
        // This range lies inside the jedis-2.9.3 range, which is registered earlier, so a version
        // both accept resolves to jedis-2.9.3. A jedis component without a version resolves to
        // jedis-3.2, the last jedis entry.
        reg("jedis-2.9.0", "redis.clients", "jedis", "2.9.0", "3.0.0")
            .withCategory(CAT_REDIS).withDescription("Jedis 2.9 Redis client");
        reg("jedis-3.2", "redis.clients", "jedis", "3.0.0", "5.0.0")
            .withCategory(CAT_REDIS).withDescription("Jedis 3.x Redis client");
        reg("lettuce-5.1", "io.lettuce", "lettuce-core", "5.0.0", "6.0.0")
            .withCategory(CAT_REDIS).withDescription("Lettuce 5.x Redis client");
        // lettuce-7.0 is registered before lettuce-6.2. So a lettuce-core component without a
        // version resolves to lettuce-6.2, the last one with a fitting groupId, not to the newest
        // line.
        reg("lettuce-7.0", "io.lettuce", "lettuce-core", "7.0.0", "8.0.0")
            .withCategory(CAT_REDIS).withDescription("Lettuce 7.x Redis client");
        reg("lettuce-6.2", "io.lettuce", "lettuce-core", "6.0.0", "7.0.0")
            .withCategory(CAT_REDIS).withDescription("Lettuce 6.x Redis client");

        // ═══ Kafka / MQ ═══
        reg("kafka-clients-2.4.0", "org.apache.kafka", "kafka-clients", "2.0.0", "4.0.0")
            .withCategory(CAT_MQ).withDescription("Apache Kafka Producer/Consumer");
        reg("reactor-kafka-1.3", "io.projectreactor.kafka", "reactor-kafka", "1.0.0", "2.0.0")
            .withCategory(CAT_MQ).withDescription("Reactor Kafka");
        reg("spring-kafka-1.3", "org.springframework.kafka", "spring-kafka", "1.3.0", "2.0.0")
            .withCategory(CAT_MQ).withDescription("Spring Kafka 1.x");
        reg("spring-kafka-2.4", "org.springframework.kafka", "spring-kafka", "2.0.0", "4.0.0")
            .withCategory(CAT_MQ).withDescription("Spring Kafka 2.x");
        reg("amqp-5.2.0", "com.rabbitmq", "amqp-client", "5.2.0", "6.0.0")
            .withCategory(CAT_MQ).withDescription("RabbitMQ AMQP Client 5.2 channel tracing");
        // Same artifact as amqp-5.2.0 with a wider range, so a version both accept resolves to
        // amqp-5.2.0, registered first. An unresolved version resolves to this entry, which the
        // Spring RabbitMQ modules list as their dependency.
        reg("rabbitmq", "com.rabbitmq", "amqp-client", "5.0.0", "6.0.0")
            .withCategory(CAT_MQ).withDescription("RabbitMQ AMQP client");
        reg("spring-rabbitmq", "org.springframework.amqp", "spring-rabbit", "2.0.0", "2.1.0")
            .withDependencies("rabbitmq").withCategory(CAT_MQ).withDescription("Spring RabbitMQ 2.0");
        reg("spring-rabbitmq-2.1", "org.springframework.amqp", "spring-rabbit", "2.1.0", "4.0.0")
            .withDependencies("rabbitmq").withCategory(CAT_MQ).withDescription("Spring RabbitMQ 2.1+");
        reg("reactor-rabbitmq-1.2", "io.projectreactor.rabbitmq", "reactor-rabbitmq", "1.0.0", "2.0.0")
            .withCategory(CAT_MQ).withDescription("Reactor RabbitMQ");

        // ═══ HTTP Client ═══
        reg("okhttp-2.7", "com.squareup.okhttp", "okhttp", "2.0.0", "3.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("OkHttp 2.x HTTP client");
        // okhttp is registered under two groupIds. A component with groupId com.squareup.okhttp
        // skips both okhttp3 entries and can only reach okhttp-2.7. With no groupId and no
        // version, the result is okhttp3-4.4, the last okhttp entry.
        reg("okhttp3", "com.squareup.okhttp3", "okhttp", "3.0.0", "4.4.0")
            .withCategory(CAT_HTTP_OUT).withDescription("OkHttp3 HTTP client");
        reg("okhttp3-4.4", "com.squareup.okhttp3", "okhttp", "4.4.0", "5.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("OkHttp3 4.4+ HTTP client");
        reg("retrofit-2.5", "com.squareup.retrofit2", "retrofit", "2.5.0", "3.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("Retrofit HTTP client");
        reg("feign-11", "io.github.openfeign", "feign-core", "10.0.0", "14.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("OpenFeign HTTP client");
        reg("feign-hystrix", "io.github.openfeign", "feign-hystrix", "10.0.0", "14.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("Feign + Hystrix integration");
        reg("apache-httpclient-4.5", "org.apache.httpcomponents", "httpclient", "4.0.0", "5.0.0")
            .withCategory(CAT_HTTP_OUT).withDescription("Apache HttpClient connection pool");

        // ═══ WebFlux ═══
        reg("webflux-5.1", "org.springframework", "spring-webflux", "5.1.0", "5.2.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("WebFlux 5.1 reactive transaction");
        reg("webflux-5.2", "org.springframework", "spring-webflux", "5.2.0", "5.3.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("WebFlux 5.2 reactive transaction");
        reg("webflux-5.3", "org.springframework", "spring-webflux", "5.3.0", "6.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("WebFlux 5.3 reactive transaction");
        reg("webflux-6.0", "org.springframework", "spring-webflux", "6.0.0", "7.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("WebFlux 6.0 reactive transaction");

        // ═══ Gateway ═══
        reg("spring-cloud-gateway-2.1", "org.springframework.cloud", "spring-cloud-gateway-core", "2.1.0", "2.2.0")
            .withCategory(CAT_GATEWAY).withDescription("Spring Cloud Gateway 2.1");
        reg("spring-cloud-gateway-2.2", "org.springframework.cloud", "spring-cloud-gateway-core", "2.2.0", "3.0.0")
            .withCategory(CAT_GATEWAY).withDescription("Spring Cloud Gateway 2.2");
        // Its range lies inside spring-cloud-gateway-2.2, registered just before it, so a version
        // both accept resolves to spring-cloud-gateway-2.2. Without a version, this entry is
        // chosen, being the last for spring-cloud-gateway-core.
        reg("spring-cloud-gateway-2.2.1", "org.springframework.cloud", "spring-cloud-gateway-core", "2.2.1", "2.3.0")
            .withCategory(CAT_GATEWAY).withDescription("Spring Cloud Gateway 2.2.1 routing");
        reg("spring-cloud-gateway-4.x", "org.springframework.cloud", "spring-cloud-gateway-server", "4.0.0", "5.0.0")
            .withCategory(CAT_GATEWAY).withDescription("Spring Cloud Gateway 4.x");
        reg("zuul", "com.netflix.zuul", "zuul-core", "1.0.0", "3.0.0")
            .withCategory(CAT_GATEWAY).withDescription("Netflix Zuul proxy");

        // ═══ Servlet Container ═══
        reg("tomcat9", "org.apache.tomcat.embed", "tomcat-embed-core", "9.0.0", "10.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Tomcat 9 servlet container");
        // tomcat9 and tomcat10 are ESSENTIAL and also Spring Boot dependencies. So
        // resolveEssentialWeavingValue drops them whenever the Spring Boot module that lists them
        // is matched too.
        reg("tomcat10", "org.apache.tomcat.embed", "tomcat-embed-core", "10.0.0", "11.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Tomcat 10 servlet container");
        reg("undertow-2.2", "io.undertow", "undertow-core", "2.2.0", "2.3.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Undertow 2.2 server");
        reg("undertow-2.3.0", "io.undertow", "undertow-core", "2.3.0", "3.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Undertow 2.3 server");

        // ═══ Resilience ═══
        reg("hystrix-metrics-1.5", "com.netflix.hystrix", "hystrix-core", "1.5.0", "2.0.0")
            .withCategory(CAT_RESILIENCE).withDescription("Hystrix 1.5 metrics collection");
        reg("resilience4j-circuitbreaker", "io.github.resilience4j", "resilience4j-circuitbreaker", "1.0.0", "3.0.0")
            .withCategory(CAT_RESILIENCE).withDescription("Resilience4j circuit breaker state tracing");
        reg("hystrix-1.5", "com.netflix.hystrix", "hystrix-core", "1.5.0", "2.0.0")
            .withCategory(CAT_RESILIENCE).withDescription("Hystrix circuit breaker");
        reg("hystrix-circuitbreaker", "com.netflix.hystrix", "hystrix-core", "1.5.0", "2.0.0")
            .withCategory(CAT_RESILIENCE).withDescription("Hystrix circuit state tracing");
        // Like the hystrix entries, this repeats the range of resilience4j-circuitbreaker,
        // registered earlier. A version in that range resolves to resilience4j-circuitbreaker,
        // while an unresolved version resolves to this entry.
        reg("resilience4j", "io.github.resilience4j", "resilience4j-circuitbreaker", "1.0.0", "3.0.0")
            .withCategory(CAT_RESILIENCE).withDescription("Resilience4j circuit breaker");
        reg("ribbon", "com.netflix.ribbon", "ribbon-loadbalancer", "2.0.0", "3.0.0")
            .withCategory(CAT_GATEWAY).withDescription("Netflix Ribbon load balancer");

        // ═══ Logging ═══
        reg("log4j-1", "log4j", "log4j", "1.2.0", "2.0.0")
            .withCategory(CAT_LOGGING).withDescription("Log4j 1.x trace ID injection");
        reg("logback-1.2.8", "ch.qos.logback", "logback-classic", "1.2.0", "2.0.0")
            .withCategory(CAT_LOGGING).withDescription("Logback log collection and txid tagging");
        reg("log4j-2.17", "org.apache.logging.log4j", "log4j-core", "2.17.0", "3.0.0")
            .withCategory(CAT_LOGGING).withDescription("Log4j2 log collection");
        reg("jboss-logging-3.3", "org.jboss.logging", "jboss-logging", "3.3.0", "4.0.0")
            .withCategory(CAT_LOGGING).withDescription("JBoss Logging collection");
        reg("logback-ecs-encoder-1.5.0", "co.elastic.logging", "logback-ecs-encoder", "1.5.0", "2.0.0")
            .withCategory(CAT_LOGGING).withDescription("Logback ECS format encoder");
        reg("logstash-logback-encoder-7.3", "net.logstash.logback", "logstash-logback-encoder", "7.0.0", "8.0.0")
            .withCategory(CAT_LOGGING).withDescription("Logstash Logback encoder");

        // ═══ Async / Reactive ═══
        reg("bci-reactor-1.0", "io.projectreactor", "reactor-core", "3.3.0", "3.6.0")
            .withCategory(CAT_ASYNC).withDescription("Project Reactor context propagation");
        reg("play-2.7", "com.typesafe.play", "play_2.13", "2.7.0", "2.8.0")
            .withCategory(CAT_ASYNC).withDescription("Play Framework 2.7 HTTP entry point");
        // This has the same groupId, artifactId and range as vertx-3.9.0 below and is registered
        // first. So a vertx-core version in that range resolves here rather than to the ESSENTIAL
        // vertx-3.9.0, and an unresolved vertx-core version resolves to vertx-4.5.
        reg("vertx-starlight-3.9.0", "io.vertx", "vertx-core", "3.9.0", "4.0.0")
            .withCategory(CAT_ASYNC).withDescription("Vert.x 3.9 Starlight + Hazelcast");
        reg("rxjava2", "io.reactivex.rxjava2", "rxjava", "2.0.0", "3.0.0")
            .withCategory(CAT_ASYNC).withDescription("RxJava 2 context propagation");
        reg("rxjava3", "io.reactivex.rxjava3", "rxjava", "3.0.0", "4.0.0")
            .withCategory(CAT_ASYNC).withDescription("RxJava 3 context propagation");
        reg("quarkus-reactive-1.13", "io.quarkus", "quarkus-reactive-routes", "1.13.0", "2.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Quarkus 1.x reactive transaction");
        reg("quarkus-reactive-2.10", "io.quarkus", "quarkus-reactive-routes", "2.0.0", "4.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Quarkus 2.x reactive transaction");
        reg("vertx-3.5.3", "io.vertx", "vertx-core", "3.5.0", "3.9.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Vert.x 3.5 transaction tracing");
        reg("vertx-3.9.0", "io.vertx", "vertx-core", "3.9.0", "4.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Vert.x 3.9 transaction tracing");
        reg("vertx-4.5", "io.vertx", "vertx-core", "4.0.0", "5.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Vert.x 4.x transaction tracing");

        // ═══ Database / JDBC ═══
        reg("mongodb-3.6.3", "org.mongodb", "mongodb-driver-async", "3.6.0", "3.8.0")
            .withCategory(CAT_DATABASE).withDescription("MongoDB 3.6 async driver");
        reg("ojdbc8", "com.oracle.database.jdbc", "ojdbc8", "12.0.0", "24.0.0")
            .withCategory(CAT_DATABASE).withDescription("Oracle JDBC driver");
        reg("db2-11.5", "com.ibm.db2", "jcc", "11.0.0", "12.0.0")
            .withCategory(CAT_DATABASE).withDescription("IBM DB2 JDBC driver");
        reg("cubrid-jdbc-8.4.0", "cubrid", "cubrid-jdbc", "8.4.0", "12.0.0")
            .withCategory(CAT_DATABASE).withDescription("CUBRID JDBC driver");
        reg("hikari-4.0", "com.zaxxer", "HikariCP", "4.0.0", "5.0.0")
            .withCategory(CAT_DATABASE).withDescription("HikariCP 4.x connection pool metrics");
        reg("hikari-5.0", "com.zaxxer", "HikariCP", "5.0.0", "6.0.0")
            .withCategory(CAT_DATABASE).withDescription("HikariCP 5.x connection pool metrics");

        // ═══ AWS / Cloud ═══
        reg("dynamodb-1.11", "com.amazonaws", "aws-java-sdk-dynamodb", "1.11.0", "2.0.0")
            .withCategory(CAT_DATABASE).withDescription("AWS DynamoDB 1.x");
        reg("dynamodb-2.25", "software.amazon.awssdk", "dynamodb", "2.20.0", "3.0.0")
            .withCategory(CAT_DATABASE).withDescription("AWS DynamoDB 2.x");

        // ═══ Elasticsearch ═══
        reg("elasticsearch-client-6.4", "org.elasticsearch.client", "elasticsearch-rest-high-level-client", "6.4.0", "8.0.0")
            .withCategory(CAT_SEARCH).withDescription("Elasticsearch REST client");
        reg("opensearch", "org.opensearch.client", "opensearch-rest-client", "1.0.0", "3.0.0")
            .withCategory(CAT_SEARCH).withDescription("OpenSearch REST client");

        // ═══ Event / Batch ═══
        reg("eventuate-consumer-0.31.0", "io.eventuate.tram", "eventuate-tram-consumer-common", "0.31.0", "1.0.0")
            .withCategory(CAT_MQ).withDescription("Eventuate Tram event consumer");
        reg("eventuate-producer-jdbc-0.31.0", "io.eventuate.tram", "eventuate-tram-producer-jdbc", "0.31.0", "1.0.0")
            .withCategory(CAT_BATCH).withDescription("Eventuate Tram JDBC event producer");
        reg("spring-batch-4.1", "org.springframework.batch", "spring-batch-core", "4.1.0", "6.0.0")
            .withCategory(CAT_BATCH).withDescription("Spring Batch Job/Step tracing");
        reg("akka-2.5", "com.typesafe.akka", "akka-actor_2.12", "2.5.0", "3.0.0")
            .withCategory(CAT_ASYNC).withDescription("Akka Actor context propagation");
        reg("tomcat-boot", "org.apache.tomcat", "tomcat-catalina", "7.0.0", "9.0.0")
            .withCategory("Servlet Container").withDescription("Tomcat standalone deployment server detection");
        reg("weblogic-11-rmi", "com.oracle.weblogic", "weblogic", "11.1.0", "12.0.0")
            .withCategory("Servlet Container").withDescription("WebLogic 11 T3/RMI remote call tracing");
        reg("axis-1.4", "org.apache.axis", "axis", "1.4", "2.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("Apache Axis SOAP service");

        // ═══ Camel ═══
        reg("camel-cxf-3.15", "org.apache.camel", "camel-cxf", "3.0.0", "4.0.0")
            .withCategory(CAT_BATCH).withDescription("Apache Camel CXF call tracing");
        reg("camel-netty4-2.25", "org.apache.camel", "camel-netty4", "2.20.0", "3.0.0")
            .withCategory(CAT_BATCH).withDescription("Camel Netty4 call tracing");
        reg("camel-seda-2.22", "org.apache.camel", "camel-seda", "2.22.0", "3.0.0")
            .withCategory(CAT_BATCH).withDescription("Camel SEDA queue tracing");
        reg("camel-seda-3.2", "org.apache.camel", "camel-seda", "3.0.0", "4.0.0")
            .withCategory(CAT_BATCH).withDescription("Camel SEDA 3.x queue tracing");

        // ═══ Companion 모듈 (자동 포함) ═══
        reg("spring-boot-executor", null, null, null, null)
            .withRole(ModuleRole.COMPANION).withDescription("Spring Boot Executor metrics collection (spring-boot-2.5+ auto-included)");
        // Unlike the other companions, this one has an artifactId, so a mule-http-connector
        // component can match it directly. When mule-4.5 is matched too, it is dropped from
        // weaving.value as that module's dependency.
        reg("mule-http-4.5", "org.mule.connectors", "mule-http-connector", "1.0.0", "2.0.0")
            .withRole(ModuleRole.COMPANION).withDescription("MuleSoft 4.5 HTTP connector tracing (mule-4.5 auto-included)");
        reg("audit-log", null, null, null, null)
            .withRole(ModuleRole.COMPANION).withDescription("ValvaDex audit log (internal, auto-included)");
        reg("valvadex-api-1.0", null, null, null, null)
            .withRole(ModuleRole.COMPANION).withDescription("ValvaDex public API (internal, auto-included)");
        reg("valvadex-weaving-api-1.0", null, null, null, null)
            .withRole(ModuleRole.COMPANION).withDescription("ValvaDex Weaving API (internal, auto-included)");

        // ═══ 독립 ═══
        reg("mule-4.5", "org.mule.runtime", "mule-core", "4.0.0", "5.0.0")
            .withDependencies("mule-http-4.5").withRole(ModuleRole.ESSENTIAL).withDescription("MuleSoft 4.x ESB transaction");
        // This is the last mule-core entry, so a mule-core component without a version resolves to
        // it and not to mule-4.5.
        reg("mule-3.9.5", "org.mule.runtime", "mule-core", "3.9.0", "4.0.0")
            .withRole(ModuleRole.ESSENTIAL).withDescription("MuleSoft 3.x ESB transaction");
    }

    /**
     * 모듈 등록 헬퍼
     */
    private WeavingModule reg(String name, String groupId, String artifactId,
                              String minVersion, String maxVersion) {
        // Each call appends, so registration order here becomes match order; the module is
        // returned for the chained calls that follow each reg.
        WeavingModule m = new WeavingModule(name, groupId, artifactId, minVersion, maxVersion);
        registry.add(m);
        return m;
    }

    /**
     * artifactId 기반 역색인 구축
     */
    private void buildIndex() {
        // Walks the registry in order, so each candidate list keeps registration order. Modules
        // without an artifactId, such as spring-boot-executor, go under the null key. matchSingle
        // returns before any lookup when artifactId is null, so those modules are reached only by
        // name, through dependencies.
        for (WeavingModule m : registry) {
            String key = m.getArtifactId();
            if (!artifactIndex.containsKey(key)) {
                artifactIndex.put(key, new ArrayList<WeavingModule>());
            }
            artifactIndex.get(key).add(m);
        }
    }

    /**
     * 전체 컴포넌트 매칭 수행
     *
     * 매칭 순서:
     * 1. artifactId 정확 매칭
     * 2. groupId --> 보조 확인 (있으면 일치해야 함, 없으면 무시)
     * 3. 버전 범위 매칭
     */
    public List<MatchResult> match(List<Component> components) {
        // One result per component, in input order; an empty list gives an empty list.
        List<MatchResult> results = new ArrayList<MatchResult>();

        for (Component comp : components) {
            results.add(matchSingle(comp));
        }

        return results;
    }

    /**
     * 단일 컴포넌트 매칭
     */
    private MatchResult matchSingle(Component comp) {
        // The component's own artifactId is used as given when non-empty; the name is consulted
        // only when it is null or empty.
        String artifactId = comp.getArtifactId();
        String version = comp.getVersion();

        // artifactId가 없으면 name에서 추출
        if (artifactId == null || artifactId.isEmpty()) {
            artifactId = inferArtifactId(comp.getName());
        }

        // inferArtifactId returns null only for a null name. An empty name yields an empty key,
        // which falls through to the candidate lookup below.
        if (artifactId == null) {
            return MatchResult.noMatch(comp);
        }

        // 인덱스에서 후보 검색
        List<WeavingModule> candidates = artifactIndex.get(artifactId);
        // An artifactId the registry doesn't know is reported as noMatch, not versionMismatch.
        if (candidates == null || candidates.isEmpty()) {
            return MatchResult.noMatch(comp);
        }

        // groupId 보조 확인 + 버전 범위 매칭
        String groupId = comp.getGroupId();
        // This holds the last groupId-compatible candidate whose version did not fit. It is
        // reported when nothing matched, and is the match for an unresolved version.
        WeavingModule versionMismatchCandidate = null;

        // Candidates are tried in registration order, and the first one that passes both groupId
        // and version returns at once.
        for (WeavingModule candidate : candidates) {
            // groupId가 있으면 일치해야 함
            if (groupId != null && !groupId.isEmpty()
                    && !groupId.equals(candidate.getGroupId())) {
                // The comparison is exact and case-sensitive, and an empty groupId counts as
                // absent. A non-empty component groupId never equals a candidate's null groupId,
                // so it excludes such candidates.
                continue;
            }

            // A null version skips the range check but still updates versionMismatchCandidate,
            // which the unresolved-version rule below then uses.
            if (version != null && candidate.matchesVersion(version)) {
                // The first fit wins, so later overlapping entries are never reached for that
                // version.
                return MatchResult.matched(comp, candidate);
            }
            // Set for each groupId-compatible candidate that did not return, so after the loop
            // this holds the last of them in registration order.
            versionMismatchCandidate = candidate;
        }

        // 버전이 없으면(unresolved) groupId가 맞는 후보 중 마지막으로 등록된 모듈 매칭
        if (version == null || version.isEmpty()) {
            // This takes the last of the groupId-compatible candidates, so a groupId that fits none
            // of them gives noMatch. An empty-string version is first passed to matchesVersion
            // above and reaches this line only if no range accepted it.
            return versionMismatchCandidate != null
                ? MatchResult.matched(comp, versionMismatchCandidate)
                : MatchResult.noMatch(comp);
        }

        // artifact는 일치하지만 버전 범위 밖
        if (versionMismatchCandidate != null) {
            // Example: lettuce-core with groupId io.lettuce and version 8.1.0. If none of the
            // three ranges accepts it, versionMismatchCandidate ends as lettuce-6.2, and the
            // result is versionMismatch naming lettuce-6.2.
            return MatchResult.versionMismatch(comp, versionMismatchCandidate);
        }

        // Reached only when every candidate was excluded by groupId, e.g. an okhttp component
        // whose groupId no okhttp entry carries.
        return MatchResult.noMatch(comp);
    }

    /**
     * name에서 artifactId 추출
     * "spring-boot-2.7.0.jar" --> "spring-boot"
     * "mongo-java-driver-3.8.2.jar" --> "mongo-java-driver"
     * "log4j-api-2.17.jar" --> "log4j-api"
     */
    private String inferArtifactId(String name) {
        // Null here means no artifactId could be inferred, which matchSingle turns into noMatch.
        if (name == null) return null;
        // .jar 제거
        String n = name;
        if (n.endsWith(".jar")) {
            // Only a lowercase .jar suffix is removed, since endsWith is case-sensitive.
            n = n.substring(0, n.length() - 4);
        }
        // 뒤에서부터 '-숫자' 또는 '_숫자' 패턴 찾기 (버전 분리)
        for (int idx = n.length() - 1; idx > 0; idx--) {
            // Scanning from the right, the first '-' or '_' followed by a digit marks the version
            // start. So akka-actor_2.12-2.5.32.jar gives akka-actor_2.12, and foo-1.0-SNAPSHOT
            // gives foo, because SNAPSHOT doesn't start with a digit. Index 0 is never checked, so
            // a leading separator is never a split point.
            char c = n.charAt(idx);
            if (c == '-' || c == '_') {
                // 다음 문자가 숫자면 이 지점이 버전 시작
                String afterDash = n.substring(idx + 1);
                // matches needs the whole remainder to fit the pattern, and \d.* accepts any
                // remainder that starts with a digit, such as 2.7.0-RELEASE.
                if (afterDash.matches("\\d.*")) {
                    return n.substring(0, idx);
                }
            }
        }
        // With no such separator, the name minus .jar is returned whole and used as the
        // artifactId, e.g. app.jar gives app.
        return n;
    }

    /**
     * 이름으로 모듈 조회
     */
    public WeavingModule findModuleByName(String name) {
        // A linear scan returns the first module with the name, so for a duplicated name only the
        // earliest registered entry is found; null means no module has it.
        for (WeavingModule m : registry) {
            if (m.getName().equals(name)) return m;
        }
        return null;
    }

    /**
     * 매칭 결과에서 weaving.value 문자열 생성 (최소 등록 방식)
     * - dependency로 자동 포함되는 모듈은 weaving.value에서 제외
     */
    public String resolveWeavingValue(List<MatchResult> results) {
        // Example: matched spring-boot-2.5, tomcat9 and rxjava2 give "spring-boot-2.5", because
        // the other two are its dependencies. Only one level is followed, so a dependency of a
        // dependency stays listed if it was matched.
        Set<String> directModules = new LinkedHashSet<String>();
        Set<String> autoModules = new LinkedHashSet<String>();

        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                // The name comes from getWeavingName and is then looked up again by
                // findModuleByName to read its dependencies.
                directModules.add(r.getWeavingName());
            }
        }

        for (String name : directModules) {
            // A null can only come from a result name absent from the registry; such a name stays
            // in the output and hides nothing.
            WeavingModule m = findModuleByName(name);
            if (m != null) {
                for (String dep : m.getDependencies()) {
                    // Dependencies are collected even when they were not matched; unmatched ones
                    // simply never enter the output.
                    autoModules.add(dep);
                }
            }
        }

        Set<String> weavingValue = new LinkedHashSet<String>();
        for (String name : directModules) {
            if (!autoModules.contains(name)) {
                weavingValue.add(name);
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String name : weavingValue) {
            // Names are joined with a bare comma and no spaces, in the order of their first match;
            // no matches yields an empty string.
            if (sb.length() > 0) sb.append(",");
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * 자동 포함될 dependency 모듈 맵 생성
     * key: dependency 모듈명, value: 이 모듈을 포함시킨 원본 모듈명
     */
    public Map<String, String> resolveAutoModules(List<MatchResult> results) {
        // Keys keep the order of first appearance. When two matched modules list the same
        // dependency, put overwrites the value, so the later result's module is reported: tomcat9
        // matched via spring-boot-2.1 and then spring-boot-2.5 maps to spring-boot-2.5. Unlike
        // resolveWeavingValue, the module comes from getMatchedModule, not a name lookup.
        Map<String, String> autoMap = new LinkedHashMap<String, String>();
        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                WeavingModule m = r.getMatchedModule();
                if (m != null) {
                    for (String dep : m.getDependencies()) {
                        autoMap.put(dep, m.getName());
                    }
                }
            }
        }
        return autoMap;
    }

    /**
     * ESSENTIAL 모듈만으로 weaving.value 생성
     * - ESSENTIAL 모듈의 dependency로 자동 포함되는 모듈은 제외
     * - 핵심 트랜잭션 추적에 필수적인 모듈만
     */
    public String resolveEssentialWeavingValue(List<MatchResult> results) {
        // Only ESSENTIAL matches count, both as entries and as dependency sources. So a matched
        // module of another role never appears here and never removes an ESSENTIAL one.
        Set<String> essentialDirect = new LinkedHashSet<String>();
        Set<String> autoModules = new LinkedHashSet<String>();

        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                WeavingModule m = r.getMatchedModule();
                if (m != null && m.getRole() == ModuleRole.ESSENTIAL) {
                    essentialDirect.add(m.getName());
                }
            }
        }

        // ESSENTIAL 모듈의 dependencies 수집
        for (String name : essentialDirect) {
            // Looked up by name as in resolveWeavingValue, so a duplicated name reads the first
            // registered entry.
            WeavingModule m = findModuleByName(name);
            if (m != null) {
                for (String dep : m.getDependencies()) {
                    autoModules.add(dep);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String name : essentialDirect) {
            // Example: matched spring-boot-3.0, tomcat10 and webflux-6.0, all ESSENTIAL, give
            // "spring-boot-3.0,webflux-6.0", since tomcat10 is a spring-boot-3.0 dependency.
            if (!autoModules.contains(name)) {
                if (sb.length() > 0) sb.append(",");
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /**
     * ESSENTIAL 모듈이 자동 포함하는 dependency 목록
     * key: dependency 모듈명, value: 이 모듈을 포함시킨 ESSENTIAL 모듈명
     */
    public Map<String, String> resolveEssentialAutoModules(List<MatchResult> results) {
        // Same overwrite rule as resolveAutoModules, but only dependencies of ESSENTIAL matches
        // are listed, and each value is an ESSENTIAL module name.
        Map<String, String> autoMap = new LinkedHashMap<String, String>();
        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                WeavingModule m = r.getMatchedModule();
                if (m != null && m.getRole() == ModuleRole.ESSENTIAL) {
                    for (String dep : m.getDependencies()) {
                        autoMap.put(dep, m.getName());
                    }
                }
            }
        }
        return autoMap;
    }

    /**
     * ADDITIONAL 모듈을 카테고리별로 그룹화
     * 매칭된 모듈이 자동 포함하는 dependency는 제외
     */
    public Map<String, List<WeavingModule>> resolveAdditionalByCategory(List<MatchResult> results) {
        // 매칭된 모듈이 자동 포함하는 dependency 수집
        Set<String> autoModules = new LinkedHashSet<String>();
        // Dependencies come from every matched module, whatever its role. So a match such as
        // reactor-kafka-1.3 is left out of the groups when spring-boot-2.5 is matched too.
        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                WeavingModule m = r.getMatchedModule();
                if (m != null) {
                    for (String dep : m.getDependencies()) {
                        autoModules.add(dep);
                    }
                }
            }
        }

        // ADDITIONAL 모듈 카테고리별 그룹화
        Map<String, List<WeavingModule>> categoryMap = new LinkedHashMap<String, List<WeavingModule>>();
        for (MatchResult r : results) {
            if (r.getStatus() == MatchResult.Status.MATCHED) {
                WeavingModule m = r.getMatchedModule();
                if (m != null && m.getRole() == ModuleRole.ADDITIONAL
                        && !autoModules.contains(m.getName())) {
                    // Modules without a category are grouped under "Others"; categories appear in
                    // the order first met.
                    String cat = m.getCategory() != null ? m.getCategory() : "Others";
                    if (!categoryMap.containsKey(cat)) {
                        categoryMap.put(cat, new ArrayList<WeavingModule>());
                    }
                    // Lists are not deduplicated, so a module matched by two components is added
                    // twice.
                    categoryMap.get(cat).add(m);
                }
            }
        }
        return categoryMap;
    }

    /**
     * Returns a read-only view of the live list: callers see registration order but cannot add or
     * remove modules.
     */
    public List<WeavingModule> getRegistry() { return Collections.unmodifiableList(registry); }
}
