/*
 * Runs off the main thread. It clears the owner's last refresh time and rebuilds the campaign
 * lists for its key and URL. It then posts a NotifyTask to the campaign store's handler, so the
 * observer is told on that handler's thread.
 */
package com.meltario.freeway.android;

class LoadTask implements Runnable {
  final String key;
  final String url;
  final Utils.ListType listener;
  final CatalogManager owner;

  LoadTask(CatalogManager owner, String key, String url, Utils.ListType listener) {
    this.owner = owner;
    this.key = key;
    this.url = url;
    this.listener = listener;
  }

  @Override
  public void run() {
    this.owner.lastRefreshTime = 0L;
    this.owner.rebuildCampaignLists(this.key, this.url, this.listener);
    this.owner.campaignStore.getHandler().post(new NotifyTask(this));
  }
}
