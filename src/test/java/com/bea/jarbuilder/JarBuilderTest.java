/*
 * Tests JarBuilder end to end through its main method: each test writes small jars into a
 * temporary folder, runs main with command-line options or a properties profile, then opens the
 * target jar to check what was merged. Every entry's content is the name of the jar that wrote it,
 * so from() shows which source each target entry came from. JUnit builds a new instance and calls
 * writeJars before every test, so the path fields and the target path start fresh each time.
 */
package com.bea.jarbuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.jarbuilder.internal.JarProfiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarBuilderTest {

    /**
     * TemporaryFolder makes a new folder before each test and deletes it afterwards, so jars and
     * targets never carry over between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Paths of the jars that tests name directly; c.jar's path is not kept because tests only
     * reach it through a.jar's Class-Path.
     */
    private String a;
    private String b;
    private String x;
    private String f;
    private String target;

    /**
     * a.jar reaches c.jar through its Class-Path, b.jar reaches x.jar, and the manifest-only
     * f.jar reaches b.jar. Each entry holds the name of the jar it came from.
     */
    @Before
    public void writeJars() throws Exception {
        // Signature files and a native library sit beside the class so tests can check that they
        // are dropped, and dup.txt also appears in b.jar so tests can check which copy wins.
        a = jar("a.jar", "c.jar", "a/A.class", "dup.txt", "META-INF/A.SF", "META-INF/A.RSA",
            "lib/native.so");
        b = jar("b.jar", "x.jar", "b/B.class", "dup.txt");
        jar("c.jar", null, "c/C.class");
        x = jar("x.jar", null, "x/X.class");
        // f.jar has no entries, only a manifest whose Class-Path names b.jar.
        f = jar("f.jar", "b.jar");
        target = new File(dir.getRoot(), "t.jar").getPath();
    }

    /**
     * A null classPath leaves the Class-Path attribute out; each entry's bytes are the UTF-8 name
     * of this jar, for example "a.jar", and the jar's path is returned.
     */
    private String jar(String name, String classPath, String... entries) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (classPath != null) {
            manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
        }
        File file = new File(dir.getRoot(), name);
        // Passing the manifest to JarOutputStream writes it as META-INF/MANIFEST.MF ahead of the
        // listed entries.
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            for (String entry : entries) {
                out.putNextEntry(new JarEntry(entry));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return file.getPath();
    }

    /** Which jar the target's entry came from, or null when the target lacks it. */
    private String from(String entry) throws Exception {
        // The target is reopened on every call, so each check reads the jar as it is on disk after
        // main has run.
        try (JarFile jar = new JarFile(target)) {
            JarEntry found = jar.getJarEntry(entry);
            return found == null ? null
                : new String(jar.getInputStream(found).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes two profiles keyed by the prefixes p. and q.; p adds an exclude, a feature and a
     * Main-Class, while q turns on native libraries; both filter a/. The ISO-8859-1 encoding
     * matches what java.util.Properties.load reads from a stream.
     */
    private String properties() throws Exception {
        File file = new File(dir.getRoot(), "jarbuilder.properties");
        String lines = "p.description=Test profile\n" + "p.target=" + target + "\n"
            + "p.source=" + a + "\n" + "p.exclude=" + x + "\n" + "p.feature=" + f + "\n"
            + "p.filter=a/\n" + "p.manifest.Main-Class=com.acme.Main\n"
            + "q.description=Other profile\n" + "q.target=" + target + "\n" + "q.source=" + a
            + "\n" + "q.includeNativeLibs=true\n" + "q.filter=a/\n";
        Files.write(file.toPath(), lines.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    @Test
    public void commandLineMergesSourcesAndTheirClassPath() throws Exception {
        // a.jar pulls in c.jar and b.jar pulls in x.jar through their Class-Path, and -exclude is
        // expected to keep x.jar out.
        JarBuilder.main(new String[] {"-target", target, "-source", a, "-source", b, "-exclude", x});

        assertEquals("a.jar", from("a/A.class"));
        assertEquals("b.jar", from("b/B.class"));
        assertEquals("c.jar", from("c/C.class"));
        // dup.txt is in both sources; the copy from a.jar, the first source given, is expected to
        // win.
        assertEquals("a.jar", from("dup.txt"));
        // Signature files, native libraries, the manifest and the excluded jar's classes are all
        // expected to be missing.
        for (String dropped : new String[] {"META-INF/A.SF", "META-INF/A.RSA", "lib/native.so",
            "META-INF/MANIFEST.MF", "x/X.class"}) {
            assertEquals(dropped, null, from(dropped));
        }
    }

    @Test
    public void commandLineFeatureReplacesSourceClassPath() throws Exception {
        // With -feature f.jar, b.jar comes in through f's Class-Path, while c.jar from a.jar's
        // Class-Path is expected to stay out.
        JarBuilder.main(new String[] {"-target", target, "-source", a, "-feature", f});

        assertEquals("b.jar", from("b/B.class"));
        assertEquals(null, from("c/C.class"));
    }

    @Test
    public void profileMergesFeaturesFiltersAndWritesManifest() throws Exception {
        // Profile p: the filter a/ drops a/A.class but keeps dup.txt from the same jar, and the
        // manifest.Main-Class key is expected to end up in the target's manifest.
        JarBuilder.main(new String[] {"-properties", properties(), "-profile", "p"});

        try (JarFile jar = new JarFile(target)) {
            assertEquals("com.acme.Main",
                jar.getManifest().getMainAttributes().getValue(Attributes.Name.MAIN_CLASS));
        }
        assertEquals(null, from("a/A.class"));
        assertEquals("a.jar", from("dup.txt"));
        assertEquals("b.jar", from("b/B.class"));
        assertEquals(null, from("c/C.class"));
        assertEquals(null, from("x/X.class"));
        assertEquals(null, from("lib/native.so"));
    }

    @Test
    public void profileFilterAppliesWithNativeLibs() throws Exception {
        // Profile q: includeNativeLibs keeps lib/native.so, while the filter still removes
        // a/A.class.
        JarBuilder.main(new String[] {"-properties", properties(), "-profile", "q"});

        assertEquals("a.jar", from("lib/native.so"));
        assertEquals(null, from("a/A.class"));
    }

    @Test
    public void helpPrintsEveryOption() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is redirected to capture the help text and is restored in finally, so a
        // failure does not leave later tests writing into the buffer.
        System.setOut(new PrintStream(printed));
        try {
            JarBuilder.main(new String[] {"-help"});
        } finally {
            System.setOut(out);
        }
        for (String option : new String[] {"target", "source", "exclude", "feature", "profile",
            "properties", "usage", "help"}) {
            // The trailing space requires each option to appear as a whole word, so one option
            // name cannot be matched inside a longer one.
            assertTrue(option, printed.toString().contains("-" + option + " "));
        }
    }

    @Test
    public void argumentErrorsThrowWithTheirMessage() throws Exception {
        // Each run pairs by index with the expected start of its message: no target, an unknown
        // profile, and a properties file that does not exist.
        String[][] runs = {
            {"-source", a},
            {"-properties", properties(), "-profile", "nope"},
            {"-properties", new File(dir.getRoot(), "missing.properties").getPath()}};
        String[] messages = {"The target is not specified.", "The profile nope",
            "Unable to open profiles file"};
        for (int i = 0; i < runs.length; i++) {
            try {
                JarBuilder.main(runs[i]);
                fail("no error for run " + i);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(messages[i]));
            }
        }
    }

    @Test
    public void missingSourceLeavesTargetUntouched() throws Exception {
        byte[] before = Files.readAllBytes(new File(a).toPath());
        // The target is a.jar itself, so any write would change bytes that were read just before.
        target = a;
        JarBuilder.main(new String[] {"-target", target, "-source", b + ".missing"});
        assertArrayEquals(before, Files.readAllBytes(new File(target).toPath()));
    }

    @Test
    public void describeProfilesListsEachProfile() throws Exception {
        // One line per profile is expected, each in the form "name - description".
        String description = new JarProfiles(properties()).describeProfiles();
        assertEquals(2, description.split("\n").length);
        assertTrue(description.contains("p - Test profile\n"));
        assertTrue(description.contains("q - Other profile\n"));
    }
}
