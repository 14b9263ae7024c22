/*
 * Downloads one URL to a local file on an AsyncTask worker thread. The bytes go to the given path
 * plus ".tmp", and the file is renamed to the path once the stream ends. On the main thread
 * afterwards, the listener gets the file name, which is used only for this notice.
 */
package com.ralronia.aegis.core.download;

import android.os.AsyncTask;
import android.util.Log;

import com.ralronia.aegis.core.manifest.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadHelper {
    public Listener listener;

    public FileDownloadHelper() {
    }

    /**
     * Each call starts its own task, so several downloads can run at once; the file is written to
     * path, and fileName is not part of it.
     */
    public void downloadFile(final String url, final String path, final String fileName) {
        FileDownloadTask fileDownloadTask = new FileDownloadTask(url, path, fileName);
        fileDownloadTask.execute();
    }

    public void setListener(FileDownloadHelper.Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onFileDownloaded(String fileName);
    }

    public class FileDownloadTask extends AsyncTask<Void, Integer, Void> {
        public final String url;
        public final String path;
        public final String fileName;

        public FileDownloadTask(String url, String path, String fileName) {
            this.url = url;
            this.path = path;
            this.fileName = fileName;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(final Void... params) {
            int count;
            URL url = null;
            try {
                // A malformed URL ends the task early, but onPostExecute still runs and notifies
                // the listener.
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                Log.e("FileDownloadHelper", "malformed url error", e);
                return null;
            }

            try (InputStream inputStream = url.openStream();
                 DataInputStream dataInputStream = new DataInputStream(inputStream);) {

                byte[] buffer = new byte[1024];

                // written to a temporary file first, renamed once complete
                File tmpFile = new File(this.path + ".tmp");

                // A failed mkdirs or createNewFile is only logged; a failure there surfaces as an
                // IOException when the stream is opened below.
                if (!tmpFile.getParentFile().exists()) {
                    boolean res = tmpFile.getParentFile().mkdirs();
                    if (!res) {
                        Logger.error("FileDownloadHelper", "Failed to create parent directories");
                    }
                }
                // createNewFile returns false when a leftover .tmp file exists; FileOutputStream
                // then truncates it, so a stale partial file is overwritten.
                boolean file = tmpFile.createNewFile();
                if (!file) {
                    Logger.error("FileDownloadHelper", "Failed to create file");
                }

                try (FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);) {
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((count = dataInputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                }

                String tmpFilePath = tmpFile.getAbsolutePath();
                // Strips the last ".tmp" from the absolute path: "/a/sub.vtt.tmp" becomes
                // "/a/sub.vtt". The rename result is only logged.
                String downloadedFilePath = tmpFilePath.subSequence(0, tmpFilePath.lastIndexOf(".tmp")).toString();
                File downloadedFile = new File(tmpFilePath);
                boolean status = downloadedFile.renameTo(new File(downloadedFilePath));
                Logger.debug("FileDownloadHelper", "file renamed: " + status);
            } catch (IOException e) {
                Log.e("FileDownloadHelper", "io error"+e.getMessage(), e);
                return null;
            } catch (SecurityException e) {
                Log.e("FileDownloadHelper", "security error", e);
                return null;
            }

            return null;
        }

        @Override
        public void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // The listener is read when the task finishes, so one set after the download started
            // is still called. It is called whether or not the download succeeded.
            FileDownloadHelper.Listener listener = FileDownloadHelper.this.listener;
            if (listener != null) {
                listener.onFileDownloaded(this.fileName);
            }

        }
    }
}
