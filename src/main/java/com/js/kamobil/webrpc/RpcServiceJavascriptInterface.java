/*
 * Bridges page JavaScript in a WebView to a native RpcService. Script calls exec with a request
 * id, a method name and a JSON array of arguments. exec wraps the id in a callback context and
 * passes the parsed arguments to the service, turning any exception into an error reply. Each
 * reply becomes a javascript: URL that calls onRpcResponse on the named client object. Once a
 * context has sent a reply, any later reply for it is dropped.
 */
package com.js.kamobil.webrpc;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.js.kamobil.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class RpcServiceJavascriptInterface {

    private String rpcClientName;
    private RpcService rpcService;
    private WebView webView;


    public RpcServiceJavascriptInterface(WebView webView, String interfaceName, String rpcClientName, RpcService rpcService) {
        this.webView = webView;
        this.rpcClientName = rpcClientName;
        this.rpcService = rpcService;
        // Fields are assigned before registering, so page script cannot reach exec with an unset
        // service.
        webView.addJavascriptInterface(this, interfaceName);
    }


    /**
     * Can be called from javascript to execute some native stuff.
     */
    @JavascriptInterface
    public void exec(int reqId, String methodName, String argumentsAsJson) {
        // A reqId of -1 never gets an answer, because -1 is the mark for an already sent reply.
        CallbackContext callbackContext = new CallbackContextImpl(reqId);
        try {
            // The boolean from execute is not used, so a reply comes only if the service calls
            // callbackContext.
            rpcService.execute(methodName, new JSONArray(argumentsAsJson), callbackContext);
        } catch (Exception e) {
            Log.e("KA mobil", "Calling RPC method " + methodName + " failed", e);
            // If the service had already replied before throwing, this error is dropped.
            callbackContext.error(e.getMessage());
        }
    }


    private class CallbackContextImpl implements CallbackContext {

        // a callbackId is set to -1 after the response has been sent.
        private int callbackId;

        CallbackContextImpl(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void error(String errorValue) {
            // The error text is quoted as a JSON string literal, and the result slot stays null.
            send(JSONObject.quote(errorValue), null);
        }

        @Override
        public void success() {
            send(null, null);
        }

        @Override
        public void success(JSONObject result) {
            send(null, result == null ? null : result.toString());
        }

        @Override
        public void success(JSONArray result) {
            send(null, result == null ? null : result.toString());
        }

        @Override
        public void success(String result) {
            // A null result from any overload sends the script literal null, the same as
            // success().
            send(null, result == null ? null : JSONObject.quote(result));
        }

        @Override
        public void success(Number result) {
            send(null, result == null ? null : result.toString());
        }

        /**
         * Both arguments are JSON text or null, and null concatenates as the word null. For
         * example, success(5) with id 3 produces onRpcResponse(3,null,5).
         */
        private void send(final String errorJsonEncoded, final String argumentsJsonEncoded) {
            // exec runs on the WebView's JavaScript bridge thread, while loadUrl is run through
            // Util's executor instead.
            Util.getUiExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The check and the reset run together inside this task, so a send that runs
                    // after the first finds -1 and does nothing.
                    if (callbackId != -1) {
                        // onRpcResponse(callbackId, error, result) in javascript. A javascript URL
                        // is percent-decoded before it runs, so each '%' is sent as "%25".
                        webView.loadUrl(("javascript:" + rpcClientName + ".onRpcResponse(" + callbackId + "," + errorJsonEncoded + "," + argumentsJsonEncoded + ")").replace("%", "%25"));
                        callbackId = -1; // call only one time
                    }
                }
            });
        }
    }
}
