package com.obvetia.android.keycofinder.utility;

import com.obvetia.android.keycofinder.model.BLEDeviceModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Devices seen during one scan, keyed by address.
 */
public class BLEDeviceStore {

    private final Map<String, BLEDeviceModel> mDeviceMap = new LinkedHashMap<String, BLEDeviceModel>();

    public BLEDeviceStore() {
    }

    /**
     * Stores a device with a new address and returns true; for a known address only its RSSI is
     * updated and false is returned.
     */
    public boolean addedDevice(BLEDeviceModel device, int rssi) {
        String address = device.getmDevice().getAddress();
        BLEDeviceModel known = mDeviceMap.get(address);
        if (known != null) {
            known.setmCurrentRssi(rssi);
            return false;
        }
        mDeviceMap.put(address, device);
        return true;
    }

    /**
     * A copy of all devices, strongest signal first.
     */
    public List<BLEDeviceModel> getDeviceList() {
        List<BLEDeviceModel> list = new ArrayList<BLEDeviceModel>(mDeviceMap.values());
        Collections.sort(list, new Comparator<BLEDeviceModel>() {
            @Override
            public int compare(BLEDeviceModel first, BLEDeviceModel second) {
                return second.getmCurrentRssi() - first.getmCurrentRssi();
            }
        });
        return list;
    }

    public void clear() {
        mDeviceMap.clear();
    }
}
