/*
 * Downloads a URL into a ".part" file beside the destination file on an AsyncTask, then renames it
 * to the destination and reports through onDone or onFail. The state and byte counters are
 * volatile because the background thread writes them while callers read them. pause and cancel
 * stop the running task, and resume or start creates a new one. A resumed download sends a Range
 * header from the bytes already read and checks that the Content-Range start matches. Subclasses
 * can add headers to both the GET and the HEAD request through setupRequest.
 */
package com.js.kamobil.util;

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
import java.io.OutputStream;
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

public abstract class Download {

	public enum State {
		PENDING, RUNNING, PAUSED, SUCCEEDED, FAILED, CANCELLED
	}


	private DownloadTask mDownloadTask;
	/**
	 * A total of -1 means the size is unknown.
	 */
	private volatile long mBytesTotal = -1;
	private volatile long mBytesRead = 0;
	private volatile State mState = State.PENDING;

	private String mSrcUrl;
	private String mSrcBasicAuth;
	private File mPartFile;
	private File mDestFile;


	/**
	 * With resume, an existing part file is kept and its length becomes the bytes already read.
	 * Otherwise it is deleted, and if that fails the state becomes FAILED and no task starts.
	 * initialPause leaves the download PAUSED until resume() is called.
	 */
	public Download(String srcUrl, String srcBasicAuth, File destFile, boolean resume, boolean initialPause) {
		mSrcUrl = srcUrl;
		mSrcBasicAuth = srcBasicAuth;
		mDestFile = destFile;
		mPartFile = new File(destFile.getAbsolutePath() + ".part");

		if (mPartFile.exists()) {
			if (resume) {
				mBytesRead = mPartFile.length();
			} else {
				if (!mPartFile.delete()) {
					mState = State.FAILED;
					onFail(new IOException("Failed to delete file " + mPartFile.getAbsolutePath()));
					return;
				}
			}
		}

		if (initialPause) {
			mState = State.PAUSED;
		} else {
			start();
		}
	}

	/**
	 * Does nothing while a task exists. On Honeycomb and later the thread pool executor is used so
	 * several downloads can run in parallel instead of one after another.
	 */
	@SuppressLint("NewApi")
	private void start() {
		if (mDownloadTask == null) {
			mDownloadTask = new DownloadTask();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				mDownloadTask.execute();
			} else {
				mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * The part file and the bytes read are kept, so a later start resumes from them.
	 */
	private void stop() {
		if (mDownloadTask != null) {
			mDownloadTask.cancel();
			mDownloadTask = null;
		}
	}

	public State getState() {
		return mState;
	}

	public boolean isFinished() {
		return mState == State.SUCCEEDED ||
				mState == State.FAILED ||
				mState == State.CANCELLED;
	}

	public long getBytesTotal() {
		return mBytesTotal;
	}

	public long getBytesRead() {
		return mBytesRead;
	}

	public void pause() {
		if (!isFinished()) {
			stop();
			mState = State.PAUSED;
		}
	}

	public void resume() {
		if (mState == State.PAUSED) {
			start();
		}
	}

	public void cancel() {
		// The state is set before stopping so the background finally block sees CANCELLED and
		// deletes the part file.
		if (!isFinished()) {
			mState = State.CANCELLED;
			stop();
		}
	}

	/**
	 * Called before the Authorization header is added; the default adds nothing.
	 */
	public void setupRequest(HttpRequest req) {
	}

	public abstract void onDone(File file);

	public abstract void onFail(Exception e);


	private class DownloadTask extends AsyncTask<Void, Void, File> {

		/**
		 * Carries a failure from the background thread to onPostExecute.
		 */
		private Exception mExc;
		private HttpGet mReq;

		/**
		 * @return The part file the downloaded bytes were written to. It is renamed to the destination file once the
		 * download has finished.
		 */
		@Override
		protected File doInBackground(Void... args) {
			AndroidHttpClient client = AndroidHttpClient.newInstance(null);
			HttpConnectionParams.setSocketBufferSize(client.getParams(), 8 * 1024);

			mReq = new HttpGet(mSrcUrl);
			mReq.addHeader("Accept-Encoding", "gzip");
			setupRequest(mReq);

			if (mSrcBasicAuth != null) {
				mReq.addHeader("Authorization", "Basic " + mSrcBasicAuth);
			}

			boolean resume = mBytesRead > 0;
			// If the part file no longer matches the counter, the download restarts from zero,
			// without a Range header and overwriting the file.
			if (resume && mBytesRead != mPartFile.length()) {
				Log.w("KA mobil",
						"Resuming download failed: part file size was " + mPartFile.length() + " (expected " + mBytesRead + "): " + mPartFile.getAbsolutePath());
				mBytesRead = 0;
				resume = false;
			}
			if (resume) {
				// For example 1500 bytes already read gives "bytes=1500-".
				mReq.addHeader("Range", "bytes=" + mBytesRead + "-");
			}

			InputStream in = null;
			OutputStream out = null;

			try {
				HttpResponse res;
				HttpEntity entity;
				try {
					res = client.execute(mReq);
					// RUNNING is set only once a response has arrived.
					mState = State.RUNNING;
					entity = res.getEntity();
					in = entity.getContent();

					int statusCode = res.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
						throw new IllegalStateException("Server responded with status " + res.getStatusLine());
					}

					// For example "bytes 1500-9999/10000" passes only if 1500 bytes were already
					// read.
					if (resume) {
						Header contentRangeHeader = res.getFirstHeader("Content-Range");
						String contentRange = contentRangeHeader != null ? contentRangeHeader.getValue() : null;
						if (contentRange == null) {
							throw new IllegalStateException("Expected 'Content-Range' header after resuming a download");
						}

						Matcher m = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(contentRange);
						if (m.find()) {
							long start = Long.parseLong(m.group(1));
							if (start != mBytesRead) {
								throw new IllegalStateException("Expected 'Content-Range' header to start at " + mBytesRead + ", but received " + start);
							}
						} else {
							throw new IllegalStateException("Parsing 'Content-Range' header failed: " + contentRange);
						}
					}

					// Appends when resuming, otherwise truncates.
					out = new FileOutputStream(mPartFile, resume);
				} catch (Exception e) {
					// The error is handled in onPostExecute before the returned file is looked at.
					mExc = e;
					return mPartFile;
				}

				try {
					boolean gzip = false;
					Header encHeader = entity.getContentEncoding();
					if (encHeader != null  &&  encHeader.getValue().equalsIgnoreCase("gzip")) {
						gzip = true;
					}

					// With gzip the entity length is the compressed size, so the total comes from
					// a separate HEAD request.
					if (gzip) {
						mBytesTotal = requestContentLength();
						in = new GZIPInputStream(in);
					} else {
						long contentLength = entity.getContentLength();
						// Adds the bytes already read, so 1500 read plus a remaining length of
						// 8500 gives 10000.
						mBytesTotal = contentLength < 0 ? -1 : mBytesRead + contentLength;
					}

					byte[] buffer = new byte[8 * 1024];
					// The counter grows by the bytes written, which are decompressed when gzip is
					// used.
					while (!isCancelled()) {
						int bytesRead = in.read(buffer);
						if (bytesRead <= 0) {
							break;
						}
						out.write(buffer, 0, bytesRead);
						mBytesRead += bytesRead;
					}
				} catch (Exception e) {
					mExc = e;
				}
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);

				client.close();

				// Only a cancel deletes the part file; a pause keeps it for resuming.
				if (mState == State.CANCELLED) {
					if (!mPartFile.delete()) {
						Log.w("KA mobil", "Deleting cancelled download file failed: " + mPartFile.getAbsolutePath());
					}
				}
			}

			return mPartFile;
		}

		public void cancel() {
			// Aborting the request unblocks a read that would otherwise wait.
			cancel(true);
			if (mReq != null) {
				mReq.abort();
			}
		}

		/**
		 * AsyncTask skips this after a cancel, so a paused or cancelled task reports nothing here.
		 * Clearing the task lets start create a new one.
		 */
		@Override
		protected void onPostExecute(File downloadFile) {
			mDownloadTask = null;

			if (mExc != null) {
				if (mExc instanceof ClientProtocolException) {
					// It is thrown before any response, while the state is still PENDING or PAUSED.
					mState = State.RUNNING;
					// Retry the download after ten minutes
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// A pause or cancel during the wait changes the state, so the retry is
							// skipped.
							if (mState == State.RUNNING) {
								start();
							}
						}
					}, 10 * 60 * 1000);
				} else {
					mState = State.FAILED;
					onFail(mExc);
				}
			} else if (downloadFile != null) {
				// Remove old destination file and rename part file
				if (mDestFile.exists() && !mDestFile.delete()) {
					mState = State.FAILED;
					onFail(new IOException("Failed to delete file " + mDestFile.getAbsolutePath()));
				}

				// If the delete above failed, the destination still exists, so only that failure
				// is reported.
				if (!mDestFile.exists()) {
					if (downloadFile.renameTo(mDestFile)) {
						mState = State.SUCCEEDED;
						onDone(mDestFile);
					} else {
						mState = State.FAILED;
						onFail(new IOException("Failed to rename file " + downloadFile.getAbsolutePath() + " to " + mDestFile.getName()));
					}
				}
			}
		}

		/**
		 * Uses its own client for a HEAD request with the same hook and authorization. A
		 * non-numeric Content-Length throws, and the caller stores that exception as the download
		 * failure.
		 */
		private long requestContentLength() throws Exception {
			AndroidHttpClient client = AndroidHttpClient.newInstance(null);
			HttpHead req = new HttpHead(mSrcUrl);
			setupRequest(req);
			if (mSrcBasicAuth != null) {
				req.addHeader("Authorization", "Basic " + mSrcBasicAuth);
			}
			try {
				HttpResponse res = client.execute(req);
				// Without a Content-Length header the total stays unknown (-1).
				Header contentLength = res.getFirstHeader("Content-Length");
				return contentLength != null ? Long.valueOf(contentLength.getValue()) : -1;
			} finally {
				client.close();
			}
		}
	}

}
