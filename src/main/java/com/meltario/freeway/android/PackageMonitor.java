/*
 * Holds sorted sets of package names and a five-thread pool, and, as an Observable, registers
 * itself as the callback of the AppRegistry service when initialize() runs.
 */
package com.meltario.freeway.android;

import android.os.Handler;

import com.core.lib.service.ServiceLocator;

import java.util.Observable;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PackageMonitor extends Observable implements ServiceLocator.ServiceModule {

	
	private AppRegistry registry;
	private final Handler handler;

	public Set<String> trackedPackages;
	private Set<String> pendingPackages;
	private Set<String> scannedPackages;
	private ExecutorService executor;
	
	public PackageMonitor() {
		// The no-argument Handler binds to the constructing thread's Looper, so construction must
		// happen on a thread that has one.
		handler = new Handler();
		trackedPackages = new TreeSet<String>();
		pendingPackages = new TreeSet<String>();
		scannedPackages = new TreeSet<String>();
		executor = Executors.newFixedThreadPool(5);
	}

	@Override
	public void initialize() {
		registry = ServiceLocator.get(AppRegistry.class);
		registry.setCallback(this);
	}

}
