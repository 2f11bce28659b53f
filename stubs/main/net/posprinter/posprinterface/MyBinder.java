/*
 * Replacement for the printer maker's SDK (no registry serves it): the binder of the printer
 * connection service, holding one current port (Bluetooth, network or USB).
 */
package net.posprinter.posprinterface;

import android.content.Context;

public interface MyBinder {
    void ConnectBtPort(String address, Context context, TaskCallback callback, StatusCallBack statusCallBack);

    void ConnectNetPort(String ip, int port, TaskCallback callback);

    void ConnectUsbPort(Context context, String key, TaskCallback callback);

    void DisconnectCurrentPort(TaskCallback callback);

    void WriteSendData(TaskCallback callback, ProcessData processData);
}
