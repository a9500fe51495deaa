package com.syvonix.uniplugins_mopsdk.module.delegate;

import com.syvonix.lib.applet.interfaces.IPerformanceRecordDelegate;
import com.syvonix.uniplugins_mopsdk.module.MopInit;

import java.util.HashMap;
import java.util.Map;

/**
 * 性能打点代理: hands an applet's performance point to the page as the global event
 * onPerformanceRecord.
 */
public class MopPerformanceRecordDelegate implements IPerformanceRecordDelegate {
    @Override
    public void onPerformanceRecord(String appId, Map<String, Object> record) {
        Map<String, Object> data = new HashMap<>();
        data.put("appId", appId);
        data.put("record", record);
        MopInit.initModule.mUniSDKInstance.fireGlobalEventCallback("onPerformanceRecord", data);
    }
}
