/*
 * Stand-in for the WebView renderer, which Robolectric lacks (the host's part, not a rebuild):
 * every load completes, so the page-finished callbacks run, and the print adapter writes the
 * loaded page (the HTML document given, or the URL) as the document.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
    private String page;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        page = url;
        // Page-load callbacks fire synchronously here, before the load is recorded; a real WebView
        // loads asynchronously and reports the finish later.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        page = data;
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter() {
        // The adapter writes the UTF-8 text of the last URL or HTML given, not the rendered PDF
        // that a real WebView print adapter produces.
        byte[] document = page.getBytes(StandardCharsets.UTF_8);
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                callback.onLayoutFinished(new PrintDocumentInfo.Builder("page").build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                try {
                    new FileOutputStream(destination.getFileDescriptor()).write(document);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
