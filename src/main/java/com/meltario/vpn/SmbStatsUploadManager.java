/*
 * Turns per-uid byte counts from callers into cycles of feeds for SmbStatsUploader. addDownload
 * posts a UsageRecord to the worker handler. StatsUploadManagerCallback adds it into the AppUsage
 * that usageRegistry holds for that uid and lists the AppUsage in pendingApps. flushUsage then
 * enqueues one feed per pending app and resets it. startStatsCollection arms a
 * START_STATS_COLLECTION message that flushes and re-arms itself, and starts the uploader's timer.
 * stopStatsCollection cancels that message, queues a final flush and stops the uploader.
 */
package com.meltario.vpn;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.core.lib.service.ServiceLocator;
import com.core.lib.util.Logger;
import com.meltario.vpn.base.VpnConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers per-uid totals on its own handler thread and hands them to SmbStatsUploader once per
 * cycle. AppUsage state is changed only on that thread, by StatsUploadManagerCallback.
 */
public class SmbStatsUploadManager implements ServiceLocator.ServiceModule{
    /**
     * Static, so one switch covers every instance. Only addDownload, startStatsCollection and
     * updateUploaderInterval check it.
     */
    private static boolean statsEnabled = true;
	private HandlerThread workerThread;
	/**
	 * Apps touched since the last flush. The callback adds each AppUsage at most once, and
	 * flushUsage empties the list, both on the worker thread.
	 */
	List<AppUsage> pendingApps = new ArrayList<SmbStatsUploadManager.AppUsage>();
    
    Handler handler;
    final SmbStatsUploader uploader;

	/**
	 * Seconds between START_STATS_COLLECTION messages, multiplied by 1000 when posted.
	 * setUploadInterval replaces it.
	 */
	int uploadIntervalSeconds = VpnConfig.maxRetries;
	/**
	 * While true, each incoming record schedules a FLUSH_STATS, so records that arrive after a
	 * stop are still uploaded.
	 */
	boolean collectionStopped;

	private Handler.Callback callback = new StatsUploadManagerCallback( this );
	
	private PackageManager packageManager;
	/**
	 * Messages carry VpnEvent ordinals in what, and this array maps them back.
	 */
	static final VpnEvent[] messageTypes = VpnEvent.values();
	AppUsageRegistry usageRegistry;

	public SmbStatsUploadManager(Context context){
		
		VpnConfig.setRequireCertificate( true );
		
		workerThread = new HandlerThread("Stats Uploader Thread");
		workerThread.start();
		
		// Bound to the worker looper, so the callback and flushUsage run on that thread and never
		// on the caller's.
		handler = new Handler( workerThread.getLooper(), this.callback );
		
		packageManager = context.getPackageManager();
		uploader  = new SmbStatsUploader(context);
		
		usageRegistry = new AppUsageRegistry();
	}
	
		
	
	public void addDownload(int uid, int bytes, SponsorshipType usageType, VpnSettings networkInfo)
	{
		if(isEnabled()){
		    handler.obtainMessage(VpnEvent.ADD_DOWNLOAD.ordinal(), new UsageRecord(uid, bytes, usageType,networkInfo)).sendToTarget();
		}
	}
		
	public void stopStatsCollection()
	{
	    
		// Removing the pending START ends the repeating flush. STOP is queued behind any ADD
		// messages already posted, so those are counted before the final flush.
		handler.removeMessages(VpnEvent.START_STATS_COLLECTION.ordinal());
		handler.sendEmptyMessage(VpnEvent.STOP_STATS_COLLECTION.ordinal());
		
		// Runs on the calling thread, not the worker thread.
		uploader.stopUploads();
	}

	public void startStatsCollection()
	{
		if(isEnabled()){
			// Stopping first cancels any armed START message. The STOP it queues is then removed
			// if it has not been handled yet.
			stopStatsCollection();
			
			handler.removeMessages(VpnEvent.STOP_STATS_COLLECTION.ordinal());
			
			// With an interval of 60, the first flush comes 60000 ms from now, and each handled
			// START arms the next.
			handler.sendMessageDelayed(handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), (uploadIntervalSeconds * 1000));
			
			uploader.startPeriodicUpload();
		}
	}
	
	public void setUploadInterval(int interval)
	{
		uploadIntervalSeconds = interval;
		
		// Restarting applies the new interval at once. When stats are disabled, only the stored
		// value changes.
		startStatsCollection();
	}

    public void updateUploaderInterval(int interval)
    {
        if(isEnabled())
            uploader.setUploadInterval(interval);
    }
	
	class UsageRecord
	{
	    final SponsorshipType sponsorship;
		final int uid;
		final double bytes;
		final VpnSettings network;

		UsageRecord(int uid, double bytes, SponsorshipType usageType, VpnSettings networkInfo)
		{
			this.bytes = bytes;
			this.uid = uid;
			sponsorship = usageType;
			network = networkInfo;
		}
	}

	/**
	 * Keeps one AppUsage per uid for the life of the manager and finds it by linear search.
	 * Objects are reset and reused instead of being recreated each cycle.
	 */
	class AppUsageRegistry{
		private List<AppUsage> usageList = new ArrayList<SmbStatsUploadManager.AppUsage>();
		
		AppUsage findOrCreate(int uid){
			AppUsage usage = null;
			for(AppUsage appUsage: usageList){
				if(appUsage.uid == uid){
					usage = appUsage;
					return usage;
				}
			}
			//create a new instance
			usage = new AppUsage(uid);
			usageList.add(usage);
			return usage;
		}
		
		void recycle(AppUsage usage){
			usage.reset();
			// The contains check keeps an object from being listed twice in the registry.
			if(!usageList.contains(usage)){
				usageList.add(usage);
			}
		}
	}
	
	class AppUsage
	{
		final int uid;
		final String packageName;
		
		UsageTotals totals = new UsageTotals();
		
		String connectionType;
		String mcc;
		String mnc;
		boolean roaming;

		public AppUsage(int uid)
		{
			// A uid of -1 is stored as 0 and gets the "generic.app" name.
			this.uid = (uid == -1) ? 0 : uid;
			
			// The package name is looked up only when VpnConfig.isKeepAlive() is true. For a
			// shared uid the first package returned is used.
			if ( VpnConfig.isKeepAlive() && this.uid != 0 && this.uid != -1){

                String[] packageList = packageManager.getPackagesForUid(this.uid);
                
                if(packageList != null && packageList.length > 0) {
                    packageName = packageList[0];
                }else {
                    packageName = "generic.app";   
                }
			
				
			}else{
				packageName = "generic.app";
			}
		}

		/**
		 * Clears the counters and network fields, and sets the sponsorship back to NONSPONSORED
		 * ready for the next cycle.
		 */
		void reset()
		{
			totals.downloadBytes = 0;
			totals.uploadBytes = 0;
			totals.sponsorship = SponsorshipType.NONSPONSORED;
			mcc = "";
			mnc = "";
			connectionType = "";
			roaming=false;
		}
		
		class UsageTotals
		{
			int downloadBytes;
			int uploadBytes;
			SponsorshipType sponsorship;
		}
	}

	/**
	 * Runs on the handler thread. Every feed from one flush shares a timestamp, which is part of
	 * the merge key in SmbStatsUploader.enqueue.
	 */
	final void flushUsage()
	{
		final String timestamp = VpnUtils.currentTimestamp();
		
		Logger.debug("SmbStatsUploadManager", "App Objects collected : " + pendingApps.size());
		
		for(AppUsage app: pendingApps)
		{
		    Logger.debug("SmbStatsUploadManager", "Allowed app data ::\n app.mUid : " + app.uid  + "\napp.mUsage.mDownload : " + app.totals.downloadBytes + "\napp.mUsage.mUpload : " + app.totals.uploadBytes + "\napp.mUsage.mUsageType : " + app.totals.sponsorship + "\napp.mUsage.mConnectionType : " + app.connectionType);
		    
		    uploader.enqueue(new SmbStatsUploader.UsageFeed(app.uid, app.totals.downloadBytes, app.totals.uploadBytes, app.totals.sponsorship, timestamp, app.connectionType, app.mcc, app.mnc,app.roaming));
		    
		    // The feed has already copied the primitive totals and strings, so resetting the
		    // AppUsage here does not change what was enqueued.
		    usageRegistry.recycle(app);
		}
		
		// The objects stay in the registry. Only the list of apps pending this cycle is emptied.
		pendingApps.clear();
	}
	
	

	
	@Override
	public void initialize() {
		
	}



	public void setCollecting(boolean collect) {
		if(collect) { 
			startStatsCollection(); 
		}else{
			stopStatsCollection();
		}
	}


    /**
     * Changing the flag does not stop a cycle already running. It only affects later calls.
     */
    public static void setEnabled(boolean statsEnaable) {
        statsEnabled = statsEnaable;
    }



    public static boolean isEnabled() {
        return statsEnabled;
    }
}
