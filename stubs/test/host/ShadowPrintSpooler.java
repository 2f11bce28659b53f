/*
 * Stand-in for the Android print spooler, which Robolectric lacks (the host's part, not a rebuild):
 * print() runs the adapter as the system does (onStart, onLayout with real attributes, onWrite of
 * all pages into a file, onFinish once the write has answered) and keeps each job's name and file.
 */
package host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(PrintManager.class)
public class ShadowPrintSpooler {

    /** A job the spooler received: its name, and the file its document was written to. */
    public static class Job {
        public final String name;
        public final File file;
        public volatile boolean finished;

        Job(String name, File file) {
            this.name = name;
            this.file = file;
        }
    }

    private static final List<Job> jobs = new CopyOnWriteArrayList<>();
    /** When set, the system's print service has died: print throws this, as the framework does. */
    public static RuntimeException serviceDied;

    public static List<Job> getJobs() {
        return jobs;
    }

    @Resetter
    public static void reset() {
        jobs.clear();
        serviceDied = null;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) throws IOException {
        if (serviceDied != null) throw serviceDied;
        PrintAttributes given = attributes != null ? attributes : new PrintAttributes.Builder().build();
        PrintAttributes.Builder real = new PrintAttributes.Builder()
                .setMediaSize(given.getMediaSize() != null ? given.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
                .setResolution(given.getResolution() != null ? given.getResolution()
                        : new PrintAttributes.Resolution("spooler", "300 dpi", 300, 300))
                .setMinMargins(given.getMinMargins() != null ? given.getMinMargins() : PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(given.getColorMode() != 0 ? given.getColorMode() : PrintAttributes.COLOR_MODE_COLOR);
        Job job = new Job(printJobName, File.createTempFile("print-job", ".pdf"));
        jobs.add(job);
        // The adapter's callbacks run synchronously inside print on the calling thread, whereas
        // the framework drives them later and asynchronously from the print spooler.
        adapter.onStart();
        adapter.onLayout(null, real.build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(job, adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(job, adapter);
            }

            @Override
            public void onLayoutCancelled() {
                finish(job, adapter);
            }
        }, new Bundle());
        // Gives null, unlike the framework's PrintManager, which returns a PrintJob for the job it
        // queued, so callers here can only reach the job through getJobs.
        return null;
    }

    private static void write(Job job, PrintDocumentAdapter adapter) {
        ParcelFileDescriptor destination;
        try {
            destination = ParcelFileDescriptor.open(job.file,
                    ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            finish(job, adapter);
            return;
        }
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages) {
                        done();
                    }

                    @Override
                    public void onWriteFailed(CharSequence error) {
                        done();
                    }

                    @Override
                    public void onWriteCancelled() {
                        done();
                    }

                    private void done() {
                        try {
                            destination.close();
                        } catch (IOException ignored) {
                            // the job ends all the same
                        }
                        finish(job, adapter);
                    }
                });
    }

    private static void finish(Job job, PrintDocumentAdapter adapter) {
        adapter.onFinish();
        job.finished = true;
    }
}
