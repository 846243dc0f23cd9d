package valvadex.javahelper.model;

/**
 * A license found for a component. The id is an SPDX identifier or "NOASSERTION"; the name is a
 * readable description.
 */
public class License {

    private String id;
    private String name;

    public License() {
    }

    public License(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setName(String name) { this.name = name; }
}
