/*
 * Stand-in for the reporting library's ReportTask (org.stats.report), which can't be had: posts
 * a report's fields as JSON to the URL on a background thread and reads the server's answer, a
 * JSON object whose "status" is 1 when the report was taken. onTaskFinished hears the result on
 * that thread; a failed post gives status 0.
 */
package org.stats.report;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.zenrelia.freeswipe.common.net.HttpClient;

import org.json.JSONObject;

public class ReportTask implements Runnable {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String url;
    private final ReportConfig config;

    public ReportTask(Context context, String url, ReportConfig config) {
        this.url = url;
        this.config = config;
    }

    public Future<?> execute() {
        return EXECUTOR.submit(this);
    }

    @Override
    public void run() {
        TaskResult.Data result = new TaskResult.Data();
        try {
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            HttpClient.post(url, config.fields.toString().getBytes("UTF-8"), answer);
            result.status = new JSONObject(answer.toString("UTF-8")).optInt("status", 0);
        } catch (Exception e) {
            result.status = 0;
        }
        onTaskFinished(result);
    }

    protected void onTaskFinished(TaskResult.Data data) {
    }
}
