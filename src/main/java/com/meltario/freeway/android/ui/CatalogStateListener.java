package com.meltario.freeway.android.ui;

import com.core.lib.service.state.StateHolder;
import com.core.lib.service.state.StateListener;
import com.meltario.freeway.android.UpdateType;

/**
 * Forwards every catalog state change to the launcher, ignoring the extra arguments. It lives from
 * onCreate to onDestroy.
 */
class CatalogStateListener extends StateListener<UpdateType>
{

    final BaseLauncherActivity launcher;

    CatalogStateListener(BaseLauncherActivity baselauncheractivity)
    {
        super();
        launcher = baselauncheractivity;
    }

    @Override
    public void onCatalogStateChanged(StateHolder<UpdateType> stateHolder, Object... aobj)
    {
        launcher.handleCatalogState(stateHolder);
    }
}
