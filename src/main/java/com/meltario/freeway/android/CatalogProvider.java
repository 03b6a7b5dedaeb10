/*
 * Holds the content categories and the campaign list and persists each to its own private file
 * with Java serialization. init restores both files and reports NOT_AVAILABLE if either one is
 * missing. fetchCatalog sends a request whose callback parses the result on a single-thread
 * executor and hands it to onCatalogFetched. That method saves the data, stamps the update time
 * and posts status and cache work to the handler. init must run before fetchCatalog, because
 * fetchCatalog uses the event tracker that init looks up.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.corelib.base.service.Callbacks;
import com.core.lib.service.ServiceLocator;
import com.core.lib.util.IoUtils;
import com.core.lib.util.Logger;
import com.meltario.freeway.android.CatalogManager.UpdateType;
import com.meltario.freeway.android.catalog.CatalogWebDataModel;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.Campaign;
import com.meltario.freeway.android.catalog.CatalogWebDataModel.ContentCategory;
import com.meltario.freeway.android.catalog.WebApiCalls;
import com.meltario.freeway.android.catalog.WebApiCalls.RequestOptions;
import com.meltario.freeway.android.events.EventEnums.DispatchMode;
import com.meltario.freeway.android.events.EventTracker;
import com.meltario.vpn.logging.ResponseFileLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CatalogProvider {
	/** A factory used to create the Catalog from a raw response object */
	public static interface CatalogFactory extends ServiceLocator.ServiceModule  {
		public CatalogWebDataModel createCatalog(final JSONObject jsonData, final Context context);
		public void recordEvent(final int eventType, final int placement, final long duration, final String fixProvider);
	}
	
	/**
	 * Null until init or getCatalog fills it; it is replaced as a whole, never edited in place.
	 */
	private ContentCategory[] catalog;
	/**
	 * Package-private so CampaignsSizeToast can read its size; onCatalogFetched replaces it on the
	 * executor thread.
	 */
	List<Campaign> campaigns;

	Context context;
	private final CatalogManager statusHub;
	private StatsReporter statsReporter;
	private final Callbacks.Callback<UpdateType> callback;
	private final Handler mainHandler;
	private AppSettings prefs;
	private LocationFixProvider settings;
	private EventTracker eventDispatcher;
	LocationTracker refresher;
	
	private  int responseLineCount = 0;
	private boolean responseFileEnabled;

	/**
	 * One thread, so catalog parses run one at a time in the order responses arrive.
	 */
	Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Set on both outcomes of onCatalogFetched, so it means a fetch finished, not that it
	 * succeeded.
	 */
	private boolean catalogLoaded = false;

	public CatalogProvider(final Context context, final Callbacks.Callback<UpdateType> callback, final CatalogManager statusHub) {
		// Handler() binds to the constructing thread's Looper; every runnable this class posts
		// runs on that thread.
		this.mainHandler = new Handler();
		this.context = context;
		this.prefs = ServiceLocator.get(AppSettings.class);
		this.statsReporter = ServiceLocator.get(StatsReporter.class);
		this.settings = ServiceLocator.get(LocationFixProvider.class);
		this.callback = callback;
		this.statusHub = statusHub;
	}

	public void init() {
		this.eventDispatcher = ServiceLocator.get(EventTracker.class);
		this.refresher = ServiceLocator.get(LocationTracker.class);
		final ContentCategory[] cats = loadCatalog();
		this.campaigns = loadCampaigns();
		// Partial restore: whichever part loaded is kept and the other becomes empty. For example,
		// with catalog.dat read but campaign.dat missing, the categories are kept, campaigns
		// become an empty list, the update time is cleared, and NOT_AVAILABLE is sent with
		// FILE_LOAD_FAILED.
		if ((cats == null) || (campaigns == null)) {
			catalog = (cats == null) ? CatalogWebDataModel.EMPTY_CATEGORIES : cats;
			if (campaigns == null)
				campaigns = Collections.synchronizedList(new ArrayList());			
			prefs.put(AppSettings.ConfigKey.LAST_CATALOG_UPDATE_TIME, null, true);
			prefs.put(AppSettings.ConfigKey.ENABLE_LOCATION_CATALOG, false, true);
			notifyStatus(UpdateType.NOT_AVAILABLE, CatalogManager.FetchState.FILE_LOAD_FAILED);
		} else {
			catalog = cats;
			// Both files loaded, so campaigns are refreshed from the cached data and no status is
			// sent.
			statusHub.refreshCampaigns(mainHandler);
		}
		responseFileEnabled = prefs.getBoolean(AppSettings.ConfigKey.IS_NEEDED_TO_WRITE_CATALOG_RESPONSE,true);
		ResponseFileLogger.setEnabled(responseFileEnabled);
		ResponseFileLogger.setFileName("catalogresponsefile.txt");
	}
	/**
	 * Deletes both cache files and resets memory to empty; a later init would then report
	 * FILE_LOAD_FAILED.
	 */
	protected void clearCache() {
		 File catalogFile = context.getFileStreamPath("catalog.dat");
		 if (catalogFile.exists())
		 catalogFile.delete();
		 	File campaignFile = context.getFileStreamPath("campaign.dat");
		 if (campaignFile.exists())
		 campaignFile.delete();
		 catalog = CatalogWebDataModel.EMPTY_CATEGORIES;
		 campaigns = Collections.synchronizedList(new ArrayList());
		 notifyStatus(UpdateType.NOT_AVAILABLE, CatalogManager.FetchState.NOT_INITIATED);
	}
	
	/**
	 * A non-null error is set on the type before the callback; with null, whatever state the type
	 * already carries is sent.
	 */
	public void notifyStatus(UpdateType type, CatalogManager.FetchState error) {
		if(null != error)
			type.setState(error);
		callback.onResult(type);
	}

	/**
	 * Overwrites catalog.dat in private storage; any exception is logged and yields false, and
	 * both streams are closed on every path.
	 */
	private  boolean saveCatalog(final ContentCategory[] categories) {

		boolean result = false;
		ObjectOutputStream oos = null;
		OutputStream os = null;

		try {

			os = context.openFileOutput("catalog.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeObject(categories);
			result = true;

		} catch (final Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(oos);
			IoUtils.closeQuietly(os);
		}

		return result;
	}

	/**
	 * Same as saveCatalog, but writes the campaign list to campaign.dat.
	 */
	private  boolean saveCampaigns(final List<Campaign> campaigns) {

		boolean result = false;
		ObjectOutputStream oos = null;
		OutputStream os = null;

		try {

			os = context.openFileOutput("campaign.dat", Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(os);
			oos.writeObject(campaigns);
			result = true;

		} catch (final Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(oos);
			IoUtils.closeQuietly(os);
		}

		return result;
	}

	/**
	 * Called from the executor runnables and directly from the network callback's fail and error
	 * paths. On success with complete data, both parts are replaced and saved. Null or partial
	 * data leaves the current catalog as it is but still refreshes campaigns. On failure the
	 * location catalog flag is turned off and NETWORK_FETCH_FAILED is posted.
	 */
	final void onCatalogFetched(final CatalogWebDataModel campaignData, final boolean fetchFailed) {
		catalogLoaded = true;
		if(!fetchFailed){
			if ((campaignData != null) && (campaignData.getCategories() != null) && (campaignData.getCampaigns() != null)) {
				this.catalog = campaignData.getCategories();
				this.campaigns = campaignData.getCampaigns();

				// Because of &&, a failed catalog write skips the campaign write; the update time
				// is stored only if both writes succeed, otherwise it is cleared.
				if (saveCatalog(this.catalog) && saveCampaigns(this.campaigns))
					prefs.put(AppSettings.ConfigKey.LAST_CATALOG_UPDATE_TIME, com.meltario.freeway.android.Utils.getUtcTimestamp(), true);
				else
					prefs.put(AppSettings.ConfigKey.LAST_CATALOG_UPDATE_TIME, null, true);

			}
			if(responseFileEnabled) {
				mainHandler.post(new CampaignsSizeToast(this));					
			}
			statusHub.refreshCampaigns(mainHandler);
		} else {
			prefs.put(AppSettings.ConfigKey.ENABLE_LOCATION_CATALOG, false, true);
			mainHandler.post(new NetworkFailureRunnable(this));
		}

		// Posted on every outcome, so the image-cache check follows each fetch.
		mainHandler.post(new CatalogUpdateRunnable(this));
	}

	public boolean isCatalogLoaded(){
		return catalogLoaded;
	}
	
	/**
	 * The start time goes to the callback so that the finished request logs its duration. Event
	 * uploads are scheduled even if the request call is interrupted.
	 */
	public void fetchCatalog(){
		Logger.log("CatalogProvider", "getContentCatalog api call");
		long startTime = System.currentTimeMillis();
		com.meltario.freeway.android.Utils.logApiDuration(0, startTime, "getContentCatalog");
		try {
		WebApiCalls.fetchAppConfig(new CatalogCallback(this, mainHandler, SponsoredDataApplication.currentActivity == null ? null : SponsoredDataApplication.currentActivity.errorHandler, SponsoredDataApplication.currentActivity, true, startTime), SponsoredDataApplication.getInstance(), false, new RequestOptions(prefs, true,false),true);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		eventDispatcher.scheduleUpload(DispatchMode.ImmediateEvents);
		eventDispatcher.scheduleUpload(DispatchMode.TimerBasedEvents);
		// Wifi-based events are queued only while Wi-Fi is connected.
		if (Utils.isWifiConnected()) {
			eventDispatcher.scheduleUpload(DispatchMode.WifiBasedEvents);
		} 
	}

	/**
	 * Skipped when the data or the stats reporter is null; true and false select the two
	 * pending-id sets copied from the model.
	 */
	void updateStore(final CatalogWebDataModel data) {
		if ((data != null) && (this.statsReporter != null)) {
			this.statsReporter.setPendingIds(true, data.getPendingIds(true));
			this.statsReporter.setPendingIds(false, data.getPendingIds(false));
		}
	}

	@SuppressWarnings("resource")
	private  ContentCategory[] loadCatalog() {

		ContentCategory[] categories = null;
		ObjectInputStream ois = null;
		FileInputStream is = null;
		final File file = context.getFileStreamPath("catalog.dat");

		try {

			if (file.exists()) {
				is = context.openFileInput("catalog.dat");
				ois = new ObjectInputStream(is);
				categories = (ContentCategory[])ois.readObject();
			}

		} catch (final Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(ois);
			IoUtils.closeQuietly(is);
		}

		return categories;
	}

	@SuppressWarnings("resource")
	private  List<Campaign> loadCampaigns() {

		List<Campaign> campaigns = null;
		ObjectInputStream ois = null;
		FileInputStream is = null;
		final File file = context.getFileStreamPath("campaign.dat");

		try {
			if (file.exists()) {
				is = context.openFileInput("campaign.dat");
				ois = new ObjectInputStream(is);
				campaigns = (List<Campaign>)ois.readObject();
			}

		} catch (final Exception e) {
			Logger.logException(e);
		} finally {
			IoUtils.closeQuietly(ois);
			IoUtils.closeQuietly(is);
		}

		return campaigns;
	}

	/**
	 * Creates an empty synchronized list on first use so callers never get null.
	 */
	public List<Campaign> getCampaigns() {
		if (campaigns == null)
			campaigns = Collections.synchronizedList(new ArrayList());
		return campaigns;
	}

	/**
	 * Falls back to the shared empty array so callers never get null.
	 */
	public ContentCategory[] getCatalog() {
		if (catalog == null)
			catalog = CatalogWebDataModel.EMPTY_CATEGORIES;
		return catalog;
	}

	public long getServerTime() {
		return this.prefs.getLong(AppSettings.ConfigKey.CURRENT_SERVER_TIME, true);
	}

	public StatsReporter getStatsReporter() {
		return statsReporter;
	}

	public Handler getHandler() {
		return mainHandler;
	}

	/**
	 * Appends one entry per call to the app's private file. The counter is per instance: after
	 * 21 writes the 22nd call deletes the file and starts again at 1, so this run keeps at most 21
	 * entries. A file left by an earlier run keeps growing until the first reset.
	 */
	public void logResponse(String msg) {

		if(responseFileEnabled) {
			try {
				File myFile = new File(context.getFilesDir(), "catalogresponsefile.txt");
				// A missing file is created without resetting the counter; only an existing file
				// is reset.
				if (!myFile.isFile()) {
					myFile.createNewFile();
				} else {
					if(responseLineCount > 20){
						responseLineCount = 0;
						myFile.delete();
						myFile.createNewFile();
					}
				}
				// Opened in append mode, so each call adds a separator line and the message after
				// earlier entries.
				FileOutputStream fOut = new FileOutputStream(myFile, true);
				PrintWriter pWriter = new PrintWriter(fOut);
				pWriter.println("********************************************************************");
				pWriter.println(msg);
				pWriter.flush();
				pWriter.close();
				fOut.close();
				responseLineCount++;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.i("CatalogProvider", "******* File not found. Did you"
						+ " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
