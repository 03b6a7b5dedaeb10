/*
 * Holds per-uid usage for StatsUploadService in the same way. addDownload posts a UsageEvent to
 * the worker handler, whose StatsUploadServiceCallback receives it. flushUsage turns each entry of
 * pendingApps into a UsageUploader.UsageFeed that shares one timestamp, then resets the entry.
 * START_STATS_COLLECTION is armed every uploadIntervalSeconds and STOP_STATS_COLLECTION is queued
 * on stop, as in SmbStatsUploadManager.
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
 * Same collection cycle as SmbStatsUploadManager, but per-app totals are kept in named categories
 * and sent to UsageUploader keyed by package name. There is no enable switch.
 */
public class StatsUploadService implements ServiceLocator.ServiceModule{

	private HandlerThread workerThread;
	/**
	 * Emptied by flushUsage after each flush. Entries stay in usageRegistry for reuse.
	 */
	List<AppUsageBuckets> pendingApps = new ArrayList<StatsUploadService.AppUsageBuckets>();
    
    Handler handler;
    final UsageUploader uploader;

	/**
	 * Seconds, multiplied by 1000 when START_STATS_COLLECTION is posted.
	 */
	int uploadIntervalSeconds = VpnConfig.reconnectDelay;
	boolean stopped;

	private Handler.Callback callback = new StatsUploadServiceCallback( this );
	
	private PackageManager packageManager;
	static final VpnEvent[] messageTypes = VpnEvent.values();
	UsageRegistry usageRegistry;

	public StatsUploadService(Context context){
		
		workerThread = new HandlerThread("Stats Uploader Thread");
		workerThread.start();
		
		// Bound to the worker looper, so every message is handled on that thread.
		handler = new Handler( workerThread.getLooper(), this.callback );
		
		packageManager = context.getPackageManager();
		
		uploader  = new UsageUploader(context);
		
		usageRegistry = new UsageRegistry();
	}
	
		
	
	public void addDownload(int uid, int bytes, SponsorshipType usageType, VpnSettings networkInfo)
	{
		// Only the event is built on the caller's thread. Counting is left to the handler.
		handler.obtainMessage(VpnEvent.ADD_DOWNLOAD.ordinal(), new UsageEvent(uid, bytes, usageType,networkInfo)).sendToTarget();
	}
		
	public void stopStatsCollection()
	{
	    
		// Removing the armed START ends the repeating cycle. STOP is queued behind any events
		// already posted.
		handler.removeMessages(VpnEvent.START_STATS_COLLECTION.ordinal());
		handler.sendEmptyMessage(VpnEvent.STOP_STATS_COLLECTION.ordinal());
		
		uploader.stopUploads();
	}

	public void startStatsCollection()
	{
		// As in SmbStatsUploadManager, the stop message queued here is removed again if not yet
		// handled; uploads are still stopped and restarted.
		stopStatsCollection();
		
		handler.removeMessages(VpnEvent.STOP_STATS_COLLECTION.ordinal());
		
		// With an interval of 120 the first START fires 120000 ms from now.
		handler.sendMessageDelayed(handler.obtainMessage(VpnEvent.START_STATS_COLLECTION.ordinal()), (uploadIntervalSeconds * 1000));
		
		uploader.startPeriodicUpload();

	}
	
	public void setUploadInterval(int interval)
	{
		uploadIntervalSeconds = interval;
		
		// Restarting applies the new interval at once.
		startStatsCollection();
	}

    public void updateUploaderInterval(int interval)
    {
        uploader.setUploadInterval(interval);
    }
	
	class UsageEvent
	{
	    final SponsorshipType sponsorship;
		final int uid;
		final double bytes;
		final VpnSettings network;

		UsageEvent(int uid, double bytes, SponsorshipType usageType, VpnSettings networkInfo)
		{
			this.bytes = bytes;
			this.uid = uid;
			sponsorship = usageType;
			network = networkInfo;
		}
	}

	/**
	 * Keeps one AppUsageBuckets per uid, found by linear search. recycle resets an entry and adds
	 * it back if it is missing.
	 */
	class UsageRegistry{
		private List<AppUsageBuckets> usageList = new ArrayList<StatsUploadService.AppUsageBuckets>();
		
		AppUsageBuckets findOrCreate(int uid){
			AppUsageBuckets usage = null;
			for(AppUsageBuckets appUsage: usageList){
				if(appUsage.uid == uid){
					usage = appUsage;
					return usage;
				}
			}
			//create a new instance
			usage = new AppUsageBuckets(uid);
			usageList.add(usage);
			return usage;
		}
		
		void recycle(AppUsageBuckets usage){
			usage.reset();
			if(!usageList.contains(usage)){
				usageList.add(usage);
			}
		}
	}
	
	class AppUsageBuckets
	{
		final int uid;
		final String packageName;
	
		UsageCategory sponsored = new UsageCategory("SPONSORED");
		UsageCategory nonSponsored = new UsageCategory("NONSPONSORED");
		UsageCategory reimbursement = new UsageCategory("REIMBURSEMENT");
		UsageCategory nonReimbursement = new UsageCategory("NONREIMBURSEMENT");

		public AppUsageBuckets(int uid)
		{
			// A uid of -1 is stored as 0.
			this.uid = (uid == -1) ? 0 : uid;
			
			// The package name is the key sent in feeds. Any uid left unresolved, and every uid
			// when VpnConfig.isKeepAlive() is false, reports as "generic.app".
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
		 * Zeroes all eight counters. The labels are final and stay.
		 */
		void reset()
		{
			sponsored.download = 0;
			sponsored.upload = 0;
			
			nonSponsored.download = 0;
			nonSponsored.upload = 0;
			
			reimbursement.download = 0;
			reimbursement.upload = 0;
			
			nonReimbursement.download = 0;
			nonReimbursement.upload = 0;
		}
		
		class UsageCategory
		{
			final String label;
			int download;
			int upload;
			
			UsageCategory(String label)
			{	
				this.label = label;
			}
		}
	}

	final void flushUsage()
	{
		final String timestamp = VpnUtils.currentTimestamp();
		
		Logger.debug("StatsUploadService", "App Objects collected : " + pendingApps.size());
		
		for(AppUsageBuckets app: pendingApps)
		{
			// Only the sponsored and non-sponsored pairs are sent, download before upload in each.
			// The reimbursement buckets are reset without being sent.
			uploader.enqueue(new UsageUploader.UsageFeed(app.packageName, app.sponsored.download, app.sponsored.upload, app.nonSponsored.download, app.nonSponsored.upload, timestamp));
			
			// The feed received ints and a String, so the reset does not change it.
			usageRegistry.recycle(app);
		}
		
		pendingApps.clear();
	}
	
	

	
	@Override
	public void initialize() {
		
	}

}
