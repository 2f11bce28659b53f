/*
 * Copies a file's bytes unchanged into the print framework's destination and reports a failed copy
 * to both the framework and the JavaScript callback. The framework calls onLayout first, which
 * only names the document after the file, then onWrite, which copies the whole file whatever pages
 * were asked for.
 */
package com.pelrevex.plugin.mopria;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.pelrevex.plugin.mopria.model.Result;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands a PDF file to the print framework as it is: the file's bytes are the document.
 */
public class MyPrintPdfAdapter extends PrintDocumentAdapter {
    /**
     * The file is read in both steps: its name labels the document in onLayout, and its contents
     * are copied in onWrite.
     */
    private final String filePath;
    /**
     * This may be null, so it is checked before it is used.
     */
    private final UniJSCallback callback;

    public MyPrintPdfAdapter(String filePath, UniJSCallback callback) {
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // No page count is set, so the framework is not told how many pages the document has.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(filePath).getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build();
        // The layout is reported as changed only when the new attributes differ from the old ones.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The destination stays open: the print framework owns and closes it.
        try (InputStream in = new FileInputStream(filePath)) {
            OutputStream out = new FileOutputStream(destination.getFileDescriptor());
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the file, so the loop keeps going until then.
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (Exception e) {
            // Here callback is the framework's parameter, which hides the field; this.callback is
            // the JavaScript side, and it gets a failed Result with the exception's message as
            // data.
            callback.onWriteFailed(e.getMessage());
            if (this.callback != null)
                this.callback.invoke(new Result<>(false, "打印文件写入失败！", e.getMessage()));
            return;
        }
        // Reached only after a copy that did not throw, and it reports ALL_PAGES because the whole
        // file was written.
        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
    }
}
