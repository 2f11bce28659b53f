/*
 * Replacement for the printer maker's SDK (no registry serves it): the outcome of one task of the
 * connection binder.
 */
package net.posprinter.posprinterface;

public interface TaskCallback {
    void OnSucceed();

    void OnFailed();
}
