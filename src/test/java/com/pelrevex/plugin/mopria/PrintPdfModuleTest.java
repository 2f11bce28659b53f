/*
 * Drives the mopria-print module through UniAppHost: printing PDF and image files, printing HTML,
 * checking whether print services are enabled, storage permission flows and argument checks.
 * ShadowPrintSpooler records each print job's name and file. Answers are read as JSON objects
 * whether the module hands back a Result or a JSON string.
 */
package com.pelrevex.plugin.mopria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.print.PrintManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ShadowPrintSpooler;
import uni.UNIC8339F4.UniAppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PrintPdfModuleTest {
    private static final String MODULE = "mopria-print";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final UniAppHost host = new UniAppHost();

    @Before
    public void start() throws Exception {
        host.start();
    }

    private void call(String method, Object... args) throws Exception {
        host.call(MODULE, method, args);
    }

    private boolean success(int answer) {
        return host.result(answer).getBooleanValue("isSuccess");
    }

    private String message(int answer) {
        return host.result(answer).getString("message");
    }

    /** Prints the file again, after one answered job, with the system's print service dead. */
    private void printingThatCannotStartClosesItsScreen(File file) throws Exception {
        // This relies on the earlier managerPrint having given answer 0 and launched screen 0;
        // this failed job must answer false and close its own screen, index 1.
        ShadowPrintSpooler.serviceDied = new IllegalStateException("print service died");
        call("managerPrint", JSON.parseObject("{\"filePath\":\"" + file + "\"}"));
        assertFalse(success(1));
        assertTrue(host.launched.get(1).isFinishing());
    }

    @Test
    public void printsPdfFileBytesThroughTheSpooler() throws Exception {
        File pdf = folder.newFile("bill.pdf");
        // The spooled file must equal these bytes exactly, because the PDF adapter copies without
        // changes.
        byte[] bytes = "%PDF-1.4\n1 0 obj<<>>endobj\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
        Files.write(pdf.toPath(), bytes);

        call("managerPrint", JSON.parseObject("{\"filePath\":\"" + pdf + "\",\"jobName\":\"bill\"}"));

        assertTrue(success(0));
        List<ShadowPrintSpooler.Job> jobs = ShadowPrintSpooler.getJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).finished);
        assertArrayEquals(bytes, Files.readAllBytes(jobs.get(0).file.toPath()));
        printingThatCannotStartClosesItsScreen(pdf);
    }

    @Test
    public void pdfAdapterReportsAFileItCannotRead() throws Exception {
        // This skips the module and hands the adapter a path that does not exist, so
        // FileInputStream throws in onWrite and the JavaScript callback must get exactly one
        // failed answer.
        host.activity.getSystemService(PrintManager.class).print("gone",
                new MyPrintPdfAdapter(folder.getRoot() + "/gone.pdf", host.new PrintingCallback()), null);

        assertEquals(1, host.answers.size());
        assertFalse(success(0));
        // Even after a failed write, the spooler records the job as finished.
        assertTrue(ShadowPrintSpooler.getJobs().get(0).finished);
    }

    @Test
    public void printsImageAndReportsWhenTheJobFinishes() throws Exception {
        File png = folder.newFile("photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);

        call("managerPrint", JSON.parseObject("{\"filePath\":\"" + png + "\"}"));

        // Exactly one answer, given when the job finishes, with that completion message.
        assertEquals(1, host.answers.size());
        assertTrue(success(0));
        assertEquals("打印完成", message(0));
        assertTrue(ShadowPrintSpooler.getJobs().get(0).finished);
        printingThatCannotStartClosesItsScreen(png);
    }

    @Test
    public void printsHtmlDocumentOrUrlOnceLoaded() throws Exception {
        call("printHTML", JSON.parseObject("{\"htmlDocument\":\"<h1>Bill</h1>\",\"jobName\":\"bill\"}"));
        // This call gives both htmlUrl and htmlDocument, and the second job's file must hold the
        // URL, so the URL takes precedence.
        call("printHTML", JSON.parseObject("{\"htmlUrl\":\"file:///sdcard/bill.html\",\"htmlDocument\":\"<p>x</p>\"}"));

        assertTrue(success(0));
        assertTrue(success(1));
        List<ShadowPrintSpooler.Job> jobs = ShadowPrintSpooler.getJobs();
        assertEquals("bill", jobs.get(0).name);
        assertEquals("<h1>Bill</h1>", new String(Files.readAllBytes(jobs.get(0).file.toPath()), StandardCharsets.UTF_8));
        assertEquals("file:///sdcard/bill.html", new String(Files.readAllBytes(jobs.get(1).file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void printerIsDisabledWhileAnyPrintServiceIsDisabled() throws Exception {
        call("isPrinterEnable");
        // Any non-empty value in disabled_print_services must turn the answer to false.
        Settings.Secure.putString(host.activity.getContentResolver(), "disabled_print_services", "com.example/.PrintService");
        call("isPrinterEnable");

        assertTrue(success(0));
        assertFalse(success(1));
        // Both answers are objects, not a string on one path, so JS reads the same fields.
        assertTrue(host.answers.get(0) instanceof JSONObject && host.answers.get(1) instanceof JSONObject);
    }

    private void setAllFilesAccess(int mode) {
        // Sets the app op for all-files access for this app's uid and package.
        shadowOf(host.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), host.activity.getPackageName(), mode);
    }

    @Test
    public void reportsAllFilesAccess() throws Exception {
        // The first call runs before any mode is set and must report access.
        call("isExternalStorageManager");
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        call("isExternalStorageManager");

        assertTrue(success(0));
        assertFalse(success(1));
    }

    @Test
    public void asksForAllFilesAccessAndReportsItOnReturn() throws Exception {
        setAllFilesAccess(AppOpsManager.MODE_IGNORED);
        call("requestStorageManagerPermission");

        // Nothing is answered when the settings screen opens; the answer waits for the result
        // forwarded below.
        assertEquals(0, host.answers.size());
        Intent settings = host.opened.get(0);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:uni.UNIC8339F4", settings.getDataString());

        setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
        // 121 is the request code given to the forwarded result here, and by then access has been
        // granted, so the answer is true.
        call("onActivityResult", 121, Activity.RESULT_OK);
        assertTrue(success(0));
        assertTrue(host.answers.get(0) instanceof JSONObject);
    }

    @Test
    public void asksForStoragePermissionAndReportsTheUsersAnswer() throws Exception {
        call("requestStoragePermission");
        assertEquals(0, host.answers.size());
        // The permission request uses code 1255, and no answer comes until the result for that
        // code is forwarded.
        assertEquals(1255, shadowOf(host.activity).getLastRequestedPermission().requestCode);

        call("onRequestPermissionsResult", 1255, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        call("requestStoragePermission");
        call("onRequestPermissionsResult", 1255, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});

        assertTrue(success(0));
        assertFalse(success(1));
        // One answer per forwarded result: granted gives true, denied gives false.
        assertEquals(2, host.answers.size());
    }

    @Test
    public void rejectsBadArgumentsBeforePrinting() throws Exception {
        File folderPdf = folder.newFolder("scans.pdf");
        // Seven managerPrint cases: a missing path, an empty path, .gif, ".Pdf" (rejected, so the
        // extension check is case-sensitive), a dot only in a directory name (so the file name has
        // no extension), a pdf path that does not exist, and a folder named like a pdf.
        String[] bad = {"{}", "{\"filePath\":\"\"}", "{\"filePath\":\"/tmp/a.gif\"}", "{\"filePath\":\"/tmp/a.Pdf\"}",
                "{\"filePath\":\"/tmp/x.v1/readme\"}", "{\"filePath\":\"/no/such/bill.pdf\"}",
                "{\"filePath\":\"" + folderPdf + "\"}"};
        for (String json : bad) {
            call("managerPrint", JSON.parseObject(json));
        }
        call("printHTML", JSON.parseObject("{}"));
        call("printHTML", JSON.parseObject("{\"jobName\":\"bill\"}"));

        // A wrong or missing extension gets the format message, while a pdf path that does not
        // exist gets the not-found message.
        String format = "文件格式不正确,请选择[jpg,jpeg,png,pdf]其中的格式!";
        // The last two messages belong to printHTML: an empty object counts as no parameters, and
        // a jobName with neither document nor URL is a parameter error.
        String[] expected = {"json参数不能为空！", "文件地址不能为空！", format, format, format, "文件不存在！",
                "文件格式不对，你传入的是文件夹！", "json参数不能为空！", "参数错误！"};
        assertEquals(expected.length, host.answers.size());
        for (int i = 0; i < expected.length; i++) {
            assertFalse(success(i));
            assertEquals(expected[i], message(i));
        }
        // Every rejection happens before printing, so the spooler has no jobs.
        assertTrue(ShadowPrintSpooler.getJobs().isEmpty());
    }
}
