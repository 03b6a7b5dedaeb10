/*
 * Forwards each catalog state event from the event bus to the owning launcher's
 * handleCatalogState.
 */
package com.meltario.freeway.android.ui;

import com.common.base.event.bus.Event;
import com.common.base.event.bus.EventCallback;
import com.meltario.freeway.android.CatalogManager.UpdateType;

class CatalogStateListener extends EventCallback<UpdateType>
{

    final BaseLauncherActivity launcher;

    CatalogStateListener(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onEvent(Event<UpdateType> stateHolder, Object... aobj)
    {
        // The extra event arguments are ignored; only the state holder is passed on.
        launcher.handleCatalogState(stateHolder);
    }
}
