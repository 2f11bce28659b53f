/*
 * Exposes printer functions to the JavaScript side as bridge methods: it converts base64 images
 * into printer command bytes, finds and connects printers over Bluetooth, network or USB, and
 * sends base64 command data. Image methods decode the image with stringToBitmap, convert it to
 * label or receipt raster bytes with the printer library, and return the bytes base64-encoded
 * through the caller's callback. Connect, disconnect and send methods all use the binder held by
 * the PrinterUtil singleton, which init prepares with the module's context. Bluetooth scanning
 * needs openBLE and addFindBluetoothDeviceCallback to have run first, since it reads the adapter
 * and callback fields they set.
 */
package com.example.xysdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;
import net.posprinter.utils.PosPrinterDev;
import net.printer.printdemo.DeviceReceiver;
import net.printer.printdemo.PrinterUtil;

public class xysdk extends UniModule {

    /**
     * Set only by addCallback and used only by disconnect, so addCallback must run before
     * disconnect reports its result.
     */
    private UniJSCallback callback;
    /**
     * Assigned in openBLE and read by the scan methods, which dereference it without a null check.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept-alive callback that receives both the paired-device list and the scan receiver's
     * results.
     */
    private UniJSCallback findDeviceCallback;
    /**
     * Created once on the first scan; later scans reuse it rather than registering it again.
     */
    private DeviceReceiver btReceiver;


    @UniJSMethod(uiThread = false)
    public void addCallback(UniJSCallback _callback){
        callback = _callback;
    }

    /**
     * Runs on the UI thread because the annotation has no uiThread setting, unlike most methods
     * here.
     */
    @UniJSMethod
    public void init(){
        PrinterUtil.getInstance().init(mUniSDKInstance.getContext());
    }


    /**
     * 标签机
     * @param option
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void createTSCImageSendData(JSONObject option, UniJSCallback callback) {
        // Each option key read with getInteger must be present, because unboxing a missing Integer
        // into an int throws NullPointerException.
        int x = option.getInteger("x");
        int y = option.getInteger("y");
        int mode = option.getInteger("mode");
        int bitmapType = option.getInteger("bitmapType");
        Bitmap bitmap = stringToBitmap(option.getString("imageData"));
        BitmapToByteData.BmpType bmpType;
        // A bitmapType of 0 selects dithering; any other value, such as 1 or -1, selects threshold
        // conversion.
        if(bitmapType == 0) {
            bmpType = BitmapToByteData.BmpType.Dithering;
        } else {
            bmpType = BitmapToByteData.BmpType.Threshold;
        }
        byte[] dataForPrintbitmap = DataForSendToPrinterTSC.bitmap(x,y,mode,bitmap, bmpType);
        String dataBase64 =  Base64.encodeToString(dataForPrintbitmap,Base64.NO_WRAP);
        // The base64 string holds the whole TSC bitmap command, so the script side can send it
        // later through sendData.
        callback.invoke(dataBase64);
    }

    /**
     * POS打印机
     * @param option
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void create80ImageSendData(JSONObject option, UniJSCallback callback) {
        // 图片数据处理
        int mode = option.getInteger("mode");
        // Unlike in the 58 method, bitmapType does not affect the conversion here, because
        // printRasterBmpFast takes only the mode and the slice.
        int bitmapType = option.getInteger("bitmapType");
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        Bitmap bitmap = stringToBitmap(option.getString("imageData"));
        byte[] dataForPrintbitmap = new byte[0];
        // 图片切割,防止过长
        bitmapList = BitmapProcess.cutBitmap(150,bitmap);
        for(int i = 0; i < bitmapList.size(); i++) {
            byte[] temp  = DataForSendToPrinterPos80.printRasterBmpFast(mode,bitmapList.get(i));
            // Each pass copies the whole accumulated array into a new one, so the result grows
            // slice by slice.
            dataForPrintbitmap = byteMerger(dataForPrintbitmap,temp);
        }
        String dataBase64 =  Base64.encodeToString(dataForPrintbitmap,Base64.NO_WRAP);
        callback.invoke(dataBase64);
    }

    @UniJSMethod(uiThread = false)
    public void create58ImageSendData(JSONObject option, UniJSCallback callback) {
        // 图片数据处理
        int mode = option.getInteger("mode");
        int bitmapType = option.getInteger("bitmapType");
        List<Bitmap> bitmapList = new ArrayList<Bitmap>();
        Bitmap bitmap = stringToBitmap(option.getString("imageData"));
        byte[] dataForPrintbitmap = new byte[0];
        // 图片切割,防止过长
        bitmapList = BitmapProcess.cutBitmap(50,bitmap);
        for(int i = 0; i < bitmapList.size(); i++) {
            byte[] temp  = DataForSendToPrinterPos80.printRasterBmp(mode,bitmapList.get(i),bitmapType == 0 ? BitmapToByteData.BmpType.Dithering : BitmapToByteData.BmpType.Threshold, BitmapToByteData.AlignType.Center, 384);
            dataForPrintbitmap = byteMerger(dataForPrintbitmap,temp);
        }
        String dataBase64 =  Base64.encodeToString(dataForPrintbitmap,Base64.NO_WRAP);
        byte[] datas = Base64.decode(dataBase64, Base64.NO_WRAP);
        System.out.println("" + datas);
        callback.invoke(dataBase64);
    }

    // 图片转换
    public Bitmap stringToBitmap(String imgString) {
        try {
            // A string with no comma throws ArrayIndexOutOfBoundsException and a null string
            // throws NullPointerException; the catch turns both into a null return.
            byte[] bytes = Base64.decode(imgString.split(",")[1], Base64.NO_WRAP);
            // BitmapFactory returns null when the bytes are not a decodable image, so callers can
            // receive null from either path.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 合并字节流
    public byte[] byteMerger(byte[] byte_1, byte[] byte_2){
        byte[] byte_3 = new byte[byte_1.length+byte_2.length];
        System.arraycopy(byte_1, 0, byte_3, 0, byte_1.length);
        System.arraycopy(byte_2, 0, byte_3, byte_1.length, byte_2.length);
        return byte_3;
    }

    @UniJSMethod(uiThread = false)
    public void openBLE(UniJSCallback callback){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            //请求用户开启
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent, 1);
        }
    }

    /**
     * Lists paired devices at once, then leaves discovered devices to the broadcast receiver.
     */
    @UniJSMethod(uiThread = false)
    public void startScanBluetooth(UniJSCallback callback) {
        // Starts discovery only when none is running, so repeated scan calls do not restart it.
        if (!bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.startDiscovery();
        }
        List<JSONObject> jsonArray = new ArrayList<JSONObject>();
        final Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // 遍历所有已配对设备
            for (BluetoothDevice device : pairedDevices) {
                JSONObject json = new JSONObject();
                try {
                    json.put("id", device.getAddress());
                    json.put("name", device.getName());
                    // Paired devices are marked with isBund set to true, so the script side can
                    // tell them apart from devices discovered later.
                    json.put("isBund", true);
                    jsonArray.add(json);
                    Log.d("废物1", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // 将jsonArray传回js
        findDeviceCallback.invokeAndKeepAlive(jsonArray);
        // 注册扫描广播接收者
        if(btReceiver == null) {
            btReceiver = new DeviceReceiver(jsonArray, findDeviceCallback);
            IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            IntentFilter stopFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // One receiver instance is registered for both device-found and discovery-finished
            // broadcasts.
            mWXSDKInstance.getContext().registerReceiver(btReceiver, foundFilter);
            mWXSDKInstance.getContext().registerReceiver(btReceiver, stopFilter);
        }
        else {
            // A later scan hands its fresh paired list to the existing receiver instead of
            // building a new one.
            btReceiver.setJsonArray(jsonArray);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopScanBluetooth() {
        bluetoothAdapter.cancelDiscovery();
    }

    @UniJSMethod(uiThread = false)
    public void connectBluetooth(JSONObject option, UniJSCallback callback) {
        if(PrinterUtil.getInstance().getMyBinder() == null){
            Log.i("mytest","getMyBinder() = null");
            return;
        }
        String id = option.getString("id");
        PrinterUtil.getInstance().getMyBinder().ConnectBtPort(id, mWXSDKInstance.getContext(), new TaskCallback() {
            @Override
            public void OnSucceed() {
                // TaskCallback reports the connect result as a boolean on this callback, which is
                // kept alive for the disconnect below.
                callback.invokeAndKeepAlive(true);
            }
            @Override
            public void OnFailed() {
                // Failure uses a plain invoke, unlike the kept-alive success call.
                callback.invoke(false);
            }
        }, new StatusCallBack() {
            @Override
            public void onDsiconnect() {
                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    // A dropped link is reported on the connect callback as an object with
                    // actionCode CONN_STATE_DISCONN and info.type 1.
                    jsonObject.put("actionCode", "CONN_STATE_DISCONN");
                    data.put("type", 1);
                    jsonObject.put("info", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invoke(jsonObject);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void addFindBluetoothDeviceCallback(UniJSCallback _callback) {
        findDeviceCallback = _callback;
        // Sends a fixed string at once and keeps the callback alive for later scan results.
        findDeviceCallback.invokeAndKeepAlive("1234567890");
    }

    @UniJSMethod(uiThread = true)
    public void connectWifi(JSONObject option, UniJSCallback unijsCallback) throws JSONException {
        String ip = option.getString("ip");
        if(PrinterUtil.getInstance().getMyBinder() == null){
            return;
        }
        // Connects to the given IP on port 9100 and reports true or false; a missing binder ends
        // the call silently.
        PrinterUtil.getInstance().getMyBinder().ConnectNetPort(ip, 9100, new TaskCallback() {
            @Override
            public void OnSucceed() {
                unijsCallback.invoke(true);
            }
            @Override
            public void OnFailed() {
                unijsCallback.invoke(false);
            }
        });
    }

    @UniJSMethod(uiThread = true)
    public void getUSBList(UniJSCallback callback) {
        List<String> modelNames = PosPrinterDev.GetUsbPathNames(mWXSDKInstance.getContext());
        // A null result becomes an empty list, so the script always receives an array.
        if (modelNames == null) {
            modelNames = new ArrayList<String>();
        }
        callback.invoke(modelNames);
    }

    @UniJSMethod(uiThread = true)
    public void connectUSB(JSONObject option, UniJSCallback callback) {
        String key = option.getString("key");
        if(PrinterUtil.getInstance().getMyBinder() == null){
            return;
        }
        // The key must be one of the names returned by getUSBList.
        PrinterUtil.getInstance().getMyBinder().ConnectUsbPort(mWXSDKInstance.getContext(), key, new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }
            @Override
            public void OnFailed() {
                callback.invoke(false);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void disconnect(String test) {
        if(PrinterUtil.getInstance().getMyBinder() == null){
            // Nothing is reported when the binder is missing.
            return;
        }
        final JSONObject data = new JSONObject();
        PrinterUtil.getInstance().getMyBinder().DisconnectCurrentPort(new TaskCallback() {
            @Override
            public void OnSucceed() {
                try {
                    data.put("isSuccess", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invokeAndKeepAlive(data);
            }
            @Override
            public void OnFailed() {
                try {
                    data.put("isSuccess", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.invokeAndKeepAlive(data);
            }
        });
    }

    @UniJSMethod(uiThread = false)
    public void sendData(JSONObject option, UniJSCallback callback) {
        String data = option.getString("data");
        final int connectType = option.getInteger("connectType");
        // CRLF pairs are removed before decoding because NO_WRAP input has no line breaks;
        // malformed base64 throws IllegalArgumentException before the callback is reached.
        byte[] finalBytes = Base64.decode(data.replace("\r\n", ""), Base64.NO_WRAP);
        if(PrinterUtil.getInstance().getMyBinder() == null){
            // Unlike the connect methods, a missing binder is reported to the script as false.
            callback.invoke(false);
            return;
        }
        PrinterUtil.getInstance().getMyBinder().WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }
            @Override
            public void OnFailed() {
                callback.invoke(false);
            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(finalBytes);
                return list;
            }
        });
    }

    /**
     * Takes the same path as sendData: it decodes the payload, sends it as one chunk and reports
     * true or false.
     */
    @UniJSMethod(uiThread = false)
    public void sendDataWithCallback(JSONObject option, int size, UniJSCallback callback) {
        String data = option.getString("data");
        final int connectType = option.getInteger("connectType");
        byte[] finalBytes = Base64.decode(data.replace("\r\n", ""), Base64.NO_WRAP);
        if(PrinterUtil.getInstance().getMyBinder() == null){
            callback.invoke(false);
            return;
        }
        PrinterUtil.getInstance().getMyBinder().WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                callback.invoke(true);
            }
            @Override
            public void OnFailed() {
                callback.invoke(false);
            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> list = new ArrayList<byte[]>();
                list.add(finalBytes);
                return list;
            }
        });
    }
}
