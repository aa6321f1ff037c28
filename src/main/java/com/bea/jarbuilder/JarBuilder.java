/*
 * Command-line entry point that turns arguments into a single merged jar. processArgs registers
 * the options and parses them, loads a profiles properties file when one is present, and fills the
 * target, sources, excludes, features, filters, native-library flag and manifest. Those values
 * come either straight from the command line or from one named profile. createJar then hands the
 * fields to CompositeJar, feeds it each feature jar in turn and closes it, so processArgs must run
 * first. Argument problems surface as a RuntimeException thrown from showUsageError.
 */
package com.bea.jarbuilder;

import com.bea.jarbuilder.internal.CompositeJar;
import com.bea.jarbuilder.internal.JarProfiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Manifest;

import weblogic.utils.Getopt2;

/**
 * 
 * Builds a single jar out of multiple jars.
 * 
 */

public class JarBuilder {

    // The options supported....
    private static final String TARGET_OPTION = "target";
    private static final String SOURCE_OPTION = "source";
    private static final String EXCLUDE_OPTION = "exclude";
    private static final String FEATURE_OPTION = "feature";
    private static final String PROFILE_OPTION = "profile";
    private static final String PROPERTIES_OPTION = "properties";
    private static final String DEFAULT_PROPERTIES = "jarbuilder.properties";
    private static final String DEFAULT_PROFILE = "wlfullclient";
    private static final char PATHSEP = File.separatorChar;

    private static final String USAGE_FLAG = "usage";
    private static final String HELP_FLAG = "help";

    /**
     * Parser shared by processArgs and showUsage; created in the constructor so both work with the
     * same registered options.
     */
    private Getopt2 options = null;
    private String target = null;
    private String[] sources = null;
    private String[] excludes = null;
    private String[] features = null;
    /**
     * Stays null unless a profile defines manifest entries; null makes CompositeJar open the
     * target without a supplied manifest.
     */
    private Manifest targetManifest = null;
    private boolean includeNativeLibs = false;
    /**
     * Entry-name prefixes to leave out; it remains null in command-line mode, which turns
     * filtering off in CompositeJar.
     */
    private Set<String> filters = null;

    public static void main(String[] args) {
        JarBuilder jarBuilder = new JarBuilder();

        // processArgs returns false only after printing help; argument errors throw out of main
        // instead, because this call sits outside the try.
        if (!jarBuilder.processArgs(args)) {
            return; // nothing left to do...
        }
        try {
            jarBuilder.createJar();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Error creating target jar");
        }
    }

    private JarBuilder() {
        options = new Getopt2();
    }

    private boolean processArgs(String[] args) {
        String profileName = null;
        options
            .setUsageHeader("This utility is used to build a single, more easily transported jar "
                + "out of multiple jars");
        options.addOption(TARGET_OPTION, "target jar",
            "the name of the combined jar that is to be produced");
        options.markPrivate(TARGET_OPTION);
        options
            .addMultiOption(
                SOURCE_OPTION,
                "source jar(s)",
                "the name of one or more primary jars to begin with, if no other jar is specified "
                    + "the manifest of these jars are traversed.");
        options.markPrivate(SOURCE_OPTION);

        options
            .addMultiOption(EXCLUDE_OPTION, "exclude jar(s)",
                "the name of one or more jars to be excluded when processes the \"source\" "
                    + "or \"feature\" fields");
        options.markPrivate(EXCLUDE_OPTION);

        options
            .addMultiOption(FEATURE_OPTION, "feature jar",
                "one or more jars to combine with the source jar, " + "each feature jar is "
                    + "expected to be a manifest only jar");
        options.markPrivate(FEATURE_OPTION);
        options
            .addOption(PROFILE_OPTION, "profile name",
                "the name of a profile from the jarbuilder properties file");
        options
            .addOption(PROPERTIES_OPTION, "properties",
                "the name of a properties file containing predefined configurations "
                    + "(defaults to \"jarbuilder.properties\"");
        options.markPrivate(PROFILE_OPTION);
        options.markPrivate(PROPERTIES_OPTION);
        options.addFlag(USAGE_FLAG, "get usage information for JarBuilder");
        options.addFlag(HELP_FLAG, "get usage information for JarBuilder");
        // Parsing has to happen before any getOption or hasOption call below.
        options.grok(args);
        // The profiles file is read before the help check, so a file named with -properties that
        // cannot be loaded fails even when help was requested.
        String profileFileName = options.getOption(PROPERTIES_OPTION, DEFAULT_PROPERTIES);
        File profileFile = new File(profileFileName);
        JarProfiles jarProfiles = null;
        if (profileFile.exists()) {
            Properties profiles = new Properties();
            try (FileInputStream profileStream = new FileInputStream(profileFile)) {
                profiles.load(profileStream);
                // jarProfiles stays null if loading fails or the default file is absent; the
                // profile branch below relies on that.
                jarProfiles = new JarProfiles(profiles);
            } catch (FileNotFoundException e) {
                showUsageError("Unable to open profiles file " + profileFileName);
            } catch (IOException e) {
                showUsageError("Unable to open profiles file " + profileFileName);
            }
        } else {
            // a missing file is only an error when it was named explicitly
            if (options.hasOption(PROPERTIES_OPTION)) {
                showUsageError("Unable to open profiles file " + profileFileName);
            }
        }

        if (options.hasOption(HELP_FLAG) || options.hasOption(USAGE_FLAG)) {
            showUsage();
            return false;
        }
        // Either option switches to command-line mode, and then both are required. Filters,
        // native libraries and the manifest stay at their unset defaults.
        if (options.hasOption(SOURCE_OPTION) || options.hasOption(TARGET_OPTION)) {
            // not using a profile
            sources = options.getMultiOption(SOURCE_OPTION, null);
            excludes = options.getMultiOption(EXCLUDE_OPTION, null);
            features = options.getMultiOption(FEATURE_OPTION, null);
            // Excludes and features may stay null here; CompositeJar and createJar both accept
            // null for them.
            target = options.getOption(TARGET_OPTION);

            // Target is checked first, so with both missing only the target error is reported.
            if (target == null) {
                showUsageError("The target is not specified.");

            } else if (sources == null) {
                showUsageError("The source is not specified.");
            }
            options.getMultiOption(TARGET_OPTION, null);
            return true;
        } else {
            // Without -profile the default name is used, so running with no arguments builds that
            // profile from the default properties file.
            profileName = options.getOption(PROFILE_OPTION, DEFAULT_PROFILE);
            // a profile can only be used with a loaded profiles file
            if (jarProfiles == null) {
                // Prints full usage and throws, so the lookup below never runs with a null
                // jarProfiles.
                showUsageError();
            }
            JarProfiles.JarProfileEntry entry = jarProfiles.get(profileName);
            if (entry == null) {
                showUsageError("The profile " + profileName
                    + " specified is not present in the configuration as specified in "
                    + profileFileName);
            } else {
                // Profile values replace the fields wholesale. Filters, native libraries and the
                // manifest are only ever set here.
                sources = entry.getSourcesArray();
                excludes = entry.getExcludesArray();
                target = entry.getTarget();
                features = entry.getFeaturesArray();
                includeNativeLibs = entry.getIncludeNativeLibs();
                filters = entry.getFilters();
                try {
                    // Built from the profile's manifest entries; it is null when the profile sets
                    // none.
                    targetManifest = entry.getManifest();
                } catch (UnsupportedEncodingException ueex) {
                    showUsageError("Internal error: bad encoding while attempting to create manifest entry: "
                        + ueex);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                    showUsageError("Internal error while trying to create manifest entry: " + ioex);
                }
            }
        }

        return true;
    }

    /**
     * Creates the target jar.
     * 
     * @throws IOException
     */
    private void createJar() throws IOException {
        // Class-Path following for the sources is on only when no feature jars are given; with
        // features, the features' own Class-Path entries decide what else is pulled in.
        boolean includeManifest = true;

        if (features != null && features.length != 0) {
            includeManifest = false;
        }
        CompositeJar targetJar = new CompositeJar(target, sources, excludes, includeManifest,
            targetManifest, includeNativeLibs, filters);

        // Features are merged after all sources, so when a name is duplicated the copy from a
        // source jar is the one kept.
        if (features != null) {
            for (int i = 0; i < features.length; i++) {
                targetJar.processFeature(features[i]);
            }
        }
        // Closing writes the jar's trailing directory and releases the output file; the target is
        // not a readable jar until this runs.
        targetJar.close();
    }

    private void showUsageError(String message) {
        System.out.println(message);
        // Throwing ends processArgs at once, so callers need not return after this call.
        throw new RuntimeException(message);
    }

    private void showUsage() {
        System.out.println(options.fullUsageMessage(JarBuilder.class.getName()));
        System.out.println("JarBuilder must be run from the server/lib directory under WL_HOME");
    }

    /**
     * Used when no profiles file is available: prints the full usage and then throws an exception
     * with no message.
     */
    private void showUsageError() {
        showUsage();
        throw new RuntimeException();
    }

}
