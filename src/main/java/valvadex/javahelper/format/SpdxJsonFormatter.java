package valvadex.javahelper.format;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.Hash;
import valvadex.javahelper.model.License;
import valvadex.javahelper.model.SbomDocument;

/**
 * Formats SbomDocument to SPDX 2.3 JSON.
 */
public class SpdxJsonFormatter {
    private final ObjectMapper objectMapper;

    public SpdxJsonFormatter() {
        this.objectMapper = new ObjectMapper();
        // With NON_NULL, a field left null is dropped from the JSON instead of being written as
        // null, so supplier, versionInfo or externalRefs simply do not appear when the component
        // lacks them.
        this.objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    public String format(SbomDocument document) {
        try {
            SpdxDocument spdxDoc = convertToSpdx(document);
            // The pretty printer gives indented, multi-line output; the mapper is created once per
            // formatter and reused on each call.
            return objectMapper.writerWithDefaultPrettyPrinter()
                .writeValueAsString(spdxDoc);
        } catch (JsonProcessingException e) {
            // Jackson's checked exception is rethrown unchecked, with its cause kept, so callers
            // of format need no throws clause.
            throw new RuntimeException("Failed to format SPDX JSON", e);
        }
    }

    private SpdxDocument convertToSpdx(SbomDocument document) {
        SpdxDocument spdx = new SpdxDocument();

        spdx.name = document.getName() != null ? document.getName() : "JAR SBOM Analysis";
        // An explicit namespace takes precedence; otherwise one is built from the name and the
        // timestamp.
        spdx.documentNamespace = document.getNamespace() != null
            ? document.getNamespace()
            : generateNamespace(document);
        spdx.creationInfo = createCreationInfo(document);

        // Convert components to packages
        spdx.packages = new ArrayList<>();
        // Packages keep the order returned by getComponents, one package per component with no
        // de-duplication.
        for (Component component : document.getComponents()) {
            spdx.packages.add(convertToSpdxPackage(component));
        }

        // Convert relationships
        spdx.relationships = new ArrayList<>();
        for (SbomDocument.Relationship relationship : document.getRelationships()) {
            spdx.relationships.add(convertToSpdxRelationship(relationship));
        }

        return spdx;
    }

    private String generateNamespace(SbomDocument document) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The name is lower-cased and every character outside a-z, 0-9 and '-' becomes '-', so "My
        // App" gives "my-app"; with no name, "sbom" is used. Only the date part of the timestamp
        // is included, so two documents with the same name on the same day get the same namespace.
        return String.format("https://sbom-namespace.example/sbom/%s-%s",
            document.getName() != null ? document.getName().toLowerCase().replaceAll("[^a-z0-9-]", "-") : "sbom",
            sdf.format(document.getTimestamp()));
    }

    private SpdxCreationInfo createCreationInfo(SbomDocument document) {
        SpdxCreationInfo creationInfo = new SpdxCreationInfo();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        // The pattern marks the time as UTC, so format it in UTC
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Produces seconds-precision text in the form yyyy-MM-ddTHH:mm:ssZ.
        creationInfo.created = sdf.format(document.getTimestamp());
        creationInfo.creators = new ArrayList<>();
        // The creators list holds a single fixed tool entry.
        creationInfo.creators.add("Tool: jarbom-1.0.0");
        return creationInfo;
    }

    private SpdxPackage convertToSpdxPackage(Component component) {
        SpdxPackage pkg = new SpdxPackage();

        // Generate SPDX ID
        pkg.spdxId = generateSpdxId(component);
        // Name and version are passed through unchanged; a null version leaves versionInfo out of
        // the JSON.
        pkg.name = component.getName();
        pkg.versionInfo = component.getVersion();

        // Download location
        pkg.downloadLocation = component.getDownloadLocation() != null
            ? component.getDownloadLocation()
            : "NOASSERTION";

        // Files analyzed
        pkg.filesAnalyzed = false;

        // Supplier
        if (component.getSupplier() != null) {
            pkg.supplier = "Organization: " + component.getSupplier();
        }

        // Checksums
        pkg.checksums = new ArrayList<>();
        for (Hash hash : component.getHashes()) {
            SpdxChecksum checksum = new SpdxChecksum();
            // Algorithm names are upper-cased with hyphens removed, so "sha-256" becomes "SHA256"
            // and "md5" becomes "MD5"; the checksum value is copied unchanged.
            checksum.algorithm = hash.getAlgorithm().toUpperCase().replace("-", "");
            checksum.checksumValue = hash.getValue();
            pkg.checksums.add(checksum);
        }

        // License declarations
        pkg.licenseConcluded = formatLicense(component.getLicenses());
        // Concluded and declared licences get the same expression, because only the component's
        // own licence list is available here.
        pkg.licenseDeclared = formatLicense(component.getLicenses());

        // Copyright
        pkg.copyrightText = component.getCopyrightText() != null
            ? component.getCopyrightText()
            : "NOASSERTION";

        // External references
        if (component.getPackageUrl() != null) {
            // The list exists only when a package URL is present; otherwise it stays null and is
            // omitted.
            pkg.externalRefs = new ArrayList<>();
            SpdxExternalRef ref = new SpdxExternalRef();
            ref.referenceCategory = "PACKAGE-MANAGER";
            ref.referenceType = "purl";
            ref.referenceLocator = component.getPackageUrl();
            pkg.externalRefs.add(ref);
        }

        return pkg;
    }

    private String generateSpdxId(Component component) {
        // Create a sanitized SPDX ID from group, name and version, with "unknown" for a missing
        // part as in the analyzers' component IDs, so two versions of one library differ
        String id = (component.getGroupId() != null ? component.getGroupId() : "unknown") + "-"
            + (component.getName() != null ? component.getName() : "unknown") + "-"
            + (component.getVersion() != null ? component.getVersion() : "unknown");
        // Every character other than letters, digits, '.' and '-' becomes '-', then runs of '-'
        // collapse to one. For example, group "org.slf4j", name "slf4j api" and a null version
        // give "org.slf4j-slf4j api-unknown", which becomes "org.slf4j-slf4j-api-unknown".
        String sanitized = id
            .replaceAll("[^a-zA-Z0-9.-]", "-")
            .replaceAll("-+", "-");
        return "SPDXRef-Package-" + sanitized;
    }

    private String formatLicense(List<License> licenses) {
        // A null list and an empty list both yield "NOASSERTION".
        if (licenses == null || licenses.isEmpty()) {
            return "NOASSERTION";
        }

        if (licenses.size() == 1) {
            return licenses.get(0).getId();
        }

        // Multiple licenses - use AND operator
        StringBuilder sb = new StringBuilder();
        // Two or more IDs are joined with " AND " in list order, so MIT and Apache-2.0 give "MIT
        // AND Apache-2.0".
        for (int i = 0; i < licenses.size(); i++) {
            if (i > 0) {
                sb.append(" AND ");
            }
            sb.append(licenses.get(i).getId());
        }
        return sb.toString();
    }

    private SpdxRelationship convertToSpdxRelationship(SbomDocument.Relationship relationship) {
        SpdxRelationship spdxRel = new SpdxRelationship();
        // Fields are copied one-to-one; nothing checks that the referenced elements exist among
        // the packages.
        spdxRel.spdxElementId = relationship.getSpdxElementId();
        spdxRel.relationshipType = relationship.getRelationshipType();
        spdxRel.relatedSpdxElement = relationship.getRelatedSpdxElement();
        return spdxRel;
    }

    // SPDX Document structure classes
    public static class SpdxDocument {
        @JsonProperty("SPDXID")
        public String spdxId = "SPDXRef-DOCUMENT";

        @JsonProperty("spdxVersion")
        public String spdxVersion = "SPDX-2.3";

        @JsonProperty("creationInfo")
        public SpdxCreationInfo creationInfo;

        @JsonProperty("name")
        public String name;

        @JsonProperty("dataLicense")
        public String dataLicense = "CC0-1.0";

        @JsonProperty("documentNamespace")
        public String documentNamespace;

        @JsonProperty("packages")
        public List<SpdxPackage> packages;

        @JsonProperty("relationships")
        public List<SpdxRelationship> relationships;
    }

    public static class SpdxCreationInfo {
        @JsonProperty("created")
        public String created;

        @JsonProperty("creators")
        public List<String> creators;
    }

    public static class SpdxPackage {
        @JsonProperty("SPDXID")
        public String spdxId;

        @JsonProperty("name")
        public String name;

        @JsonProperty("downloadLocation")
        public String downloadLocation;

        /**
         * filesAnalyzed is a primitive, so it is always written, as false, even under NON_NULL.
         */
        @JsonProperty("filesAnalyzed")
        public boolean filesAnalyzed;

        @JsonProperty("versionInfo")
        public String versionInfo;

        @JsonProperty("supplier")
        public String supplier;

        @JsonProperty("checksums")
        public List<SpdxChecksum> checksums;

        @JsonProperty("licenseConcluded")
        public String licenseConcluded;

        @JsonProperty("licenseDeclared")
        public String licenseDeclared;

        @JsonProperty("copyrightText")
        public String copyrightText;

        @JsonProperty("externalRefs")
        public List<SpdxExternalRef> externalRefs;
    }

    public static class SpdxChecksum {
        @JsonProperty("algorithm")
        public String algorithm;

        @JsonProperty("checksumValue")
        public String checksumValue;
    }

    public static class SpdxExternalRef {
        @JsonProperty("referenceCategory")
        public String referenceCategory;

        @JsonProperty("referenceType")
        public String referenceType;

        @JsonProperty("referenceLocator")
        public String referenceLocator;
    }

    public static class SpdxRelationship {
        @JsonProperty("spdxElementId")
        public String spdxElementId;

        @JsonProperty("relationshipType")
        public String relationshipType;

        @JsonProperty("relatedSpdxElement")
        public String relatedSpdxElement;
    }
}
