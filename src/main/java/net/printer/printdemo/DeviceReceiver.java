package net.printer.printdemo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;

/**
 * Adds the devices that Bluetooth discovery finds to the scan's list and hands the list to the
 * scan's callback, once more when discovery finishes.
 */
public class DeviceReceiver extends BroadcastReceiver {
    private List<JSONObject> jsonArray;
    private final UniJSCallback callback;

    public DeviceReceiver(List<JSONObject> jsonArray, UniJSCallback callback) {
        this.jsonArray = jsonArray;
        this.callback = callback;
    }

    /** A new scan's list, which later devices join. */
    public void setJsonArray(List<JSONObject> jsonArray) {
        this.jsonArray = jsonArray;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            for (JSONObject listed : jsonArray) {
                if (device.getAddress().equals(listed.getString("id"))) return;
            }
            JSONObject json = new JSONObject();
            json.put("id", device.getAddress());
            json.put("name", device.getName());
            json.put("isBund", false);
            jsonArray.add(json);
            callback.invokeAndKeepAlive(jsonArray);
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            callback.invokeAndKeepAlive(jsonArray);
        }
    }
}
