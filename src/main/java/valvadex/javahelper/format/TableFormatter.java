/*
 * Renders components as a left-aligned plain-text table with NAME, VERSION and TYPE columns. A
 * first pass over the components sizes each column to its longest value plus two spaces. A second
 * pass writes one row per component using those widths, and the type column always shows
 * "java-archive".
 */
package valvadex.javahelper.format;

import java.util.List;

import valvadex.javahelper.model.Component;
import valvadex.javahelper.model.SbomDocument;

/**
 * Formats SbomDocument to a simple table format.
 */
public class TableFormatter {

    public String format(SbomDocument document) {
        List<Component> components = document.getComponents();

        // An empty list returns a message instead of a table with only a header.
        if (components.isEmpty()) {
            return "No packages found.\n";
        }

        // Calculate column widths
        int maxNameWidth = "NAME".length();
        int maxVersionWidth = "VERSION".length();
        int maxTypeWidth = "TYPE".length();

        for (Component component : components) {
            if (component.getName() != null) {
                maxNameWidth = Math.max(maxNameWidth, component.getName().length());
            }
            if (component.getVersion() != null) {
                maxVersionWidth = Math.max(maxVersionWidth, component.getVersion().length());
            }
            // The type is the same constant on every row, so this width always ends up as 12, the
            // length of "java-archive".
            maxTypeWidth = Math.max(maxTypeWidth, "java-archive".length());
        }

        // Add padding
        maxNameWidth += 2;
        // For example, a longest name of "commons-lang3" (13 characters) gives a name width of 15,
        // and versions no longer than 7 characters give a version width of 9.
        maxVersionWidth += 2;
        maxTypeWidth += 2;

        StringBuilder sb = new StringBuilder();

        // Header
        sb.append(String.format("%-" + maxNameWidth + "s %-" + maxVersionWidth + "s %-" + maxTypeWidth + "s%n",
            "NAME", "VERSION", "TYPE"));

        // Data rows
        for (Component component : components) {
            String name = component.getName() != null ? component.getName() : "unknown";
            String version = component.getVersion() != null ? component.getVersion() : "unknown";
            String type = "java-archive";

            // Each "%-Ns" pads its value with spaces to N characters, left-aligned, with one extra
            // space between columns; %n writes the platform line separator.
            sb.append(String.format("%-" + maxNameWidth + "s %-" + maxVersionWidth + "s %-" + maxTypeWidth + "s%n",
                name, version, type));
        }

        return sb.toString();
    }
}
