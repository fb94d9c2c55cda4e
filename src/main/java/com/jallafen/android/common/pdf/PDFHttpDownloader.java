/*
 * Downloads a file from a URL into the app's private files folder on a new thread, and reports
 * progress to an optional listener. Each DownloadPdf call starts its own thread, which streams the
 * response into the file. That thread posts onStartDownloading, then either onPDFReceived with the
 * absolute path or onErrorReceived, onto mHandler, so the callbacks run on the thread that created
 * the downloader. On failure the partly written file is deleted.
 */
package com.jallafen.android.common.pdf;

import android.content.Context;
import android.os.Handler;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.FileUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class PDFHttpDownloader {

    public interface PDFListener {
        public void onPDFReceived(String path);
        public void onStartDownloading();
        public void onErrorReceived(Throwable error);
    }

    /**
     * Bound to the Looper of the thread that constructs this object, so that thread must have one;
     * every listener callback is run there.
     */
    private Handler mHandler = new Handler();

    public void DownloadPdf(final Context context, final String url, final String fName, final PDFListener pdfListener) {
        Runnable run = new Runnable() {
            public void run() {
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    // Mode 0 is Context.MODE_PRIVATE, so an existing file of the same name is
                    // overwritten rather than appended to.
                    fos = context.openFileOutput(fName, 0);
                    // Absolute path handed to onPDFReceived; it matches where openFileOutput
                    // writes when the context belongs to the same app as Application.
                    final String newName = Application.getInstance().getFilesDir().getAbsolutePath() + "/" + fName;
                    URL u = new URL(url);
                    // Notify listener that we're beginning to download data
                    if(pdfListener != null)
                    {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onStartDownloading();
                            }
                        });
                    }

                    is = u.openStream();

                    byte[] buffer = new byte[1024];
                    int length;

                    // read returns -1 at the end of the stream, which ends the loop; each chunk
                    // written is at most 1024 bytes.
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                    }
                    fos.close();
                    is.close();

                    // Notify listener that we're done downloading data
                    if(pdfListener != null)
                    {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onPDFReceived(newName);
                            }
                        });
                    }
                } catch (final Throwable e) {
                    // Any failure lands here, including one in openFileOutput or new URL, so
                    // onErrorReceived may arrive with or without an earlier onStartDownloading.
                    FileUtils.closeQuietly(is);
                    if (fos != null) {
                        FileUtils.closeQuietly(fos);
                        // Removes the partial or empty file so that a later reader does not find a
                        // truncated download under this name.
                        context.deleteFile(fName);
                    }
                    // Notify listener that we failed downloading data and send the error if we have a listener
                    if(pdfListener != null)
                    {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfListener.onErrorReceived(e);
                            }
                        });
                    }
                }
            }
        };

        Thread t = new Thread(run);
        t.start();
    }
}
