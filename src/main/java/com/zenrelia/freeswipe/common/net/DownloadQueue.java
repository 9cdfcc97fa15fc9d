/*
 * Downloads files one after another on the calling thread. Each task is taken off the list it
 * was queued on, fetched into a temporary file beside its path and moved into place; bit 1 of its
 * flags then tells it is done, and the listener hears of every task, done or not.
 */
package com.zenrelia.freeswipe.common.net;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

public final class DownloadQueue {

    private static final int TIMEOUT_MS = 15000;

    public interface DownloadListener {
        void onTaskFinished(DownloadTask task);
    }

    public static final class DownloadTask {
        public final String url;
        public final String path;
        /** The length the file must have, -1 when not known. */
        public final int size;
        /** Bit 1: the file was downloaded. */
        public int flags;

        public DownloadTask(String url, String path, int size) {
            this.url = url;
            this.path = path;
            this.size = size;
        }
    }

    public static void download(LinkedList<DownloadTask> tasks, DownloadListener listener) {
        DownloadTask task;
        while ((task = tasks.poll()) != null) {
            try {
                fetch(task);
                task.flags |= 1;
            } catch (IOException e) {
                task.flags &= ~1;
            }
            if (listener != null) {
                listener.onTaskFinished(task);
            }
        }
    }

    private static void fetch(DownloadTask task) throws IOException {
        File target = new File(task.path);
        File temp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = (HttpURLConnection) new URL(task.url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " from " + task.url);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                HttpClient.copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            if (task.size >= 0 && temp.length() != task.size) {
                throw new IOException("incomplete download of " + task.url);
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } finally {
            temp.delete();
            conn.disconnect();
        }
    }
}
