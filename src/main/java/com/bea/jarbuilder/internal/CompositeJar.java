/*
 * Writes one target jar that merges the entries of several jars. The constructor canonicalizes the
 * excluded jars, checks that every source exists, opens the target stream (with a supplied
 * manifest if one is given) and merges each source through integrateJar. processFeature merges
 * more jars afterwards and close finishes the file. integrateJar copies each entry whose name is
 * new, skipping manifests, index and signature files, native libraries unless enabled, and names
 * matching a filter prefix, and can then follow the jar's Class-Path recursively. jarNames and
 * entryKeys are shared by every call, so each jar is merged at most once and the first jar to
 * supply a name wins.
 */
package com.bea.jarbuilder.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * A class used to merge together the contents of a set of jars
 */

public class CompositeJar
{
  /**
   * Jar stream layered over fileStream; both stay open from the constructor until close.
   */
  JarOutputStream               targetStream;
  java.io.FileOutputStream      fileStream;
  private static final String       MANIFEST_MF               = "META-INF/MANIFEST.MF";
  private static final String       INDEX_FILE                = "META-INF/INDEX.LIST";
  private static final String       SIGNING_FILE_EXT          = "SF";
  private static final String       DSA_KEY_FILE_EXT          = "DSA";
  private static final String       RSA_KEY_FILE_EXT          = "RSA";
  private String                    fullPathToTargetJar;
  /**
   * Lower-case suffixes, dot included, that mark a native library entry.
   */
  private static Vector             NATIVE_LIB_SUFFIXES       = new Vector<String >();
  private boolean                   includeNativeLibs         = false;
  private Set<String >                    filters                   = null;

  /**
   * Maps each entry name already written to the canonical path of the jar it came from, for
   * duplicate detection and its log message.
   */
  Map<String, String >  entryKeys    = new HashMap<String, String >();
  /**
   * Canonical paths of jars already merged or excluded; integrateJar skips any jar found here.
   */
  Set<String >                    jarNames    = new HashSet<String >();

  static
  {
    String[] suffixes = new String[] { ".so", ".sl", ".jnilib", ".dll" };

    for (int i = 0; i< suffixes.length; i++)
    {
      NATIVE_LIB_SUFFIXES.addElement(suffixes[i]);
    }

  }

  public CompositeJar(String targetName, String[] sourceNames, String[] excludeNames,
    boolean rootManifest, Manifest targetManifest, boolean includeNativeLibs, Set filters)
    throws java.io.IOException
  {
    if (excludeNames != null)
    {
      for (String name : excludeNames)
      {
        File file = new File(name);
        // Canonical paths let an exclude match a source or Class-Path jar reached through a
        // different relative path.
        jarNames.add(file.getCanonicalPath());
      }
    }

    this.includeNativeLibs = includeNativeLibs;
    this.filters   = filters;
    // check to make sure all the names are valid....
    File[] sourceFiles = new java.io.File[sourceNames.length];

    for (int i = 0; i < sourceNames.length; i++)
    {
      sourceFiles[i] = new File(sourceNames[i]);

      // Every source is checked before the target file is opened, so a missing source stops the
      // build before any output file is created.
      if (!sourceFiles[i].exists())
      {
        throw new java.io.FileNotFoundException(sourceFiles[i].getCanonicalPath());
      }
    }
    System.out.println("Creating new jar file: " + targetName);
    // Opening the stream creates or truncates the target file immediately.
    fileStream = new FileOutputStream(targetName);
    fullPathToTargetJar = new File(targetName).getAbsolutePath();

    if (targetManifest != null)
    {
      // The supplied manifest is written as the first entry; source manifests are always skipped
      // below, so this is the only manifest the target can get.
      targetStream = new JarOutputStream(fileStream, targetManifest);
    }
    else
    {
      targetStream = new JarOutputStream(fileStream);
    }

    // go and integrate all the source jars....
    for (int i = 0; i < sourceFiles.length; i++)
    {
      // Sources are merged in the order given, and that order decides which copy of a duplicate
      // entry is kept.
      integrateJar(sourceFiles[i], rootManifest, 0);
    }
  }

  private void integrateJar(File sourceFile, boolean includeManifest, int depth)
    throws java.io.IOException
  {
    // The interned canonical path is the key for the exclude check and the value stored in
    // entryKeys.
    String canonicalPath = sourceFile.getCanonicalPath().intern();

    if (jarNames.contains(canonicalPath))
    {
      return; // already added this one...
    }
    int startCount = this.entryKeys.size();
    System.out.println("Integrating jar -->(" + depth + ")/" + "(" + startCount + ")/" +
      canonicalPath);

    // Marked before reading so that a Class-Path cycle leading back to this jar stops at the check
    // above.
    this.jarNames.add(canonicalPath);

    JarFile sourceJar = new JarFile(sourceFile);
    Enumeration<JarEntry > entries = sourceJar.entries();

    while (entries.hasMoreElements())
    {
      JarEntry nextEntry = entries.nextElement();
      String entryName = nextEntry.getName().intern();
      String earlierJar = entryKeys.get(entryName);

      // skip entries already taken from an earlier jar
      if (earlierJar != null)
      {
        // Only duplicate files are logged; repeated directories and manifests turn up in nearly
        // every jar.
        if (!nextEntry.isDirectory() &&
          (!entryName.toUpperCase().equals(MANIFEST_MF)))
        {
          System.err.println("Ignoring Duplicate Entry " + entryName + " also in " +
            earlierJar);
        }

        continue; // go get a new entry...
      }

      // Manifests, the jar index and signature files are never copied. The test uses the
      // upper-cased name, so any name ending in SF, DSA or RSA matches, for example
      // META-INF/CERT.RSA.
      if (entryName.toUpperCase().equals(MANIFEST_MF) ||
          entryName.toUpperCase().equals(INDEX_FILE)  ||
          entryName.toUpperCase().endsWith(SIGNING_FILE_EXT) ||
          entryName.toUpperCase().endsWith(DSA_KEY_FILE_EXT) ||
          entryName.toUpperCase().endsWith(RSA_KEY_FILE_EXT))
      {
        continue;
      }

      // Native libraries are skipped unless they are asked for.
      if (!includeNativeLibs)
      {
        int dotLoc = entryName.lastIndexOf(".");
        // dotLoc > 0 ignores names whose only dot is the first character. For example lib/FOO.DLL
        // gives the suffix .dll and is skipped.
        if (dotLoc > 0)
        {
          //check against native libs
          String suffix = entryName.substring(dotLoc).toLowerCase();
          if (NATIVE_LIB_SUFFIXES.contains(suffix))
          {
            System.out.println("Skipping " + entryName);
            continue;
          }
        }
      }

      //check against filters
      if (filters != null && filter(entryName)) {
        System.out.println("Filtering Entry " + entryName);
        continue;
      }
      // Recorded only after every skip rule has passed, so the map holds exactly the names written
      // to the target.
      entryKeys.put(entryName, canonicalPath);

      // if we made it this far, we merit a shot at getting in...
      JarEntry newJarEntry = new JarEntry(nextEntry);
      // Recompression can change the size, so -1 lets the output stream compute the compressed
      // size rather than expect the source's value.
      newJarEntry.setCompressedSize(-1);
      targetStream.putNextEntry(newJarEntry);
      InputStream inputStream = sourceJar.getInputStream(nextEntry);
      long  entryBytes  = nextEntry.getSize();
      byte[] buffer     = new byte[ 4 * 1024 ];
      long  wroteBytes  = 0;
      int   thisReadCount;

      // Copies exactly the source entry's recorded size, each pass reading no more than 4096
      // bytes, what available() reports, or what is left. For a 10000-byte entry with everything
      // available: 4096, 4096, then 1808.
      while (wroteBytes  < entryBytes )
      {

        int availableToRead = Math.min(inputStream.available(),buffer.length);
        int leftToRead = (int)(entryBytes  - wroteBytes );
        int bytesToRead = Math.min(availableToRead, leftToRead);

        thisReadCount = inputStream.read( buffer, 0, bytesToRead );
        targetStream.write( buffer, 0, thisReadCount );
        wroteBytes  += thisReadCount;
      }
      inputStream.close();

      try
      {
        targetStream.closeEntry();
      }
      catch (IOException ioe)
      {
        // Wraps the failure with the entry and jar names, keeping the original exception as the
        // cause.
        String message = "Error writing Entry " + entryName + " from " + canonicalPath;
        System.err.println(message);
        IOException toThrow = new IOException(message);
        toThrow.initCause(ioe);
        throw toThrow;
      }
    }
    int endCount = this.entryKeys.size();
    System.out.println("Integrating jar <--(" + depth + ")/" + "(" + endCount + ")/" + "(" +
      (endCount - startCount) + ")/" + canonicalPath);

    // Without Class-Path following the jar is closed here and nothing more is merged from it.
    if (!includeManifest)
    {
      sourceJar.close();
      return;
    }
    // see if there are any paths to include based on the manifest
    Manifest sourceManifest = sourceJar.getManifest();
    sourceJar.close();

    if (sourceManifest == null)
    {
      return;
    }
    Attributes attributes = sourceManifest.getMainAttributes();
    String classPath = attributes.getValue(Attributes.Name.CLASS_PATH);

    if (classPath == null)
    {
      return;
    }
    // Class-Path is space-separated; the empty pieces left by repeated spaces are skipped below.
    String[] classPathEntries = classPath.split(" ");

    File sourceFileDir = sourceFile.getParentFile();

    for (int i=0; i<classPathEntries.length; i++)
    {
      String classPathEntry = classPathEntries[i];
      if (classPathEntry.length() == 0)
      {
        continue;
      }
      File subJar;

      // Relative entries resolve against the directory of the listing jar; the parent is null only
      // for a bare file name, which then resolves against the working directory.
      if (sourceFileDir != null)
      {
        subJar = new File(sourceFileDir, classPathEntry);
      }
      else
      {
        subJar = new File(classPathEntry);
      }
      if (!subJar.exists())
      {
        System.out.println("Ignoring unresolved jar" + subJar.getCanonicalPath());
        continue;
      }

      // if the subJar is a directory, skip it...

      if (subJar.isDirectory())
      {
        System.out.println("Ignoring directory in the manifest" + subJar.getCanonicalPath());
        continue;
      }
      // Recurses with the same flag, so Class-Path chains are followed to any depth; depth only
      // feeds the log lines.
      integrateJar(subJar, includeManifest, depth + 1);
    }
  }


  /**
   * Prefix test: true if the entry name starts with any filter string, so the filter com/foo/
   * removes com/foo/Bar.class.
   */
  private boolean filter(String entryName){
    Iterator<String > filterIterator = filters.iterator();
    while (filterIterator.hasNext()) {
      String filterString = filterIterator.next();
      if (entryName.startsWith(filterString)) {
        return true;
      }

    }
    return false;
  }

  public void processFeature( String featureName ) throws IOException
  {
    // Feature jars always have their Class-Path followed, whatever rootManifest the constructor
    // was given.
    integrateJar(new File(featureName), true, 0);
  }

  public void close() throws IOException
  {
    // The jar stream is closed first so its trailing directory is written before the file stream
    // closes.
    this.targetStream.close();
    System.out.println("Created new jar file: " + fullPathToTargetJar );
    this.fileStream.close();
  }
};
