/*
 * Runs the app's HTTP requests and bitmap cache. Each public request method makes a Handler on the
 * calling thread, does the blocking work on a background thread (an AsyncTask, TaskExecutor or a
 * plain Thread), and reports back by posting Messages whose what field is one of the code fields.
 * The Handler then maps each code to a callback or listener method on the caller's thread. Headers
 * are filled from static AppConfig values read when the background work runs, so the ticket,
 * account, city and user agent must be set before then if the server needs them. Request failures
 * become errorCode messages with fixed text and are not thrown to the caller; loadBitmap instead
 * reports failure as a null bitmap.
 */
package com.zenbetro.facecapture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sellario.b2c.vbasket.MyApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Used as one shared instance. It holds no per-request state: each call builds its own Handler,
 * connection and streams, so calls do not share anything but AppConfig.
 */
public class NetworkHelper {

    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static NetworkHelper instance;
    /**
     * These are the Message what values used by both sides of a request: background code posts
     * them and each handleMessage tests them. A Handler ignores any code it has no branch for, so
     * a new code needs a branch in the matching handleMessage. errorCode is negative, so it cannot
     * clash with the 200 to 206 range.
     */
    public final int errorCode = -110;
    public final int resultCode = 200;
    public final int progressCode = 201;
    public final int byteCountCode = 202;
    public final int totalSizeCode = 203;
    public final int fileInfoCode = 204;
    public final int finishCode = 205;
    public final int fileNameCode = 206;

    public static NetworkHelper getInstance() {
        if (instance == null) {
            instance = new NetworkHelper();
        }
        return instance;
    }

    /**
     * Public so the entity listener inside postForm can post through it. The message is only
     * queued here; it is handled later on the Handler's Looper thread, not inside this call.
     */
    public void sendMessage(Handler handler, Message m) {
        handler.sendMessage(m);
    }

    /**
     * Picks a file name from Content-Disposition, falling back to the last segment of the URL
     * path. Any exception is swallowed and returns whatever was found so far, reduced by baseName,
     * which may be "".
     */
    private String getFileName(HttpURLConnection conn) {
        // Starts empty, so a missing header and a failed fallback both give "" rather than null.
        String filename = "";
        try {
            String dispositionHeader = conn.getHeaderField("Content-Disposition");
            if (StringUtils.isNotEmpty(dispositionHeader)) {
                // Every ';'-separated part that starts with "filename" is used, which matches both
                // filename= and filename*=, and a later match overwrites an earlier one. Example:
                // `attachment; filename="a.txt"; filename*=UTF-8''b%20c.txt` first yields "a.txt".
                // The second part then loses its UTF-8'' prefix, is URL-decoded to "b c.txt" and
                // wins.
                for (String header : dispositionHeader.split("\\;")) {
                    if (header.trim().startsWith("filename")) {
                        // With no '=' in the part, indexOf gives -1, so substring(0) keeps the
                        // whole trimmed part, quotes removed.
                        filename = header.substring(header.indexOf('=') + 1).trim().replace("\"", "");
                        filename = filename.replace("UTF-8''", "");
                        // URLDecoder also turns '+' into a space and throws
                        // IllegalArgumentException on a broken percent escape; that lands in the
                        // catch below. baseName then drops any directory part the server sent.
                        filename = baseName(URLDecoder.decode(filename, "UTF-8"));
                    }
                }
            }
            if (StringUtils.isEmpty(filename)) {
                // URL.getFile returns the path together with any query. Only the text after the
                // last '/' is kept, so "/files/report.pdf" gives "report.pdf", and a path ending
                // in '/' gives "".
                String path = conn.getURL().getFile();
                filename = baseName(path.substring(path.lastIndexOf('/') + 1));
            }
        } catch (Exception e1) {
            // On an exception the value found so far is still cut to its base name before it is
            // returned.
            filename = baseName(filename);
        }
        return filename;
    }

    /**
     * Keeps the text after whichever of '/' or '\\' comes last. With neither present, max(-1, -1)
     * + 1 = 0 keeps the whole string. Example: "a/b\\c.txt" gives "c.txt". "dir/.." gives "..",
     * which is turned into "", so an appended save path cannot step to the current or parent
     * directory. name must not be null.
     */
    private String baseName(String name) {
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (base.equals(".") || base.equals("..")) {
            return "";
        }
        return base;
    }

    /**
     * obtainMessage leaves what at 0. loadBitmap's Handler reads only obj, and a null obj is how
     * failure reaches the callback.
     */
    private void sendBitmap(Handler handler, Bitmap bmp) {
        Message msg = handler.obtainMessage();
        msg.obj = bmp;
        handler.sendMessage(msg);
    }

    /**
     * Text and percent go under "message" and "value", the keys read by the progressCode branches
     * of postForm, postRequest and postPlain.
     */
    private void sendProgress(Handler handler, String message, int progress) {
        Message msg = new Message();
        msg.what = progressCode;
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putInt("value", progress);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * The text goes under "errorMessage", the key every errorCode branch in this class reads.
     */
    private void sendError(Handler handler, String message, boolean canRetry) {
        Message m = new Message();
        m.what = errorCode;
        Bundle b = new Bundle();
        b.putString("errorMessage", message);
        m.setData(b);
        handler.sendMessage(m);
    }

    /**
     * The status is passed on only when the application singleton exists; earlier calls are
     * dropped.
     */
    private void reportStatus(String result) {
        if (MyApplication.getInstance() != null) MyApplication.getInstance().reportStatus(result);
    }

    /**
     * Uploads a multipart entity with Apache HttpClient in an AsyncTask and returns the started
     * task. It must be called on a thread with a Looper, because the Handler below binds to the
     * calling thread's Looper.
     */
    public AsyncTask postForm(String url, final ProgressMultipartEntity entity, final String cookie, final ProgressCallback callback) {
        // Runs on the caller's thread. errorCode calls onError and then onFinish. resultCode calls
        // onSuccess. progressCode goes to the text-and-percent onProgress, and byteCountCode to
        // the byte-count overload. Anything the callback throws is caught and dropped here, so it
        // cannot break the Looper, but it also leaves no trace.
        final Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == errorCode) {
                        String e = msg.getData().getString("errorMessage");
                        callback.onError(e, errorCode);
                        callback.onFinish(e);
                    } else if (msg.what == progressCode) {
                        String m = msg.getData().getString("message");
                        int p = msg.getData().getInt("value");
                        callback.onProgress(m, p);
                    } else if (msg.what == resultCode) {
                        String r = msg.getData().getString("result");
                        callback.onSuccess(r);
                    } else if (msg.what == byteCountCode) {
                        callback.onProgress(msg.getData().getLong("num"));
                    }
                } catch (Error | Exception ex) {
                }

            }
        };

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                // A fresh client and context are made per call, so no connection or cookie store
                // carries over between uploads; only the cookie argument links them.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                BasicHttpContext localContext = new BasicHttpContext();
                HttpPost httpPost = new HttpPost(url);

                // AccessToken and userAccount are added only when set and non-blank. os-version,
                // mb-model, UseZip, IP and Location are sent on every upload.
                if (AppConfig.ticket != null && AppConfig.ticket.trim().length() > 0) {
                    httpPost.addHeader("AccessToken", AppConfig.ticket);
                }
                if (AppConfig.currentUserAccount != null && AppConfig.currentUserAccount.trim().length() > 0) {
                    httpPost.addHeader("userAccount", AppConfig.currentUserAccount);
                }
                httpPost.addHeader("os-version", android.os.Build.VERSION.RELEASE);
                httpPost.addHeader("mb-model", Build.MANUFACTURER + "," + Build.PRODUCT);
                httpPost.addHeader("UseZip", "false");
                httpPost.addHeader("IP", StringUtils.getLocalIpAddress());
                httpPost.addHeader("Location", AppConfig.cityName);
                // setHeader replaces an existing header of the same name, where addHeader would
                // add a second one.
                if (cookie != null) {
                    httpPost.setHeader("Set-Cookie", cookie);
                    httpPost.setHeader("Cookie", cookie);
                }
                try {
                    // The entity reports byte counts from the worker thread. They are relayed
                    // through the handler, so onProgress runs on the caller's Looper thread.
                    entity.setListener(new ProgressMultipartEntity.ProgressListener() {
                        @Override
                        public void onProgress(long num) {
                            Message msg = new Message();
                            msg.what = byteCountCode;
                            Bundle data = new Bundle();
                            data.putLong("num", num);
                            msg.setData(data);
                            sendMessage(messageHandler, msg);
                        }

                    });

                    httpPost.setEntity(entity);

                    // The entity is written to the socket during this call, which is when the
                    // listener above fires. The call blocks until the response status and headers
                    // arrive.
                    HttpResponse ht = httpClient.execute(httpPost, localContext);

                    int statusCode = ht.getStatusLine().getStatusCode();
                    // Only status 200 counts as success. Any other status, such as 201 or 500, is
                    // reported as an error with the status code appended.
                    if (statusCode == 200) {
                        // EntityUtils reads the whole body into one String, using the entity's
                        // charset, or ISO-8859-1 when none is declared.
                        String result = EntityUtils.toString(ht.getEntity());

                        Message msg = new Message();
                        msg.what = resultCode;
                        Bundle data = new Bundle();
                        data.putString("result", result);
                        msg.setData(data);
                        sendMessage(messageHandler, msg);

                        // The 100 percent progress is queued after the result, so onSuccess runs
                        // before the final onProgress. No catch branch below sends this final
                        // progress.
                        sendProgress(messageHandler, "", 100);
                    } else {
                        sendError(messageHandler, "错误代码：" + statusCode, false);
                        sendProgress(messageHandler, "", 100);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    sendError(messageHandler, "内存溢出", false);
                } catch (Error e) {
                    e.printStackTrace();
                    sendError(messageHandler, "出错了", false);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "连接服务器超时", false);
                } catch (SocketException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "网络连接不可用", false);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "连接服务器异常，请检查网络", false);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "网络数据读写异常，请检查网络", false);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(messageHandler, "网络连接不可用", false);
                }
                return "doMultipartPost";
            }
        };
        // execute uses AsyncTask's default executor, which runs tasks one at a time. A long upload
        // therefore delays other AsyncTasks, including those from getFileInfo and downloadFile.
        task.execute(new String[0]);
        return task;
    }

    /**
     * Sends a GET and passes the server's file name and Content-Length to listener.onFileInfo on
     * the caller's thread, without reading the body.
     */
    public AsyncTask<String, Integer, String> getFileInfo(final String path, final TaskListener listener) {

        final Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == errorCode) {
                        listener.onError(msg.getData().getString(
                                "errorMessage"));
                    } else if (msg.what == totalSizeCode) {
                        // totalSize is getContentLength widened to long, so an unknown length, or
                        // one too large for an int, arrives as -1.
                        listener.onFileInfo(msg.getData().getString(
                                "originalFileName"), msg.getData().getLong("totalSize"));
                    }
                } catch (Error | Exception ex) {
                }
            }
        };

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    // Asking for identity encoding stops Android's HttpURLConnection from
                    // transparently gzipping the response. With gzip, the reported length would
                    // not describe the bytes read.
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Accept", "application/octet-stream, */*");
                    if (AppConfig.ticket != null && AppConfig.ticket.trim().length() > 0) {
                        connection.setRequestProperty("AccessToken", AppConfig.ticket);
                    }
                    connection.setRequestProperty("IP", StringUtils.getLocalIpAddress());
                    connection.setRequestProperty("Location", AppConfig.cityName);
                    connection.connect();
                    // getResponseCode sends the request and caches the status, so the second call
                    // in the error text returns the same value.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        int contentLength = connection.getContentLength();

                        String originalFileName = getFileName(connection);

                        Message msg = new Message();
                        msg.what = totalSizeCode;
                        Bundle data = new Bundle();
                        data.putLong("totalSize", contentLength);
                        data.putString("originalFileName", originalFileName);
                        msg.setData(data);
                        messageHandler.sendMessage(msg);
                    } else {
                        String message = "读取数据失败:" + connection.getResponseMessage() + " 错误代码：" + connection.getResponseCode();
                        sendError(messageHandler, message, false);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    sendError(messageHandler, "内存溢出", false);
                } catch (Error e) {
                    e.printStackTrace();
                    sendError(messageHandler, "出错了", false);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "连接服务器异常，请检查网络", false);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "网络数据读写异常，请检查网络", false);
                } catch (Exception e) {
                    sendError(messageHandler, "网络连接不可用", false);
                } finally {
                    // Runs on success and on every caught failure, so the connection is released
                    // in each case.
                    if (connection != null) connection.disconnect();
                }

                return "downloadFile";
            }
        };

        task.execute(new String[0]);

        return task;
    }

    /**
     * appendFileName and useFileExist are both false here, so savePath is the full target file and
     * every progress update goes through the Handler.
     */
    public AsyncTask<String, Integer, String> download(String path, String savePath, DownloadListener listener) {
        return downloadFile(path, savePath, false, false, listener);
    }

    /**
     * Streams a GET response into a file and reports to the listener. On success the order is
     * onStart, onTotalSize, onFileName, onProgress(0), one onProgress per chunk, then onComplete
     * with the saved path. Cancellation gives onError followed by onCancelled. With appendFileName
     * true, savePath is a prefix and the server's name is joined by plain concatenation, so a
     * directory needs a trailing separator: "/sdcard/dl/" + "a.pdf".
     */
    public AsyncTask<String, Integer, String> downloadFile(String path, final String savePath, final boolean appendFileName, final boolean useFileExist, final DownloadListener listener) {
        // Codes have meanings specific to this method: totalSizeCode signals start, fileInfoCode
        // carries the total size, and finishCode signals cancellation.
        final Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == errorCode) {
                        listener.onError(msg.getData().getString("errorMessage"));
                    } else if (msg.what == totalSizeCode) {
                        listener.onStart();
                    } else if (msg.what == resultCode) {
                        String result = msg.getData().getString("result");
                        listener.onComplete(result);
                    } else if (msg.what == byteCountCode) {
                        listener.onProgress(msg.getData().getLong("num"));
                    } else if (msg.what == fileInfoCode) {
                        listener.onTotalSize(msg.getData().getLong(
                                "totalSize"));
                    } else if (msg.what == finishCode) {
                        listener.onCancelled();
                    } else if (msg.what == fileNameCode) {
                        listener.onFileName(msg.getData().getString(
                                "fileName"));
                    }
                } catch (Error | Exception ex) {
                }

            }
        };

        AsyncTask<String, Integer, String> task = new AsyncTask<String, Integer, String>() {
            @Override
            protected String doInBackground(String... params) {
                FileOutputStream fos = null;
                InputStream is = null;
                HttpURLConnection connection = null;
                // Starts as savePath and gets the file name appended only when appendFileName is
                // set. The cancellation catch deletes the file at this path.
                String fileSaveName = savePath;

                try {
                    // Posted before any network work, so onStart fires even when the URL is
                    // malformed or the connection fails.
                    messageHandler.sendEmptyMessage(totalSizeCode);

                    URL url = new URL(path);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    connection.setRequestProperty("Accept", "application/octet-stream, */*");
                    if (AppConfig.ticket != null && AppConfig.ticket.trim().length() > 0) {
                        connection.setRequestProperty("AccessToken", AppConfig.ticket);
                    }
                    connection.setRequestProperty("IP", StringUtils.getLocalIpAddress());
                    connection.setRequestProperty("Location", AppConfig.cityName);
                    connection.connect();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        is = connection.getInputStream();
                        // The fallback available() counts only bytes readable without blocking and
                        // may be 0. A response without Content-Length can then end in the size
                        // error below.
                        int contentLength = connection.getContentLength();
                        if (contentLength <= 0 && is != null) {
                            contentLength = is.available();
                        }

                        Message sizeMsg = new Message();
                        sizeMsg.what = fileInfoCode;
                        Bundle sizeData = new Bundle();
                        sizeData.putLong("totalSize", contentLength);
                        sizeMsg.setData(sizeData);

                        messageHandler.sendMessage(sizeMsg);

                        // The name message is posted before the size and stream checks, so
                        // onFileName runs even when the download is refused next.
                        String fileName = getFileName(connection);
                        if (appendFileName) {
                            fileSaveName = fileSaveName + fileName;
                        }

                        Message nameMsg = new Message();
                        nameMsg.what = fileNameCode;
                        Bundle nameData = new Bundle();
                        nameData.putString("fileName", fileName);
                        nameMsg.setData(nameData);
                        messageHandler.sendMessage(nameMsg);

                        // The length must be positive. Otherwise the listener gets onTotalSize
                        // with 0 or -1, then onFileName, then onError, and no file is created.
                        if (contentLength <= 0) {
                            Message errorMsg = new Message();
                            errorMsg.what = errorCode;
                            Bundle errorData = new Bundle();
                            errorData.putString("errorMessage", "无法获知文件大小");
                            errorMsg.setData(errorData);
                            messageHandler.sendMessage(errorMsg);
                        } else if (is == null) {
                            Message errorMsg = new Message();
                            errorMsg.what = errorCode;
                            Bundle errorData = new Bundle();
                            errorData.putString("errorMessage", "文件下载失败");
                            errorMsg.setData(errorData);
                            messageHandler.sendMessage(errorMsg);
                        } else {
                            // This creates or truncates the target. A missing parent directory
                            // raises FileNotFoundException, which the IOException catch handles.
                            fos = new FileOutputStream(fileSaveName);
                            byte[] buf = new byte[1024];
                            int ch;
                            int totalRead = 0;
                            // With useFileExist true, progress calls the listener directly on this
                            // background thread and skips the Handler, so that listener must not
                            // touch views. With false, each count is posted and delivered on the
                            // caller's thread.
                            if (useFileExist) {
                                listener.onProgress(totalRead);
                            } else {
                                Message progressMsg = new Message();
                                progressMsg.what = byteCountCode;
                                Bundle progressData = new Bundle();
                                progressData.putLong("num", totalRead);
                                progressMsg.setData(progressData);
                                messageHandler.sendMessage(progressMsg);
                            }
                            // Each pass reads up to 1024 bytes and reports the running total once.
                            // A 10,000-byte body gives nine 1024-byte chunks and one of 784, so
                            // ten reports follow the initial 0, the last carrying 10000.
                            do {
                                if ((ch = is.read(buf)) == -1) {
                                    break;
                                }
                                fos.write(buf, 0, ch);
                                // totalRead is an int. A body whose length does not fit in an int
                                // makes getContentLength return -1, which the size check above
                                // stops before this loop runs.
                                totalRead += ch;

                                if (useFileExist) {
                                    listener.onProgress(totalRead);
                                } else {
                                    Message progressMsg = new Message();
                                    progressMsg.what = byteCountCode;
                                    Bundle progressData = new Bundle();
                                    progressData.putLong("num", totalRead);
                                    progressMsg.setData(progressData);
                                    messageHandler.sendMessage(progressMsg);
                                }
                                // Cancellation is only checked between chunks, so a read that is
                                // blocked delays it until data arrives or the read times out.
                                if (isCancelled()) {
                                    break;
                                }
                            }
                            while (true);

                            fos.flush();

                            // Cancellation is turned into AppException so the catch below deletes
                            // the partial file and posts finishCode. Without this step a cancelled
                            // run would reach onComplete with a truncated file.
                            if (isCancelled()) {
                                throw new AppException("下载已被取消");
                            }

                            Message resultMsg = new Message();
                            resultMsg.what = resultCode;
                            Bundle resultData = new Bundle();
                            resultData.putString("result", fileSaveName);
                            resultMsg.setData(resultData);
                            messageHandler.sendMessage(resultMsg);
                        }
                    } else {
                        String message = "读取数据失败:" + connection.getResponseMessage() + " 错误代码：" + connection.getResponseCode();
                        sendError(messageHandler, message, false);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    sendError(messageHandler, "内存溢出", false);
                } catch (Error e) {
                    e.printStackTrace();
                    sendError(messageHandler, "出错了", false);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "连接服务器异常，请检查网络", false);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(messageHandler, "网络数据读写异常，请检查网络", false);
                } catch (AppException e) {
                    e.printStackTrace();
                    sendError(messageHandler, e.getMessage(), false);
                    // The partial file is removed before finishCode is posted, so by the time
                    // onCancelled runs the file is gone.
                    File file = new File(fileSaveName);
                    if (file.exists()) {
                        file.delete();
                    }

                    messageHandler.sendEmptyMessage(finishCode);
                } catch (Exception e) {
                    sendError(messageHandler, "网络连接不可用", false);
                } finally {
                    // Each close is tried on its own, and its IOException ignored, so a failure
                    // closing the input still lets the output close and the connection disconnect.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) connection.disconnect();
                }
                return "downloadFile";
            }
        };

        // Uses the same one-at-a-time default AsyncTask executor as postForm.
        task.execute(new String[0]);

        return task;
    }

    /**
     * Writes bmp as JPEG at quality 100, whatever extension path has. Every error is printed and
     * swallowed, so the caller gets no signal. A null bmp ends in a NullPointerException that the
     * last catch absorbs.
     */
    public void saveBitmap(String path, Bitmap bmp) {
        try {
            File f = new File(path);
            // createNewFile returns false, without error, when the file already exists; the
            // FileOutputStream below then truncates it. It needs the parent directory to exist.
            f.createNewFile();
            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            try {
                fOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivers the bitmap for url to callback.onBitmapLoaded on the caller's thread. It reads the
     * cache file when cache is true and the file exists, and otherwise downloads on a new thread.
     * zoom is used as BitmapFactory's inSampleSize: 2 gives half width and height, a quarter of
     * the pixels, while 0 decodes at full size. A null url returns with no callback.
     */
    public void loadBitmap(final String url, boolean cache, final int zoom, final BitmapCallback callback) {
        if (url == null) return;

        final boolean useCache = cache;
        // The cache path also goes through this Handler, so the callback runs after loadBitmap
        // returns, never inside it.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bmp = (Bitmap) msg.obj;
                callback.onBitmapLoaded(bmp, url);
            }
        };

        // cache file name derived from the URL
        String cacheFileName = url.replaceAll("http://", "");
        cacheFileName = cacheFileName.replaceAll("/", "_");
        cacheFileName = cacheFileName.replaceAll(":", "_");

        // imageCacheDir is joined by plain concatenation, so it must end with a separator.
        final String filePath = AppConfig.imageCacheDir + cacheFileName;
        File file = new File(filePath);

        // On a cache hit the file is decoded on the calling thread, which blocks it for the read.
        if (useCache && file.exists()) {
            Bitmap bmp = null;
            if (zoom != 0) {
                BitmapFactory.Options op = new BitmapFactory.Options();
                op.inSampleSize = zoom;
                bmp = BitmapFactory.decodeFile(filePath, op);
            } else {
                bmp = BitmapFactory.decodeFile(filePath);
            }

            Message msg = handler.obtainMessage();
            msg.obj = bmp;
            handler.sendMessage(msg);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL u = new URL(url);
                        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BitmapFactory.Options op = new BitmapFactory.Options();
                            op.inSampleSize = zoom;
                            Bitmap bmp = null;
                            if (zoom != 0) {
                                bmp = BitmapFactory.decodeStream(connection.getInputStream(), null, op);
                            } else {
                                bmp = BitmapFactory.decodeStream(connection.getInputStream());
                            }

                            // The bitmap is handed to the callback before it is written to the
                            // cache, so saving happens on this worker thread after delivery.
                            // decodeStream returns null for data it cannot decode; that null is
                            // still sent and then passed to saveBitmap.
                            sendBitmap(handler, bmp);
                            if (useCache) {
                                saveBitmap(filePath, bmp);
                            }
                            connection.disconnect();
                        } else {
                            sendBitmap(handler, null);
                            connection.disconnect();
                        }
                    } catch (OutOfMemoryError | MalformedURLException e) {
                        sendBitmap(handler, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                        sendBitmap(handler, null);
                    }
                }
            }).start();
        }
    }

    /**
     * Posts params as a form-encoded body through TaskExecutor and returns at once. Progress is
     * reported at fixed stages (2, 10, 50, 80, then 100), not by bytes sent. On status 200,
     * onSuccess gets the body before the final progress.
     */
    public void postRequest(String path, final RequestParams params, final ResultCallback callback) {
        // Same mapping as in postForm, without the byte-count branch.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == errorCode) {
                        String e = msg.getData().getString("errorMessage");
                        callback.onError(e, errorCode);
                        callback.onFinish(e);
                    } else if (msg.what == progressCode) {
                        String m = msg.getData().getString("message");
                        int p = msg.getData().getInt("value");
                        callback.onProgress(m, p);
                    } else if (msg.what == resultCode) {
                        String r = msg.getData().getString("result");
                        callback.onSuccess(r);
                    }
                } catch (Error | Exception ex) {
                }
            }
        };

        final String url = path;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                OutputStream os = null;
                InputStream is = null;
                try {
                    sendProgress(handler, "正在准备连接服务...", 2);

                    URL u = new URL(url);

                    c = (HttpURLConnection) u.openConnection();
                    c.setDoOutput(true);
                    c.setDoInput(true);
                    // Both limits are 30 s. The read limit applies to each blocking read, and
                    // either one ends as SocketTimeoutException.
                    c.setConnectTimeout(30 * 1000);
                    c.setReadTimeout(30 * 1000);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("User-Agent", AppConfig.userAgent);
                    if (params != null) {
                        // UseZip mirrors params.isEncoded() and is left out when params is null.
                        // The same flag decides below whether the reply is decoded with
                        // StringCodec.
                        c.setRequestProperty("UseZip", Boolean.toString(params.isEncoded()));
                    }
                    c.setRequestProperty("os-version", android.os.Build.VERSION.RELEASE);
                    c.setRequestProperty("mb-model", Build.MANUFACTURER + "," + Build.PRODUCT);
                    c.setUseCaches(false);
                    if (AppConfig.ticket != null && AppConfig.ticket.trim().length() > 0) {
                        c.setRequestProperty("AccessToken", AppConfig.ticket);
                    }
                    if (AppConfig.currentUserAccount != null && AppConfig.currentUserAccount.trim().length() > 0) {
                        c.setRequestProperty("userAccount", AppConfig.currentUserAccount);
                    }
                    c.setRequestProperty("IP", StringUtils.getLocalIpAddress());
                    c.setRequestProperty("Location", AppConfig.cityName);

                    sendProgress(handler, "正在连接服务...", 10);

                    // getOutputStream opens the connection, so every header must be set before it.
                    // Setting a request property after this point throws IllegalStateException.
                    os = c.getOutputStream();

                    sendProgress(handler, "正在发送请求参数...", 50);

                    // With null params the POST is sent with an empty body.
                    if (params != null) os.write(params.toBytes());
                    os.flush();

                    sendProgress(handler, "正在接收数据...", 80);

                    // This completes the request and reads the status line; a non-200 answer does
                    // not throw here.
                    int responseCode = c.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        reportStatus("Hide.Error.Line");
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        is = c.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        // readLine drops line terminators, so lines are joined with no separator:
                        // "a\nb" becomes "ab". The body is read as UTF-8 whatever charset the
                        // server declares.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        String text = sb.toString();
                        if (params != null && params.isEncoded()) {
                            // Decoding is applied to the joined text, after the line terminators
                            // have already been removed.
                            text = StringCodec.decodeText(text);
                        }

                        Message msg = new Message();
                        msg.what = resultCode;
                        Bundle data = new Bundle();
                        data.putString("result", text);
                        msg.setData(data);
                        sendMessage(handler, msg);

                        sendProgress(handler, "接收数据完成", 100);
                    } else {
                        // Posts the error before the 100 percent progress, so onError and onFinish
                        // run before the final onProgress.
                        sendError(handler, c.getResponseMessage() + " 错误代码：" + c.getResponseCode(), false);
                        sendProgress(handler, "", 100);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    sendError(handler, "内存溢出", false);
                } catch (Error e) {
                    e.printStackTrace();
                    sendError(handler, "出错了", false);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    sendError(handler, "连接服务器超时", true);
                } catch (SocketException e) {
                    e.printStackTrace();
                    sendError(handler, "网络连接不可用", true);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendError(handler, "连接服务器异常，请检查网络", true);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(handler, "网络数据读写异常，请检查网络", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(handler, "网络连接不可用", false);
                } finally {
                    // Closes output, then input, then disconnects. Each close ignores its own
                    // IOException so the later steps still run.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (c != null) c.disconnect();
                }
            }
        });
    }

    /**
     * Follows postRequest's flow but sends no AccessToken, userAccount, IP, Location or UseZip
     * header. The reply is still decoded with StringCodec when params.isEncoded() is true.
     */
    public void postPlain(String path, final RequestParams params, final ResultCallback callback) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == errorCode) {
                        String e = msg.getData().getString("errorMessage");
                        callback.onError(e, errorCode);
                        callback.onFinish(e);
                    } else if (msg.what == progressCode) {
                        String m = msg.getData().getString("message");
                        int p = msg.getData().getInt("value");
                        callback.onProgress(m, p);
                    } else if (msg.what == resultCode) {
                        String r = msg.getData().getString("result");
                        callback.onSuccess(r);
                    }
                } catch (Error | Exception ex) {

                }
            }
        };

        final String url = path;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                OutputStream os = null;
                InputStream is = null;
                try {
                    sendProgress(handler, "正在准备连接服务...", 2);

                    URL u = new URL(url);

                    c = (HttpURLConnection) u.openConnection();
                    c.setDoOutput(true);
                    c.setDoInput(true);
                    c.setConnectTimeout(30 * 1000);
                    c.setReadTimeout(30 * 1000);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("User-Agent", AppConfig.userAgent);
                    c.setRequestProperty("os-version", android.os.Build.VERSION.RELEASE);
                    c.setRequestProperty("mb-model", Build.MANUFACTURER + "," + Build.PRODUCT);
                    c.setUseCaches(false);

                    sendProgress(handler, "正在连接服务...", 10);

                    // As in postRequest, this opens the connection, so the headers above are final
                    // from here on.
                    os = c.getOutputStream();

                    sendProgress(handler, "正在发送请求参数...", 50);

                    if (params != null) os.write(params.toBytes());
                    os.flush();

                    sendProgress(handler, "正在接收数据...", 80);

                    int responseCode = c.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        reportStatus("Hide.Error.Line");
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        is = c.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        // Lines are joined without separators and read as UTF-8, as in
                        // postRequest.
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }

                        String text = sb.toString();
                        if (params != null && params.isEncoded()) {
                            text = StringCodec.decodeText(text);
                        }

                        Message msg = new Message();
                        msg.what = resultCode;
                        Bundle data = new Bundle();
                        data.putString("result", text);
                        msg.setData(data);
                        sendMessage(handler, msg);

                        sendProgress(handler, "接收数据完成", 100);
                    } else {
                        sendError(handler, c.getResponseMessage() + " 错误代码：" + c.getResponseCode(), false);
                        sendProgress(handler, "", 100);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    sendError(handler, "内存溢出", false);
                } catch (Error e) {
                    e.printStackTrace();
                    sendError(handler, "出错了", false);
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    sendError(handler, "连接服务器超时", true);
                } catch (SocketException e) {
                    e.printStackTrace();
                    sendError(handler, "网络连接不可用", true);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    sendError(handler, "连接服务器异常，请检查网络", true);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(handler, "网络数据读写异常，请检查网络", true);
                } catch (Exception e) {
                    e.printStackTrace();
                    sendError(handler, "网络连接不可用", false);
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    // Runs on every path, after both streams are closed.
                    if (c != null) c.disconnect();
                }
            }
        });
    }
}
