/*
 * Turns a file path from PrintPdfModule into a system print job and reports through the module's
 * static callback. Paths ending in .pdf or .PDF go to PrintManager with a MyPrintPdfAdapter; any
 * other path is decoded as a bitmap and printed through PrintHelper. onResume finishes the
 * activity on its second call, so this screen closes once the print UI is dismissed and it comes
 * back to the front.
 */
package com.pelrevex.plugin.mopria;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.print.PrintManager;
import android.text.TextUtils;

import androidx.print.PrintHelper;

import com.pelrevex.plugin.mopria.model.Result;

public class PrinterActivity extends Activity {
    /**
     * Context as first attached, captured before super so the print service lookup can prefer it
     * over the activity itself.
     */
    protected Context primaryBaseContext;

    @Override
    protected void attachBaseContext(Context newBase) {
        primaryBaseContext = newBase;
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            String filePath = getIntent().getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                // Only the exact endings .pdf and .PDF take this branch; a .Pdf file, like any
                // image, goes to PrintHelper.
                if (filePath.endsWith(".pdf") || filePath.endsWith(".PDF")) {
                    PrintManager printManager;
                    if (primaryBaseContext != null) {
                        printManager = (PrintManager) primaryBaseContext.getSystemService(Context.PRINT_SERVICE);
                    } else {
                        printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                    }
                    // A missing print service is reported and the screen closed before the adapter
                    // is built.
                    if (printManager == null && PrintPdfModule.callback != null) {
                        PrintPdfModule.callback.invoke(new Result<>(false, "服务不可用，请检查是否安装mopria-print-service！"));
                        finish();
                        return;
                    }
                    // The adapter gets the path and the same callback so it can report on its own.
                    MyPrintPdfAdapter printPdfAdapter = new MyPrintPdfAdapter(filePath, PrintPdfModule.callback);
                    try {
                        // Null attributes pass no preset print options.
                        printManager.print("test", printPdfAdapter, null);
                        // Success means the job was handed to PrintManager, not that it printed.
                        if (PrintPdfModule.callback != null)
                            PrintPdfModule.callback.invoke(new Result<>(true, "启动打印服务成功！"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (PrintPdfModule.callback != null)
                            PrintPdfModule.callback.invoke(new Result<>(false, "启动打印服务异常！", e.getMessage()));
                        // No dialog opened, so no later onResume will close this screen.
                        finish();
                    }
                } else {
                    // Get a PrintHelper instance
                    PrintHelper printHelper = new PrintHelper(this);
                    // Scale the image so it fits on the page
                    printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    // SCALE_MODE_FIT, set above, keeps the whole image on the page; a decode or
                    // print failure lands in the catch below.
                    try {
                        // Print the image!
                        printHelper.printBitmap("test.jpg", BitmapFactory.decodeFile(filePath), new PrintHelper.OnPrintFinishCallback() {
                            @Override
                            public void onFinish() {
                                // Reports success once PrintHelper's print flow ends.
                                if (PrintPdfModule.callback != null)
                                    PrintPdfModule.callback.invoke(new Result<>(true, "打印完成"));
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (PrintPdfModule.callback != null)
                            PrintPdfModule.callback.invoke(new Result<>(false, "启动打印服务异常！", e.getMessage()));
                        // No dialog opened, so no later onResume will close this screen.
                        finish();
                    }
                }
            }
        }
    }

    /**
     * True until the first onResume, which follows onCreate starting the print UI.
     */
    protected boolean first = true;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume is the launch itself; any later one means the print UI has gone and
        // this screen is back, so it finishes.
        if (first) {
            first = false;
        } else {
            finish();
        }
    }
}
