package valvadex.javahelper.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a weaving module.
 */
public class WeavingModule {

    public enum ModuleRole {
        ESSENTIAL,
        ADDITIONAL,
        COMPANION
    }

    private String name;
    private String groupId;
    private String artifactId;
    private String minVersion;      // inclusive
    private String maxVersion;      // exclusive
    /**
     * Documented guaranteed version range.
     * Falls back to minVersion/maxVersion when not explicitly set.
     */
    private String guaranteedMinVersion;
    private String guaranteedMaxVersion;

    private List<String> dependencies;
    private String description;     // Module description
    private ModuleRole role;        // ESSENTIAL, ADDITIONAL, COMPANION
    private String category;

    /**
     * Used as the qualifier stage of releases, so a release sorts after every milestone of the
     * same core. "1.0.0" is [1,0,0,MAX] while "1.0.0-M2" is [1,0,0,2].
     */
    private static final int QUALIFIER_FINAL = Integer.MAX_VALUE;

    /**
     * Both constructors start with role ADDITIONAL and a mutable empty dependency list that
     * withDependencies appends to.
     */
    public WeavingModule() {
        this.dependencies = new ArrayList<>();
        this.role = ModuleRole.ADDITIONAL;
    }

    public WeavingModule(String name, String groupId, String artifactId,
                         String minVersion, String maxVersion) {
        this.name = name;
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.dependencies = new ArrayList<>();
        this.role = ModuleRole.ADDITIONAL;
    }

    /**
     * Appends to the existing dependencies rather than replacing them, and returns this for
     * chaining.
     */
    public WeavingModule withDependencies(String... deps) {
        this.dependencies.addAll(Arrays.asList(deps));
        return this;
    }

    public WeavingModule withDescription(String description) {
        this.description = description;
        return this;
    }

    public WeavingModule withRole(ModuleRole role) {
        this.role = role;
        return this;
    }

    public WeavingModule withCategory(String category) {
        this.category = category;
        return this;
    }

    /**
     * Check if the given version falls within this module's supported range.
     * Range: [minVersion, maxVersion)
     *
     * Versions are compared via a normalized tuple
     * {@code [major, minor, patch, qualifierStage]}; {@code qualifierStage}
     * is FINAL for releases and any non-milestone qualifier, or n for
     * {@code M<n>} / {@code Milestone<n>} (case-insensitive). Missing numeric
     * components default to 0, so a milestone sorts before the release of the
     * same core version.
     */
    public boolean matchesVersion(String version) {
        // Null or empty never matches. A null minVersion parses as 0.0.0 and acts as no lower
        // bound.
        if (version == null || version.isEmpty()) {
            return false;
        }
        int[] target = parseVersion(version);
        int[] min = parseVersion(minVersion);
        int[] max = parseVersion(maxVersion);

        // For [5.0, 6.0), "6.0.0-M1" is [6,0,0,1], below the max [6,0,0,FINAL], so it matches.
        // "6.0.0" and "6.0.0-RC1" both equal the max and do not match.
        return compareVersion(target, min) >= 0 && compareVersion(target, max) < 0;
    }

    /**
     * Returns a human-readable guaranteed version range.
     * Format: "{@code artifactId} [guaranteedMinVersion ~ guaranteedMaxVersion)"
     * Uses minVersion as the lower bound if guaranteedMinVersion is not explicitly set.
     * Uses maxVersion as the upper bound if guaranteedMaxVersion is not set.
     */
    public String getGuaranteedRange() {
        // The bounds fall back independently, so one may come from the guaranteed value and the
        // other from the supported range.
        String gMin = guaranteedMinVersion != null ? guaranteedMinVersion : minVersion;
        String gMax = guaranteedMaxVersion != null ? guaranteedMaxVersion : maxVersion;
        return artifactId + " [" + gMin + " ~ " + gMax + ")";
    }

    /** [major, minor, patch, qualifierStage], compared lexicographically. */
    private static int[] parseVersion(String version) {
        // "v2.7.18-M3" skips "v", takes core "2.7.18" and qualifier "-M3", and gives [2,7,18,3].
        // Parts past the third are ignored. Empty or overflowing parts become 0. Input with no
        // digits gives [0,0,0,FINAL].
        int[] result = {0, 0, 0, QUALIFIER_FINAL};
        if (version == null) return result;
        String v = version.trim();
        // Strip non-digit prefixes (e.g. "v", "r")
        int i = 0;
        while (i < v.length() && !isDigit(v.charAt(i))) i++;
        int start = i;
        while (i < v.length() && (isDigit(v.charAt(i)) || v.charAt(i) == '.')) i++;
        String core = v.substring(start, i);
        String qualifier = v.substring(i);
        String[] parts = core.split("\\.");
        for (int p = 0; p < Math.min(parts.length, 3); p++) {
            try {
                result[p] = Integer.parseInt(parts[p]);
            } catch (NumberFormatException e) {
                result[p] = 0;
            }
        }
        result[3] = milestoneOrdinal(qualifier);
        return result;
    }

    /**
     * Ordinal for the qualifier stage of the parsed version tuple.
     * M<n> / Milestone<n> → n; anything else (RC, SNAPSHOT, empty, ...) → FINAL.
     * Only an M/m followed by nothing, a digit, or "ilestone" counts as a milestone,
     * so "Mike" is treated as FINAL.
     */
    private static int milestoneOrdinal(String qualifier) {
        // Leading '-', '.' and '_' are skipped, so "-M2", ".M2" and "_M2" all read as M2.
        int s = 0;
        while (s < qualifier.length()) {
            char c = qualifier.charAt(s);
            if (c == '-' || c == '.' || c == '_') s++;
            else break;
        }
        String t = qualifier.substring(s);
        if (t.isEmpty()) return QUALIFIER_FINAL;
        char c0 = t.charAt(0);
        if (!((c0 == 'M' || c0 == 'm')
                && (t.length() == 1 || isDigit(t.charAt(1))
                        || t.regionMatches(true, 0, "milestone", 0, 9)))) {
            return QUALIFIER_FINAL;
        }
        // The number is the first digit run after the leading letters, so "Milestone3" gives 3 and
        // "milestone-4" gives 4.
        int i = 0;
        while (i < t.length() && !isDigit(t.charAt(i))) i++;
        int j = i;
        while (j < t.length() && isDigit(t.charAt(j))) j++;
        // A bare "M" or "Milestone" with no digits ranks 0, before M1. A digit run too large for
        // int also gives 0.
        if (i == j) return 0;
        try {
            return Integer.parseInt(t.substring(i, j));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Lexicographic over all four slots: the first differing slot decides, and equal tuples return
     * 0.
     */
    private static int compareVersion(int[] v1, int[] v2) {
        for (int i = 0; i < 4; i++) {
            int c = Integer.compare(v1[i], v2[i]);
            if (c != 0) return c;
        }
        return 0;
    }

    // Getters and Setters

    public String getName() {
        return name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public String getGuaranteedMinVersion() {
        return guaranteedMinVersion;
    }

    public String getGuaranteedMaxVersion() {
        return guaranteedMaxVersion;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    public String getDescription() {
        return description;
    }

    public ModuleRole getRole() {
        return role;
    }

    public String getCategory() {
        return category;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public void setGuaranteedMinVersion(String guaranteedMinVersion) {
        this.guaranteedMinVersion = guaranteedMinVersion;
    }

    public void setGuaranteedMaxVersion(String guaranteedMaxVersion) {
        this.guaranteedMaxVersion = guaranteedMaxVersion;
    }

    public void setDependencies(List<String> dependencies) {
        this.dependencies = dependencies;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRole(ModuleRole role) {
        this.role = role;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public String toString() {
        return name;
    }
}
