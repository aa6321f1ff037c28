/*
 * Stand-in for weblogic.utils.Getopt2, the option parser of the server library that JarBuilder is
 * normally run beside. That library is not part of this project; this small parser is written
 * from JarBuilder's calls and holds only the members it uses.
 */
package weblogic.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses "-name value" options, repeatable multi-options with comma-separated values, and
 * "-name" flags.
 */
public class Getopt2 {

    private String usageHeader = "";
    // option or flag name -> argument name (null for a flag), in the order they were added
    private final Map<String, String> argNames = new LinkedHashMap<String, String>();
    private final Map<String, String> descriptions = new HashMap<String, String>();
    private final Map<String, List<String>> given = new HashMap<String, List<String>>();

    public Getopt2() {
    }

    public void setUsageHeader(String header) {
        usageHeader = header;
    }

    public void addOption(String name, String argName, String description) {
        argNames.put(name, argName);
        descriptions.put(name, description);
    }

    // Every option keeps all its values: getOption reads the last, getMultiOption all of them.
    public void addMultiOption(String name, String argName, String description) {
        addOption(name, argName, description);
    }

    public void addFlag(String name, String description) {
        addOption(name, null, description);
    }

    // Private options are still listed in the usage, so nothing is kept for them.
    public void markPrivate(String name) {
    }

    public void grok(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("-") || args[i].length() == 1) {
                throw new IllegalArgumentException("Unexpected argument: " + args[i]);
            }
            String name = args[i].substring(1);
            if (!argNames.containsKey(name)) {
                throw new IllegalArgumentException("Unknown option: " + args[i]);
            }
            List<String> values = given.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                given.put(name, values);
            }
            if (argNames.get(name) == null) {
                continue; // a flag takes no value
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("Option " + args[i] + " needs a value: "
                    + argNames.get(name));
            }
            values.add(args[++i]);
        }
    }

    public boolean hasOption(String name) {
        return given.containsKey(name);
    }

    public String getOption(String name) {
        return getOption(name, null);
    }

    public String getOption(String name, String dflt) {
        List<String> values = given.get(name);
        return values == null || values.isEmpty() ? dflt : values.get(values.size() - 1);
    }

    public String[] getMultiOption(String name, String[] dflt) {
        List<String> values = given.get(name);
        if (values == null) {
            return dflt;
        }
        List<String> names = new ArrayList<String>();
        for (String value : values) {
            for (String part : value.split(",")) {
                if (part.length() != 0) {
                    names.add(part);
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public String fullUsageMessage(String programName) {
        StringBuilder usage = new StringBuilder();
        usage.append("Usage: java ").append(programName).append(" [options]\n");
        usage.append(usageHeader).append("\n\nwhere options include:\n");
        for (Map.Entry<String, String> option : argNames.entrySet()) {
            String name = option.getKey();
            String argName = option.getValue() == null ? "" : " <" + option.getValue() + ">";
            usage.append("    -").append(name).append(argName).append("  ")
                .append(descriptions.get(name)).append("\n");
        }
        return usage.toString();
    }
}
