// Stand-in for the uni-app runtime's module base class (a host program, not rebuilt). The runtime
// sets mUniSDKInstance, the page instance that loaded the module, before the page calls it.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public abstract class UniModule {
    public AbsSDKInstance mUniSDKInstance;
}
