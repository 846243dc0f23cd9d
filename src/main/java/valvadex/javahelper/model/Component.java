package valvadex.javahelper.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A library or archive found by the analyzers: its Maven coordinates, version, hashes, licenses
 * and free-form properties such as file_path or jar_path.
 */
public class Component {

    private String name;
    private String version;
    private String groupId;
    private String artifactId;
    private String type;
    private String packageUrl;
    private String supplier;
    private String downloadLocation;
    private String copyrightText;
    private final List<Hash> hashes = new ArrayList<>();
    private final List<License> licenses = new ArrayList<>();
    /**
     * Insertion order is kept, so properties appear in the order the analyzers added them.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public void addHash(Hash hash) {
        hashes.add(hash);
    }

    public void addLicense(License license) {
        licenses.add(license);
    }

    /**
     * A later value for the same key replaces the earlier one.
     */
    public void addProperty(String key, String value) {
        properties.put(key, value);
    }

    // Getters and Setters

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }

    public String getGroupId() { return groupId; }
    public void setGroupId(String groupId) { this.groupId = groupId; }

    public String getArtifactId() { return artifactId; }
    public void setArtifactId(String artifactId) { this.artifactId = artifactId; }

    public void setType(String type) { this.type = type; }

    public String getPackageUrl() { return packageUrl; }
    public void setPackageUrl(String packageUrl) { this.packageUrl = packageUrl; }

    public String getSupplier() { return supplier; }
    public void setSupplier(String supplier) { this.supplier = supplier; }

    public String getDownloadLocation() { return downloadLocation; }
    public void setDownloadLocation(String downloadLocation) { this.downloadLocation = downloadLocation; }

    public String getCopyrightText() { return copyrightText; }
    public void setCopyrightText(String copyrightText) { this.copyrightText = copyrightText; }

    public List<Hash> getHashes() { return hashes; }
    public List<License> getLicenses() { return licenses; }
    public Map<String, Object> getProperties() { return properties; }
}
