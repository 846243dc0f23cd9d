package valvadex.javahelper.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An SBOM: the components found in one analysis target and the relationships between them. The
 * timestamp is the time the document was created.
 */
public class SbomDocument {

    private final String name;
    /**
     * Left unset by the analyzers; the SPDX formatter derives a namespace from the name when it is
     * null.
     */
    private String namespace;
    private final Date timestamp = new Date();
    private final List<Component> components = new ArrayList<>();
    private final List<Relationship> relationships = new ArrayList<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public SbomDocument(String name) {
        this.name = name;
    }

    public void addComponent(Component component) {
        components.add(component);
    }

    public void addRelationship(Relationship relationship) {
        relationships.add(relationship);
    }

    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    public String getName() { return name; }
    public String getNamespace() { return namespace; }
    public Date getTimestamp() { return timestamp; }
    public List<Component> getComponents() { return components; }
    public List<Relationship> getRelationships() { return relationships; }

    /**
     * An SPDX relationship, e.g. SPDXRef-DOCUMENT DESCRIBES SPDXRef-Package-x.
     */
    public static class Relationship {
        private final String spdxElementId;
        private final String relationshipType;
        private final String relatedSpdxElement;

        public Relationship(String spdxElementId, String relationshipType, String relatedSpdxElement) {
            this.spdxElementId = spdxElementId;
            this.relationshipType = relationshipType;
            this.relatedSpdxElement = relatedSpdxElement;
        }

        public String getSpdxElementId() { return spdxElementId; }
        public String getRelationshipType() { return relationshipType; }
        public String getRelatedSpdxElement() { return relatedSpdxElement; }
    }
}
