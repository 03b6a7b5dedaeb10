/*
 * Keeps an LRU cache sized to one eighth of the heap, a sorted set of pending keys, a five-thread
 * pool and a package monitor callback. The constructor works out the sizes, but the cache exists
 * only once initialize() has run. Until then the cache field is null.
 */
package com.meltario.freeway.android;

import android.support.v4.util.LruCache;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.core.lib.service.ServiceLocator;

public class AppRegistry implements ServiceLocator.ServiceModule {

  private final int maxMemoryKb;
  private final int cacheSizeKb;
  private LruCache<String, Object> cache;
  private PackageMonitor callback;
  public Set<String> pendingKeys;

  private ExecutorService executor = Executors.newFixedThreadPool(5);

  public AppRegistry() {
    // maxMemory() is in bytes, so a 256 MB heap gives 262144 here and 32768 for the cache size
    // below.
    maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    // an eighth of the available memory, in kilobytes
    cacheSizeKb = maxMemoryKb / 8;
    pendingKeys = new TreeSet<String>();
  }

  @Override
  public void initialize() {
    this.cache = new LruCache<>(cacheSizeKb);
  }

  public void setCallback(PackageMonitor callback) {
    this.callback = callback;
  }

}
