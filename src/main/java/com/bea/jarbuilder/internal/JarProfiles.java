/*
 * Parses a properties file into named build profiles. Each key has the form profile.attribute or
 * profile.manifest.name. loadProperties splits it on dots, creates the JarProfileEntry for a
 * profile the first time its name appears, and routes the value to the matching setter or adder by
 * ProfileAttribute constant. Entries gather target, sources, excludes, features, filters, the
 * native-library flag and manifest attributes, and hand them out as the arrays, set and Manifest a
 * jar build reads. get looks a profile up by name; describeProfiles lists them all.
 */
package com.bea.jarbuilder.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * A utility class built to interpret a jar generator properties file...
 */

public class JarProfiles
{
  /**
   * Profiles keyed by the first dot-separated part of each property key.
   */
  Map<String , JarProfileEntry > profileEntries = new HashMap<String , JarProfileEntry >();

  /**
   * Constant names must match the second key part exactly, case included, because valueOf does the
   * lookup.
   */
  public enum ProfileAttribute {
    description,
    target,
    source,
    exclude,
    feature,
    manifest,
    includeNativeLibs,
    filter
  }

  private final boolean debug = false;

  public class JarProfileEntry
  {
    private String name;
    private String description;
    private String target;
    private boolean    includeNativeLibs = false;
    /**
     * Raw attributes collected from manifest keys; turned into manifest on the first getManifest
     * call.
     */
    private Attributes manifestEntries;
    private Manifest   manifest;
    private Set<String >     filters        = new HashSet<String >();
    /**
     * A set, so repeated features collapse and their order is not kept.
     */
    private Set<String >     features       = new HashSet<String >();
    private List<String >    sources        = new Vector<String >();
    private List<String >    excludes       = new Vector<String >();

    public JarProfileEntry(String name)
    {
      this.name = name;
    }

    public String getDescription() { return description;  }

    public void   setDescription(String desc) { this.description = desc; }

    public Set<String > getFeatures() { return features; }

    public String[] getFeaturesArray() { return features.toArray(new String[0]); }

    public void addFeatures(Set<String > features) { this.features.addAll(features); }

    public  void addFeature(String feature) { this.features.add(feature); }

    public void addFilterList(String filterList){
      if (filterList != null && filterList.length() != 0) {
        // Split on commas without trimming, so a space after a comma becomes part of the next
        // prefix.
        String[] filterArray = filterList.split(",");
        for (String filter : filterArray) {
          this.filters.add(filter);
        }
        
      }
      
    }

    public Set getFilters()  { return filters; }

    public String               getName()        { return name; }

    public void                 setName(String name) { this.name = name; }

    public List<String > getSources()       { return sources; }

    public List<String > getExcludes()      { return excludes; }

    public String[]       getSourcesArray() { return sources.toArray(new String[0]); }

    public String[]       getExcludesArray(){ return excludes.toArray(new String[0]); }

    public void addSources(Set<String > sources) { this.sources.addAll(sources); }

    public void addExcludes(Set<String > excludes) { this.excludes.addAll(excludes); }

    public void addSource(String source) {
      // All spaces are removed first, so "a.jar, b.jar" yields a.jar then b.jar, in that order.
      source = source.replaceAll(" ", "");
      String[] filenames = source.split(",");
      for (int i=0; i<filenames.length; i++) {
        this.sources.add(filenames[i]);
      }
    }

    // TODO: better handling of commas
    public void addExclude(String exclude) {
      // Same splitting as addSource: spaces stripped, then comma-separated names appended in
      // order.
      exclude = exclude.replaceAll(" ", "");
      String[] filenames = exclude.split(",");
      for (int i=0; i<filenames.length; i++) {
        this.excludes.add(filenames[i]);
      }
    }

    public String       getTarget()      { return target; }

    public void         setTarget(String target) { this.target = target; }

    /**
     * True only for the text true, ignoring case; anything else, null included, gives false.
     */
    public void         setIncludeNativeLibs(String includeLibs) { this.includeNativeLibs =
      (Boolean.valueOf(includeLibs)).booleanValue(); }

    public boolean      getIncludeNativeLibs() { return this.includeNativeLibs; }

    public Manifest getManifest() throws IOException
    {
      // Built once and cached, so later setManifestEntry calls do not change an already built
      // manifest; returns null when no manifest keys were given.
      if ((manifest == null) && (manifestEntries != null))
      {
        manifest = new Manifest();

        Attributes attributes = manifest.getMainAttributes();
        Set                             keys = manifestEntries.keySet();
        Iterator                        keyIterator = keys.iterator();

        // Set before the configured values, so a profile that supplies Manifest-Version replaces
        // this 1.0.
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");

        while (keyIterator.hasNext())
        {
          Attributes.Name name  = (Attributes.Name)keyIterator.next();
          String          value = manifestEntries.getValue(name);
          attributes.put(name, value);
        }
      }
      return manifest;
    }

    public void setManifestEntry(String key, String value)
    {
      if (manifestEntries == null)
      {
        manifestEntries = new Attributes();
      }
      // putValue turns the key into an attribute name, and that conversion rejects keys that are
      // not valid manifest header names.
      this.manifestEntries.putValue(key, value);
    }
  }

  public JarProfiles(String fileName) throws FileNotFoundException, IOException
  {
    File profileFile = new File(fileName);
    // Checked up front so a missing file surfaces as FileNotFoundException naming the given path.
    if (!profileFile.exists())
    {
      throw new FileNotFoundException(fileName);
    }
    Properties profiles = new Properties();
    try (FileInputStream profileStream = new FileInputStream(profileFile))
    {
      profiles.load(profileStream);
    }
    loadProperties(profiles);
  }

  public JarProfiles(Properties props)
  {
    loadProperties(props);
  }

  private void loadProperties(Properties props) {
    Set<Map.Entry<Object , Object > > entries = props.entrySet();
    Iterator<Map.Entry<Object , Object > >    iterator = entries.iterator();

    while (iterator.hasNext())
    {
      Map.Entry<Object , Object > entry = iterator.next();
      String key = (String)entry.getKey();
      String value = (String)entry.getValue();
      // For example wlfullclient.source=a.jar,b.jar gives profile wlfullclient and attribute
      // source; keys with no dot are reported and skipped.
      String[] keyParts = key.split("\\.");
      if (keyParts.length<2)
      {
        System.out.println("Unexpected Property Key " + key);
        continue;
      }
      String profileName = keyParts[0];
      JarProfileEntry profileEntry = profileEntries.get(profileName);

      if (profileEntry == null)
      {
        profileEntry = new JarProfileEntry(profileName);
        profileEntries.put(profileName, profileEntry);
      }
      // An unknown attribute name makes valueOf throw IllegalArgumentException, which ends the
      // load.
      ProfileAttribute profileAttribute= ProfileAttribute.valueOf(keyParts[1]);
      switch (profileAttribute)
      {
        case description:
          profileEntry.setDescription(value);
          break;

        case source:
          profileEntry.addSource(value);
          break;

        case exclude:
          profileEntry.addExclude(value);
          break;

        case target:
          profileEntry.setTarget(value);
          break;

        case feature:
          profileEntry.addFeature(value);
          break;

        case includeNativeLibs:
          profileEntry.setIncludeNativeLibs(value);
          break;

        case filter:
          profileEntry.addFilterList(value);
          break;

        case manifest:
          // Only the third key part is used as the header name, so mine.manifest.Class-Path=x sets
          // Class-Path to x.
          profileEntry.setManifestEntry(keyParts[2], value);
          break;

        default:
          continue;
      }
    }

  }

  public JarProfileEntry get(String name)
  {
    return profileEntries.get(name);
  }

  /**
   * One line per profile in the form name - description, in hash-map order.
   */
  public String describeProfiles()
  {
    Iterator<JarProfileEntry > entries  = profileEntries.values().iterator();
    StringBuffer                       results = new StringBuffer();

    while (entries.hasNext())
    {
      JarProfileEntry element = entries.next();
      results.append(element.getName() + " - " + element.getDescription() + "\n");
    }
    return results.toString();
  }
};
