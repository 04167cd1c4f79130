/*
 * Loads JSON documents and files over HTTP through one shared AsyncHttpClient and returns the
 * results as promises. Each call builds a fresh request that asks for gzip and adds a Basic
 * Authorization header when basicAuth is non-null. JSON is resolved from inside the response
 * processor, so the delegate only has to handle errors. Files are streamed into the target file
 * and resolved with that file. For files, an error handler aborts the request held in a shared
 * one-slot array.
 */
package com.js.kamobil.network;

import com.js.kamobil.Util;
import com.js.kamobil.data.ServiceClient;
import com.js.kamobil.util.Profiler;
import com.garteren.android.asynchttp.AsyncHttpClient;
import com.garteren.android.asynchttp.AsyncHttpRequest;
import com.garteren.android.asynchttp.AsyncResponseHandler;
import com.garteren.android.asynchttp.AsyncResponseProcessor;
import com.garteren.android.map.remote.io.JSONRequest;

import de.syreria.promise.Deferred;
import de.syreria.promise.Promise;
import de.syreria.promise.PromiseErrorHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * Implements {@link ServiceClient} on top of {@link AsyncHttpClient}.
 */
public class ServiceClientImpl implements ServiceClient {

    /**
     * Created once in the constructor and shared by every loadJson and loadFile call.
     */
    private AsyncHttpClient mHttpClient;

    public ServiceClientImpl() {
        mHttpClient = new AsyncHttpClient(null);
    }

    /**
     * Passes remoteIsGzip as false, so the body is parsed exactly as it is read.
     */
    @Override public Promise<JSONObject> loadJson(final String jsonUrl, final String basicAuth, Profiler profiler) {
        return loadJson(jsonUrl, basicAuth, false, profiler);
    }

    /**
     * A malformed jsonUrl throws IllegalStateException synchronously from this call; it is not
     * turned into a rejected promise.
     */
    @Override public Promise<JSONObject> loadJson(final String jsonUrl, final String basicAuth, final boolean remoteIsGzip, final Profiler profiler) {
        final Deferred<JSONObject> deferred = new Deferred<>();

        // Create a new request for each call of this method
        final URI uri;
        try {
            uri = new URI(jsonUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Unexpected URI excpetion", e);
        }
        // The anonymous subclass hooks into two steps. It adds headers when the request is built,
        // and it resolves the deferred as soon as the body has been parsed.
        final JSONRequest req = new JSONRequest(uri, mHttpClient) {
            @Override protected HttpUriRequest createUriRequest() {
                HttpUriRequest httpUriReq = super.createUriRequest();
                httpUriReq.addHeader("Accept-Encoding", "gzip");
                if (basicAuth != null) {
                    httpUriReq.addHeader("Authorization", "Basic " + basicAuth);
                }
                return httpUriReq;
            }
            @Override public Object processResponse(AsyncHttpRequest request, HttpResponse response,
                    InputStream istream, byte[] responseBody) throws Exception {
                // remoteIsGzip means the payload itself is gzip data, so the stream is unwrapped
                // here. This is separate from the Accept-Encoding header added in
                // createUriRequest.
                InputStream responseRead = remoteIsGzip ? new GZIPInputStream(istream) : istream;
                JSONObject json = (JSONObject) super.processResponse(request, response, responseRead, responseBody);
                // The profiler point is recorded only after parsing succeeds, just before the
                // promise resolves.
                if (profiler != null) profiler.addPoint("Loaded " + jsonUrl);
                deferred.resolve(json);
                return json;
            }
        };
        req.setDelegate(new JSONRequest.JSONRequestDelegate() {
            @Override public void processError(JSONRequest request, Exception e) {
                // The URL is wrapped into the message so callers can tell which load failed; the
                // original exception stays as the cause.
                deferred.reject(new Exception("Loading failed: " + jsonUrl, e));
            }

            @Override public void processResult(JSONRequest request, Object result) {
                // The result is delivered via the deferred in processResponse
            }
        });
        // Start the request on the UI thread
        Util.getUiExecutor().execute(new Runnable() {
            @Override public void run() {
                // loadJson returns the promise at once, while the request starts later on the UI
                // executor.
                req.start();
            }
        });
        return deferred.getPromise();
    }

    @Override public Promise<File> loadFile(final String fileUrl, final String basicAuth,
            final boolean remoteIsGzip, final File targetFile, final Profiler profiler) {

        final URI uri;
        try {
            uri = new URI(fileUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Unexpected URI excpetion", e);
        }

        // Holds the running request so that it can be aborted on error
        final AsyncHttpRequest[] asyncHttpRequest = new AsyncHttpRequest[1];
        // The promise body runs on the UI executor. It must resolve or reject through the resolver
        // from the response handlers.
        Promise<File> promise = new Promise<File>(Util.getUiExecutor()) {
            @Override protected void execute(final Resolver<File> resolver) throws Exception {
                HttpUriRequest httpUriReq = new HttpGet(uri);
                httpUriReq.addHeader("Accept-Encoding", "gzip");
                if (basicAuth != null) {
                    httpUriReq.addHeader("Authorization", "Basic " + basicAuth);
                }

                // The request is stored in the slot before it executes, so the error handler can
                // abort a request that is still running.
                asyncHttpRequest[0] = new AsyncHttpRequest(httpUriReq, new AsyncResponseProcessor() {
                    @Override public Object processResponse(AsyncHttpRequest request, HttpResponse response,
                            InputStream istream, byte[] responseBody) throws Exception {
                        // Any earlier target file is removed first. If deletion fails, the
                        // IOException ends processing before anything is written.
                        if (targetFile.exists()) {
                            if (!targetFile.delete()) {
                                throw new IOException("Deleting old download file failed: " + targetFile.getAbsolutePath());
                            }
                            if (profiler != null) profiler.addPoint("Deleted old download file");
                        }
                        InputStream is = null;
                        FileOutputStream fos = null;
                        try {
                            is = remoteIsGzip ? new GZIPInputStream(istream) : istream;
                            // The output stream truncates the file, and IOUtils.copy writes the
                            // whole body in one pass.
                            fos = new FileOutputStream(targetFile);
                            IOUtils.copy(is, fos);
                        } finally {
                            IOUtils.closeQuietly(fos);
                            // Closing the GZIPInputStream frees its inflater; it also closes
                            // istream, which the HTTP client may close once more.
                            if (is != istream) {
                                IOUtils.closeQuietly(is);
                            }
                        }
                        // The processor's result is unused: handleResponse resolves with
                        // targetFile itself.
                        return null;
                    }
                }, new AsyncResponseHandler() {
                    @Override public void handleResponse(AsyncHttpRequest request, HttpResponse response, Object result) throws Exception {
                        if (profiler != null) profiler.addPoint("Loaded " + uri);
                        resolver.resolve(targetFile);
                    }
                    @Override public void handleError(AsyncHttpRequest request, Exception e) throws Exception {
                        // Exceptions from the processor, such as the delete failure above, are
                        // rejected here unchanged, without extra context.
                        resolver.reject(e);
                    }
                });
                mHttpClient.execute(asyncHttpRequest[0]);
            }
        };
        PromiseErrorHandler errorHandler = new PromiseErrorHandler() {
            @Override public void onError(Throwable error) {
                // The slot is still null when execute failed before creating the request, so there
                // is nothing to abort.
                if (asyncHttpRequest[0] != null) asyncHttpRequest[0].abort();
            }
        };
        // The error handler is registered on the background executor, so the abort does not run on
        // the UI thread.
        return promise.onError(Util.getBackgroundExecutor(), errorHandler);
    }

}
