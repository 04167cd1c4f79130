package com.js.kamobil.network;

import android.annotation.SuppressLint;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads a file asynchronously (i.e. via AsyncTask).
 * <p>
 * The size of the downloaded file can be retrieved via {@link #getBytesTotal()}. Additionally
 * {@link #onDone(File)} is called once the download has finished and {@link #onFail(Exception)}
 * if the download has failed.
 * <p>
 * To pause the download call {@link #pause()} and to resume a paused download call
 * {@link #resume()}. This mechanism makes use of HTTP Range headers.
 * If the existing part file does not match the expected size, the whole file is downloaded again.
 */
public abstract class Download {

    /**
     * SUCCEEDED, FAILED and CANCELLED are final states; see isFinished(). PAUSED is the only state
     * resume() acts on.
     */
    public enum State {
        PENDING, RUNNING, PAUSED, SUCCEEDED, FAILED, CANCELLED;
    }

    /// Creation / constructor state ///
    private String mSrcUrl;
    private String mSrcBasicAuth;
    private File mDestFile;

    /// Downloading ///
    private DownloadTask mDownloadTask;
    private File mPartFile;
    private volatile long mBytesTotal = -1;
    private volatile long mBytesRead = 0;

    /// State ///
    private volatile State mState = State.PENDING;


    /**
     * Creates a new Download.
     * <p>
     * Note that the download will start immediately after construction except when
     * <code>startPaused</code> is <code>true</code>, in which case it can be started via
     * {@link #resume()}.
     *
     * @param srcUrl url to download
     * @param srcBasicAuth basic auth string for src url; may be <code>null</code>
     * @param destFile destination {@link File} to write to
     * @param resume whether to try to resume downloading from an existing "<code>destFile.part</code>" file.
     *              If this is <code>false</code>, an existing part file will be deleted.
     * @param startPaused whether to wait for {@link #resume()} until the download is started
     */
    public Download(String srcUrl, String srcBasicAuth, File destFile, boolean resume, boolean startPaused) {
        mSrcUrl = srcUrl;
        mSrcBasicAuth = srcBasicAuth;
        mDestFile = destFile;
        mPartFile = new File(destFile.getAbsolutePath() + ".part");

        if (mPartFile.exists()) {
            // doInBackground compares this count with the part file length again before sending a
            // Range header.
            if (resume) {
                // Resume downloading for the existing part file
                mBytesRead = mPartFile.length();
            } else {
                if (!mPartFile.delete()) {
                    mState = State.FAILED;
                    onFail(new IOException("Failed to delete file " + mPartFile.getAbsolutePath()));
                    return;
                }
            }
        }

        if (startPaused) {
            mState = State.PAUSED;
        } else {
            start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implement in subclass
    ///////////////////////////////////////////////////////////////////////////
    public abstract void onDone(File result);

    public abstract void onFail(Exception exception);

    ///////////////////////////////////////////////////////////////////////////
    // Subclass API
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Add any needed headers to the given request.
     */
    public void setupRequest(HttpRequest req) {
        // Do nothing, override in subclass
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public API
    ///////////////////////////////////////////////////////////////////////////
    @SuppressLint("NewApi")
    private void start() {
        // Only one task runs at a time; calling start() while a task exists does nothing.
        if (mDownloadTask == null) {
            mDownloadTask = new DownloadTask();
            // From API 11 execute() runs tasks one after another, so several downloads would queue
            // behind each other.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                mDownloadTask.execute();
            } else {
                // On API 11 and above, have the AsyncTask be executed in parallel
                mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private void stop() {
        if (mDownloadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the stopped task
            // neither renames the part file nor reports a result.
            mDownloadTask.cancel();
            mDownloadTask = null;
        }
    }

    public State getState() {
        return mState;
    }

    public boolean isFinished() {
        return mState == State.SUCCEEDED || mState == State.FAILED || mState == State.CANCELLED;
    }

    /**
     * @return number of bytes total (i.e. if not yet known this returns <code>-1</code>)
     */
    public long getBytesTotal() {
        return mBytesTotal;
    }

    public long getBytesRead() {
        return mBytesRead;
    }

    public void pause() {
        if (isFinished()) return;

        stop();
        // mBytesRead keeps its count, so resume() continues with a Range request.
        mState = State.PAUSED;
    }

    public void resume() {
        if (mState == State.PAUSED) {
            start();
        }
    }

    public void cancel() {
        if (isFinished()) return;

        // The state is set before stopping, so the background task's finally block already sees
        // CANCELLED.
        mState = State.CANCELLED;
        stop();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////
    private class DownloadTask extends AsyncTask<Void, Void, File> {

        private HttpGet mReq;
        private Exception mExc;

        /**
         * @return the part file the data was written to; errors are stored in {@link #mExc}.
         */
        @Override protected File doInBackground(Void... params) {
            InputStream istream = null;
            FileOutputStream ostream = null;

            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), 8192);
            mReq = new HttpGet(mSrcUrl);
            mReq.addHeader("Accept-Encoding", "gzip");
            setupRequest(mReq);

            if (mSrcBasicAuth != null) {
                mReq.addHeader("Authorization", "Basic " + mSrcBasicAuth);
            }

            // mBytesRead is above 0 only when a part file was found at construction or an earlier
            // task already wrote bytes.
            boolean resume = mBytesRead > 0;
            if (resume) {
                // The part file must have the same size as mBytesRead, else we cannot resume correctly.
                if (mBytesRead != mPartFile.length()) {
                    Log.w("KA mobil", "Resuming download failed: part file size was " + mPartFile.length() + " (expected " + mBytesRead + "): " + mPartFile.getAbsolutePath());
                    // Example: part file 1000 bytes but mBytesRead 1500 restarts at 0 and the part
                    // file is overwritten, as resume is now false.
                    mBytesRead = 0;
                    resume = false;
                }
            }
            // Example: mBytesRead 1000 sends "Range: bytes=1000-".
            if (resume) {
                // Specifies from which byte offset is read (inclusive)
                mReq.addHeader("Range", "bytes=" + mBytesRead + "-");
            }

            try {
                HttpResponse resp = httpClient.execute(mReq);
                // The state turns RUNNING only once a response has arrived, so it stays PENDING or
                // PAUSED while connecting.
                mState = State.RUNNING;
                HttpEntity entity = resp.getEntity();
                istream = entity.getContent();

                int statusCode = resp.getStatusLine().getStatusCode();
                if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                    throw new IllegalStateException("Server responded with status " + resp.getStatusLine());
                }

                // A server that ignores the Range header answers 200 without Content-Range, which
                // fails here instead of appending the whole file to the part file.
                if (resume) {
                    // Ensure the range starts where we last left
                    String HEADER_CONTENT_RANGE = "Content-Range";
                    Header contentRange = resp.getFirstHeader(HEADER_CONTENT_RANGE);
                    if (contentRange == null) {
                        // If the Range request is valid (i.e. start <= end <= content-length),
                        // then this should not happen.
                        throw new IllegalStateException("Expected '" + HEADER_CONTENT_RANGE + "' header after resuming a download");
                    }
                    String contentRangeVal = contentRange.getValue();
                    // Example: "bytes 1000-4999/5000" gives 1000 as group 1; only the start is
                    // checked, not the end or the total.
                    Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRangeVal);
                    if (!m.find()) {
                        throw new IllegalStateException("Parsing '" + HEADER_CONTENT_RANGE + "' header failed: " + contentRangeVal);
                    }

                    long start = Long.parseLong(m.group(1));
                    if (start != mBytesRead) {
                        // Appending this range would corrupt the part file
                        throw new IllegalStateException("Expected '" + HEADER_CONTENT_RANGE + "' header to start at " + mBytesRead + ", but received " + start);
                    }

                    // Everything checks out, append to the existing part file
                    ostream = new FileOutputStream(mPartFile, true);
                } else {
                    // Start a new part file
                    ostream = new FileOutputStream(mPartFile, false);
                }

                Header enc = entity.getContentEncoding();
                boolean gziped = enc != null && enc.getValue().equalsIgnoreCase("gzip");
                // With gzip the GET's Content-Length counts compressed bytes while mBytesRead
                // counts unzipped bytes, so the total comes from a HEAD request that adds no
                // Accept-Encoding of its own.
                if (gziped) {
                    // Get the total length via a separate HTTP HEAD request
                    mBytesTotal = requestContentLength();

                    istream = new GZIPInputStream(istream);
                } else {
                    // If the length is unknown, entity.getContentLength() returns a negative value
                    long contentLength = entity.getContentLength();
                    mBytesTotal = contentLength < 0 ? -1 : mBytesRead + contentLength;
                }

                byte buffer[] = new byte[8192];
                int bytesRead = 0;
                // Cancellation is checked once per 8192-byte chunk, so pause or cancel stops
                // between chunks; the loop ends when read returns -1 or 0.
                while (!isCancelled() && (bytesRead = istream.read(buffer)) > 0) {
                    ostream.write(buffer, 0, bytesRead);
                    mBytesRead += bytesRead;
                }

            } catch (Exception exc) {
                // Errors, including the IllegalStateExceptions above, are handed to onPostExecute
                // through mExc, since doInBackground runs off the UI thread.
                mExc = exc;
            } finally {
                IOUtils.closeQuietly(istream);
                IOUtils.closeQuietly(ostream);
                httpClient.close();
                if (mState == State.CANCELLED) {
                    if (!mPartFile.delete()) {
                        Log.w("KA mobil", "Deleting cancelled download file failed: " + mPartFile.getAbsolutePath());
                    }
                }
            }
            // The part file is returned even after an error, keeping the bytes already written for
            // a later resume; onPostExecute checks mExc first.
            return mPartFile;
        }

        public void cancel() {
            cancel(true);
            // cancel(true) only interrupts the thread; aborting the request also unblocks a socket
            // read in progress.
            if (mReq != null) mReq.abort();
        }

        @Override protected void onPostExecute(File partFile) {
            // Cleared first so that start(), e.g. from the delayed retry, can create a new task.
            mDownloadTask = null;

            if (mExc != null) {
                // A ClientProtocolException does not call onFail; it schedules a retry, which only
                // starts if the state is still RUNNING, so a pause or cancel in between drops it.
                if (mExc instanceof ClientProtocolException) {
                    // It is thrown before any response, while the state is still PENDING or PAUSED.
                    mState = State.RUNNING;
                    // Try again in a few minutes
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (mState == State.RUNNING) {
                                start();
                            }
                        }
                    }, 1000 * 60 * 10); // 10 min
                } else {
                    mState = State.FAILED;
                    onFail(mExc);
                }
            } else if (partFile != null) {
                // If the dest file is already existing (e.g. from a previous download), delete it first
                if (mDestFile.exists()) {
                    // If the delete fails the dest file still exists, so the rename below is
                    // skipped and onFail is called only once.
                    if (!mDestFile.delete()) {
                        mState = State.FAILED;
                        onFail(new IOException("Failed to delete file " + mDestFile.getAbsolutePath()));
                    }
                }

                if (!mDestFile.exists()) {
                    if (partFile.renameTo(mDestFile)) {
                        mState = State.SUCCEEDED;
                        onDone(mDestFile);
                    } else {
                        mState = State.FAILED;
                        onFail(new IOException("Failed to rename file " + partFile.getAbsolutePath() + " to " + mDestFile.getName()));
                    }
                }
            }
        }

        /**
         * Sends a HEAD request to retrieve the content length.
         */
        private long requestContentLength() throws Exception {
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
            HttpHead head = new HttpHead(mSrcUrl);
            setupRequest(head);
            if (mSrcBasicAuth != null) {
                head.addHeader("Authorization", "Basic " + mSrcBasicAuth);
            }
            try {
                HttpResponse resp = httpClient.execute(head);
                // Without a Content-Length header the total stays unknown (-1).
                Header contentLength = resp.getFirstHeader("Content-Length");
                return contentLength != null ? Long.valueOf(contentLength.getValue()) : -1;
            } finally {
                httpClient.close();
            }
        }

    }

}
