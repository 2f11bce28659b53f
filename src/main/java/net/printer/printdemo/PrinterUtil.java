package net.printer.printdemo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.posprinter.posprinterface.MyBinder;
import net.posprinter.service.PrinterConnectionService;

/**
 * Binds the printer connection service and keeps its binder, through which every connection,
 * write and disconnect goes.
 */
public class PrinterUtil {
    private static PrinterUtil instance;
    private MyBinder myBinder;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (MyBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            myBinder = null;
        }
    };

    public static synchronized PrinterUtil getInstance() {
        if (instance == null) {
            instance = new PrinterUtil();
        }
        return instance;
    }

    public void init(Context context) {
        Intent intent = new Intent(context, PrinterConnectionService.class);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /** The service's binder, or null until the service is connected. */
    public MyBinder getMyBinder() {
        return myBinder;
    }
}
