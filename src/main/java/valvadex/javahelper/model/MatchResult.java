package valvadex.javahelper.model;

/**
 * Represents a matching result between a detected library in the user's project
 * and the available weaving modules.
 */
public class MatchResult {

    public enum Status {
        MATCHED,          // Exact match found
        AUTO,             // Automatically matched (included in parent module)
        VERSION_MISMATCH, // Library found but version mismatch
        NO_MATCH          // No matching weaving module found
    }

    private Component detectedLibrary;      // Library found in user's project
    private WeavingModule matchedModule;    // Weaving module that matched (null if NO_MATCH)
    private Status status;
    private String parentModule;            // If AUTO, which module it's included in

    /**
     * parentModule stays null unless the result is built through auto().
     */
    public MatchResult(Component detectedLibrary, WeavingModule matchedModule, Status status) {
        this.detectedLibrary = detectedLibrary;
        this.matchedModule = matchedModule;
        this.status = status;
    }

    public static MatchResult matched(Component library, WeavingModule module) {
        return new MatchResult(library, module, Status.MATCHED);
    }

    public static MatchResult auto(Component library, WeavingModule module, String parentModuleName) {
        MatchResult result = new MatchResult(library, module, Status.AUTO);
        result.parentModule = parentModuleName;
        return result;
    }

    public static MatchResult versionMismatch(Component library, WeavingModule module) {
        return new MatchResult(library, module, Status.VERSION_MISMATCH);
    }

    public static MatchResult noMatch(Component library) {
        // NO_MATCH is the only status built with a null module, so getWeavingName returns null
        // only in that case.
        return new MatchResult(library, null, Status.NO_MATCH);
    }

    /**
     * Get the weaving module name (for display)
     */
    public String getWeavingName() {
        return matchedModule != null ? matchedModule.getName() : null;
    }

    /**
     * Get the library coordinate (groupId:artifactId)
     */
    public String getLibraryCoord() {
        // Never returns null. Returns "groupId:artifactId" when both are set, else artifactId
        // alone, else the component name, else "". A groupId without an artifactId falls through
        // to the name.
        if (detectedLibrary == null) return "";
        String g = detectedLibrary.getGroupId();
        String a = detectedLibrary.getArtifactId();
        if (g != null && a != null) return g + ":" + a;
        if (a != null) return a;
        return detectedLibrary.getName() != null ? detectedLibrary.getName() : "";
    }

    /**
     * Get the library version
     */
    public String getLibraryVersion() {
        // Returns "" instead of null when there is no library or no version.
        return detectedLibrary != null && detectedLibrary.getVersion() != null
            ? detectedLibrary.getVersion() : "";
    }

    // Getters
    public Component getDetectedLibrary() { return detectedLibrary; }
    public WeavingModule getMatchedModule() { return matchedModule; }
    public Status getStatus() { return status; }
    public String getParentModule() { return parentModule; }
}
