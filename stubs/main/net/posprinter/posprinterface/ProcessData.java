/*
 * Replacement for the printer maker's SDK (no registry serves it): gives the chunks of bytes
 * that one write sends, in order.
 */
package net.posprinter.posprinterface;

import java.util.List;

public interface ProcessData {
    List<byte[]> processDataBeforeSend();
}
