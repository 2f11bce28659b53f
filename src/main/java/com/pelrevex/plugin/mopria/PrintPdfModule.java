/*
 * Exposes JS-callable methods to a uni-app page for printing files or HTML and for checking or
 * requesting storage access. managerPrint validates a local path and hands it to PrinterActivity
 * through an Intent, leaving the page's callback in a static field that the activity reads.
 * printHTML loads a URL or an HTML string into a WebView and opens the system print dialog once
 * the page finishes. The two permission requests park their callback in
 * callback_requestPermission, which onActivityResult or onRequestPermissionsResult answers when
 * the system returns. Answers go back as a Result built from a success flag and a message.
 */
package com.pelrevex.plugin.mopria;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.pelrevex.plugin.mopria.model.Result;
import com.pelrevex.plugin.mopria.utils.FilenameUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.Arrays;

public class PrintPdfModule extends UniModule {

    public static PrintAttributes attributes;
    /**
     * Callback of the latest managerPrint call, shared with PrinterActivity, which reports launch
     * and completion through it; each new call overwrites it.
     */
    public static UniJSCallback callback;

    @JSMethod(uiThread = true)
    public void managerPrint(JSONObject jsonObject, UniJSCallback Callback) {
        // Without a callback there is nothing to report to, so the call does nothing.
        if (Callback == null) return;
        if (jsonObject == null || jsonObject.isEmpty()) {
            Callback.invoke(new Result<>(false, "json参数不能为空！"));
            return;
        }
        String filePath = jsonObject.getString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            Callback.invoke(new Result<>(false, "文件地址不能为空！"));
            return;
        }
        // The extension from FilenameUtils must equal one of these spellings exactly, so
        // /sdcard/a.PNG passes while mixed case such as a.Pdf, or a.gif, is rejected.
        if (!Arrays.asList(new String[]{"jpg", "JPG", "jpeg", "JPEG", "png", "PNG", "pdf", "PDF"}).contains(FilenameUtils.getExtension(filePath))) {
            Callback.invoke(new Result<>(false, "文件格式不正确,请选择[jpg,jpeg,png,pdf]其中的格式!"));
            return;
        }
        File file = new File(filePath);
        // Existence and the is-file check are separate so a folder path gets its own message.
        if (!file.exists()) {
            Callback.invoke(new Result<>(false, "文件不存在！"));
            return;
        }
        if (!file.isFile()) {
            Callback.invoke(new Result<>(false, "文件格式不对，你传入的是文件夹！"));
            return;
        }
        String jobName = jsonObject.getString("jobName");
        // Stored before the activity starts, because PrinterActivity reads it in onCreate.
        callback = Callback;
        // Only the path is passed; PrinterActivity chooses PDF or image printing from how the path
        // ends.
        Intent printService = new Intent(mUniSDKInstance.getContext(), PrinterActivity.class);
        printService.putExtra("filePath", filePath);
        mUniSDKInstance.getContext().startActivity(printService);
    }

    private WebView myWebView;

    @UniJSMethod
    public void printHTML(JSONObject jsonObject, UniJSCallback Callback) {
        if (Callback == null) return;
        if (jsonObject == null || jsonObject.isEmpty()) {
            Callback.invoke(new Result<>(false, "json参数不能为空！"));
            return;
        }
        // Final so the anonymous WebViewClient can read it after this method returns.
        final String jobName = jsonObject.getString("jobName");
        // Held in a field: a WebView that nothing holds may be collected before its page loads.
        myWebView = new WebView(mUniSDKInstance.getContext());
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False lets the WebView follow links and redirects itself rather than handing
                // them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the URL or HTML string has loaded; the adapter comes from the WebView
                // itself, so what gets printed is the rendered page.
                PrintManager printManager = (PrintManager) mUniSDKInstance.getContext().getSystemService(
                        Context.PRINT_SERVICE);
                PrintDocumentAdapter printAdapter = view.createPrintDocumentAdapter();
                String name;
                // A missing or empty jobName falls back to the page title.
                if (TextUtils.isEmpty(jobName)) {
                    name = view.getTitle();
                } else {
                    name = jobName;
                }
                // An empty builder passes no preset attributes.
                printManager.print(name, printAdapter, new PrintAttributes.Builder().build());
                // Success here means the print dialog was requested, not that anything printed.
                Callback.invoke(new Result<>(true, "打开打印页成功！"));
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload can fire for any failed resource of the page, so the callback may
                // be invoked more than once, and also next to onPageFinished.
                Callback.invoke(new Result<>(false, "打开网页发生了错误！", error));
            }
        });

        String htmlUrl = jsonObject.getString("htmlUrl");
        // A non-empty htmlUrl wins; htmlDocument is read only when htmlUrl is missing or empty.
        if (!TextUtils.isEmpty(htmlUrl)) {
            myWebView.loadUrl(htmlUrl);
            return;
        }

        String htmlDocument = jsonObject.getString("htmlDocument");
        if (!TextUtils.isEmpty(htmlDocument)) {
            // baseUrl resolves relative links inside the HTML and is null when absent from the
            // JSON.
            myWebView.loadDataWithBaseURL(jsonObject.getString("baseUrl"),
                    htmlDocument, "text/HTML", "UTF-8", null);
            return;
        }
        // Neither source given: the WebView exists but nothing loads, so no print callback
        // follows.
        Callback.invoke(new Result<>(false, "参数错误！"));
    }

    @UniJSMethod(uiThread = true)
    public void isPrinterEnable(UniJSCallback Callback) {
        if (Callback == null) return;
        ContentResolver resolver = mUniSDKInstance.getContext().getContentResolver();
        // Any non-empty value is treated as disabled, without checking which print service it
        // names.
        String disableStr = Settings.Secure.getString(resolver, "disabled_print_services");
        if (!TextUtils.isEmpty(disableStr)) {
            Callback.invoke(new Result<>(false, "打印服务已被禁用！"));
            return;
        }

        // The four-argument overload sends the Result object with null data.
        invoke2Web(Callback, true, "打印服务可用", null);
    }


    /**
     * Echoed back to onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1255;

    @UniJSMethod(uiThread = true)
    public void isExternalStorageManager(UniJSCallback Callback) {
        if (Callback == null) return;
        // Before Android R there is no all-files permission, so older devices always report
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // This three-argument overload sends the Result as a JSON string instead of the
            // object.
            invoke2Web(Callback, false, "读取所有文件权限被拒绝");
        } else {
            invoke2Web(Callback, true, "已获得权限");
        }
    }

    protected UniJSCallback callback_requestPermission;

    @UniJSMethod(uiThread = true)
    public void requestStorageManagerPermission(UniJSCallback callback) {
        if (callback == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            // Kept for onActivityResult, which answers once the settings screen returns.
            callback_requestPermission = callback;
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The package URI points the settings screen at this app; the context must be an
            // Activity to start it for a result, and request code 121 is matched in
            // onActivityResult.
            intent.setData(Uri.parse("package:" + mUniSDKInstance.getContext().getPackageName()));
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 121);
        } else {
            callback.invoke(new Result<>(true, "已获得权限"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 121: all-files-access settings screen opened by requestStorageManagerPermission
        if (121 == requestCode) {
            // The result code is ignored; the permission state is read again to decide the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                invoke2Web(callback_requestPermission, true, "已获得权限", null);
            } else {
                invoke2Web(callback_requestPermission, false, "读取所有文件权限被拒绝", null);
            }
        }
    }

    /**
     * Sends the Result serialized to a JSON string, only when a callback is given.
     */
    protected void invoke2Web(JSCallback Callback, boolean isSuccess, String message) {
        if (Callback != null) {
            Callback.invoke(JSON.toJSONString(new Result(isSuccess, message)));
            // Clears the static managerPrint callback after any call, whichever callback was
            // passed.
            callback = null;
        }
    }

    /**
     * Same as above but sends the Result object itself, with an extra data value.
     */
    protected void invoke2Web(JSCallback Callback, boolean isSuccess, String message, Object data) {
        if (Callback != null) {
            Callback.invoke(new Result<>(isSuccess, message, data));
            callback = null;
        }
    }

    /**
     * 请求存储权限
     */
    @UniJSMethod
    public void requestStoragePermission(UniJSCallback Callback) {
        if (Callback == null) return;
        // Only when the permission is not yet granted is the callback parked and the system dialog
        // shown.
        int permissionStatus = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            callback_requestPermission = Callback;
            ActivityCompat.requestPermissions(((Activity) mUniSDKInstance.getContext()), new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else {
            Callback.invoke(new Result<>(true, "已获得权限"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_REQUEST_CODE: {
                // An empty grantResults array leaves the stored callback unanswered and in place.
                if (grantResults != null && grantResults.length > 0) {
                    // Any single denial fails the whole request; for {GRANTED, DENIED} the loop
                    // answers false at the second entry and returns.
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            if (callback_requestPermission != null) {
                                callback_requestPermission.invoke(new Result<>(false, "未获得权限"));
                                callback_requestPermission = null;
                            }
                            return;
                        }
                    }
                    if (callback_requestPermission != null) {
                        callback_requestPermission.invoke(new Result<>(true, "已获得权限"));
                        callback_requestPermission = null;
                    }
                }
            }
        }
    }

    /**
     * Maps "2" to short-edge and "1" to long-edge duplex; anything else, including null, gives no
     * duplex.
     */
    private static int getDuplexMode(String duplex) {
        if ("2".equals(duplex)) {
            return PrintAttributes.DUPLEX_MODE_SHORT_EDGE;
        } else if ("1".equals(duplex)) {
            return PrintAttributes.DUPLEX_MODE_LONG_EDGE;
        } else {
            return PrintAttributes.DUPLEX_MODE_NONE;
        }
    }

}
