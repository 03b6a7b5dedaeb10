/*
 * Refreshes the top-up screen whenever the catalog reports availability or a UI update, and
 * ignores every other update type.
 */
package com.meltario.freeway.android.ui;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.CatalogManager.UpdateType;

class TopUpStateListener extends EventCallback<UpdateType>
{
  final TopUpActivity activity;

  TopUpStateListener(TopUpActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onEvent(Event<UpdateType> event, Object... params)
  {
    switch (event.getValue())
    {
      case AVAILABLE:
      case UI_UPDATE:
        activity.refresh();
        break;
      default:
        break;
    }
  }
}
