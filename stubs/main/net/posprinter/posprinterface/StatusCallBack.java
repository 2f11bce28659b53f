/*
 * Replacement for the printer maker's SDK (no registry serves it): told when a connected
 * Bluetooth printer's link drops.
 */
package net.posprinter.posprinterface;

public interface StatusCallBack {
    void onDsiconnect();
}
