/*
 * Uploads every file in a log folder to a server endpoint, one LogUpdateThread per file, through
 * EasyHttpEngine.uploadFile with no extra params.
 */
package cn.com.selmelin.android.util;

import android.content.Context;

import cn.com.selmelin.android.tools.net.response.JsonHttpResponse;
import cn.com.selmelin.android.tools.thread.InterruptThread;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;

/**
 * 日志上传工具
 */
public class LogUploalUtil {

    /**
     * 上传模块日志文件
     * @param uploadUrl     服务端日志接口地址
     * @param logFolder     本地存放日志的目录
     */
    public static void uploadLogFile(String uploadUrl, File logFolder, Context context) {
        // A null or non-directory folder is ignored without any message.
        if (logFolder != null && logFolder.isDirectory()) {
            File[] files = logFolder.listFiles();

            for (File file : files) {
                LogUpdateThread thread = new LogUpdateThread(context);
                // The first argument matches the name of uploadLogFile below and the rest follow
                // its parameter order, file then url.
                thread.execute("uploadLogFile", file, uploadUrl);
            }
        }
    }

    protected static class LogUpdateThread extends InterruptThread {
        public LogUpdateThread(Context context) {
            super(context);
        }

        public void uploadLogFile(File file, String uploadUrl) {
            try {
                JsonHttpResponse jhr = EasyHttpEngine.uploadFile(uploadUrl, null, file);
                if (jhr.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    LogUtils.d("日志[" + file.getName() + "]上传成功");

                    // Files are removed only after an HTTP 200, so failed uploads stay in the
                    // folder for a later attempt.
                    file.delete();
                } else {
                    LogUtils.d("日志[" + file.getName() + "]上传失败");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
