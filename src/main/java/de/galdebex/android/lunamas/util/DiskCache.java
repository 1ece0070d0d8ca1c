package de.galdebex.android.lunamas.util;

import android.content.Context;
import android.util.Log;

import de.galdebex.android.lunamas.LunaMasApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DiskCache {

  private File cacheDir;
  private File filesDir;
  private LunaMasApplication config;

  /**
   * Base directories are resolved once here, so later storage mount changes do not move them.
   */
  private DiskCache(LunaMasApplication aConfig, Context aContext) {
    cacheDir = StorageUtil.getCacheDirectory(aContext);
    filesDir = StorageUtil.getFilesDirectory(aContext);
    this.config = aConfig;
    executor = Executors.newFixedThreadPool(5);
  }

  /**
   * mkdir creates one level only and its result is ignored, so the returned directory may not
   * exist.
   */
  private File getSubdirectory(String aSubDir) {
    File newSubdirectory = new File(cacheDir, aSubDir);
    if (!newSubdirectory.exists()) {
      newSubdirectory.mkdir();
    }
    return newSubdirectory;
  }

  public static DiskCache instance = null;

  /**
   * Arguments after the first call are ignored; the first config and context fix the paths.
   */
  public static DiskCache getInstance(LunaMasApplication aConfig, Context aContext) {
    if (null == instance) {
      instance = new DiskCache(aConfig, aContext);
    }
    return instance;
  }

  private File getCacheDirectory() {
    return getSubdirectory(config.getClientId());
  }

  private File getFilesDirectory() {
    File newSubdirectory = new File(filesDir, config.getClientKey());
    if (!newSubdirectory.exists()) {
      newSubdirectory.mkdir();
    }
    return newSubdirectory;
  }

  /**
   * Writes data to file/name, where file is the directory. Dropping data afterwards lets the
   * buffer be collected while references to the task remain.
   */
  class WriteTask implements Runnable {
    byte[] data;
    File file;
    String name;

    WriteTask(byte[] aData, File aFile, String aName) {
      data = aData;
      file = aFile;
      name = aName;
    }

    @Override
    public void run() {
      File tmpFile = new File(file, name);
      Log.d("DiskCache","Will save file: "+name);
      FileOutputStream os = null;
      try {
        os = new FileOutputStream(tmpFile);
        IOUtils.write(data, os);
      } catch (FileNotFoundException e) {
        Log.e("DiskCache","File was not Found Exception on file: "+name);
      } catch (IOException ioe){
        Log.e("DiskCache","IOException on file: "+name);
      }
      finally {
        IOUtils.closeQuietly(os);
        data = null;
      }
    }
  };

  private ExecutorService executor;

  /**
   * Runs on 5 worker threads; callers return before the bytes reach disk.
   */
  private synchronized void writeAsync(String aName, File aFile, byte[] bytes) {
    Runnable task = new WriteTask(bytes, aFile, aName);
    executor.submit(task);
  }

  public File getCacheFile(String aFileName, String aFileExtension) {
    String filename = aFileName + "."+aFileExtension;
    return new File(getCacheDirectory(), filename);
  }

  /**
   * Put the request to disk cache.
   *
   * Directory:
   *  <cache>/(clientID)
   *
   * We will write a file to the cache.
   *
   * @param aFileName - the filename without extension
   * @param aFileExtension - the extension like jpg or png
   * @param bytes - the data
   */
  public synchronized void put(String aFileName, String aFileExtension, byte[] bytes) {
    // For example, ("logo","png") is written to <cache>/<clientId>/logo.png. Because the write is
    // queued, contains may report false until it finishes, and write errors are only logged.
    String filename = aFileName + "."+aFileExtension;
    writeAsync(filename, getCacheDirectory(), bytes);
  }

  /**
   * Access /files/[clientkey] directory
   * @param aFileName - the filename without extension
   * @param aFileExt - the extension like jpg,png,zip,pdf
   * @return a File Object with the path /files/<clientkey>/file.ext
   */
  public File getFilesFile(String aFileName, String aFileExt) {
    String fileName = aFileName + "." + aFileExt;
    return new File(getFilesDirectory(), fileName);
  }

  /**
   * Check if the request is contained in the cache directory.
   * @param aFileName the filename without extension
   * @param aFileExtension the extension
   * @return true if data for the request is available, otherwise false.
   */
  public synchronized boolean contains(String aFileName, String aFileExtension) {
    String filename = aFileName + "." + aFileExtension;
    return new File(getCacheDirectory(), filename).exists();
  }

  /**
   * Copy a file from the cache directory to the files directory.
   * @param aFileName the filename without extension
   * @param aFileExt the extension
   * @return the copied file in the files directory
   * @throws java.io.IOException
   */
  public File copyToFilesDirectory(String aFileName, String aFileExt) throws IOException {
    // Fails with IOException when the cache file is missing. An existing target is overwritten.
    File src = getCacheFile(aFileName, aFileExt);
    File target = new File(getFilesDirectory(), aFileName + "." + aFileExt);
    FileUtils.copyFile(src, target);
    return target;
  }
}
