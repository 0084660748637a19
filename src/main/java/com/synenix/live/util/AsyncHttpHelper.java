/*
 * Sends asynchronous HTTP requests through a shared OkHttp client and delivers the results on the
 * Android main thread. Each public entry point picks a host, either the switchable serverHost or a
 * URL the caller supplies. It turns RequestParams into a query string or a multipart form body,
 * adds fixed device headers and enqueues the call. Every enqueued call is kept in a set that only
 * the main thread touches, from enqueue until its callback runs, so cancelAll can cancel whatever
 * is still pending. Response bodies are parsed as JSON or passed on as text and reported through
 * OnHttpListener; failures arrive as an object holding an "error" message.
 */
package com.synenix.live.util;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cj.lib.app.http.HttpClient;
import com.cj.lib.app.util.AppLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpHelper {
    public static final String HTTP_SCHEME = "http://";
    public static final String HTTPS_SCHEME = "https://";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built helper.
     */
    private static volatile AsyncHttpHelper instance;
    static final String TAG = AsyncHttpHelper.class.getSimpleName();
    private HttpClient httpClient;
    private Handler handler;

    private static String testHost = "test.service.example";

    /**
     * Assigned once, in the static block below, when the class loads.
     */
    private static String releaseHost;

    static {
        if (MultiPackgeUtil.isYuebei()) {
            releaseHost = "primary.service.example";
        } else {
            releaseHost = "secondary.service.example";
        }
    }

    /**
     * Static initializers run in textual order, so the block above has already set releaseHost.
     * Moving this line above that block would leave serverHost null.
     */
    private static String serverHost = releaseHost;
    /**
     * Only read or changed inside runnables posted to the main-thread handler, so this HashSet,
     * which is not thread-safe, is only ever touched from one thread.
     */
    private Set<Call> calls = new HashSet<>();

    private AsyncHttpHelper() {
        httpClient = HttpClient.create(10L);
        // Bound to the main looper; every listener callback and every change to the calls set runs
        // on this thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Double-checked locking: the unsynchronized first check avoids taking the lock once the
     * singleton exists, and the second check stops two racing threads from each building a helper.
     */
    public static AsyncHttpHelper getInstance() {
        if (instance == null) {
            synchronized (AsyncHttpHelper.class) {
                if (instance == null) {
                    instance = new AsyncHttpHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Static and read at request time, so it changes the host for every later request. Calls
     * already enqueued keep the URL they were built with.
     */
    public static void setTestServer(boolean isTest) {
        serverHost = isTest ? testHost : releaseHost;
    }

    public String getServerUrl() {
        return serverHost;
    }

    /**
     * True only while serverHost is the same string as testHost; after setReleaseServerUrl with
     * any other value it returns false.
     */
    public static boolean isTest() {
        return testHost.equals(serverHost);
    }

    /*
          * 发送get请求
         */
    public void get(String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        // OkHttp runs these callbacks on its own worker thread, so each outcome is handed to the
        // main thread through notifySuccess or notifyFailure. There are three failure outcomes: a
        // transport error, a non-2xx status, or a body that is not a JSON object.
        enqueueGet(httpClient, serverHost, url, params, false, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure(errorResponse("网络异常: " + e.toString()), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                // The body is never read on this branch, so the response is closed explicitly; on
                // the success branch string() reads the body and closes it.
                if (!response.isSuccessful()) {
                    notifyFailure(errorResponse("http状态错误, http code: " + response.code()), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        // Needs a top-level JSON object; a JSON array or plain text throws here
                        // and is reported as a parse error.
                        JSONObject jsonObject = new JSONObject(responseStr);
                        notifySuccess(jsonObject, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(errorResponse("JSON解析异常: " + e.toString()), listener);
                    }
                }
            }
        });
    }

    /*
         * 发送post请求
         */
    public void post(String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        // Same result handling as get, but the parameters travel as a multipart form body instead
        // of a query string.
        enqueuePostToHost(httpClient, serverHost, url, params, false, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure(errorResponse("网络异常: " + e.toString()), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    notifyFailure(errorResponse("http状态错误, http code: " + response.code()), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        notifySuccess(jsonObject, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(errorResponse("JSON解析异常: " + e.toString()), listener);
                    }
                }
            }
        });
    }

    /**
     * Returns null without enqueuing anything when the parameters cannot be encoded. Otherwise the
     * query is already in the URL, so null params are passed on to executeGet.
     */
    private Call enqueueGet(HttpClient httpClient, String host, String url, RequestParams params, boolean hasHttpsServer, Callback responseHandler) {
        String requestUrl = buildGetUrl(host, url, params, hasHttpsServer);
        return requestUrl == null ? null : executeGet(httpClient, requestUrl, null, responseHandler);
    }

    /**
     * With null params the URL is used unchanged. With params, the encoded string, which starts
     * with "&", is appended to url as is.
     */
    private Call executeGet(HttpClient httpClient, String url, RequestParams params, Callback responseHandler) {
        String paramStr = getParamFormatString(params);
        if (paramStr == null) {
            return null;
        }
        String requestUrl = (params == null) ? url : (url + paramStr);
        AppLog.e("***", "get requestUrl: " + requestUrl);
        Request.Builder builder = newRequestBuilder();
        Request request = builder.url(requestUrl).build();
        final Call call = httpClient.getClient().newCall(request);
        // The add is posted to the main queue before the call is enqueued, and the callback posts
        // its remove later. Because the queue is first-in first-out, the add always runs first.
        trackCall(call);
        call.enqueue(responseHandler);
        return call;
    }

    /**
     * Posted rather than applied directly because callers and OkHttp callbacks may run on any
     * thread.
     */
    private void trackCall(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                calls.add(call);
            }
        });
    }

    private void untrackCall(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                calls.remove(call);
            }
        });
    }

    private String buildGetUrl(String host, String url, RequestParams params, boolean hasHttpsServer) {
        String paramStr = getParamFormatString(params);
        if (paramStr == null) {
            return null;
        }
        String baseUrl = hasHttpsServer ? makeHttpsAbsoluteUrl(host, url) : makeAbsoluteUrl(host, url);
        baseUrl = baseUrl + "?" + paramStr;
        return baseUrl;
    }

    /**
     * Returns "" for null or empty params and null if encoding throws, which tells callers to
     * abort. Only String values are written: File, File[] and byte[] entries are dropped. Each
     * pair gets a leading "&", and URLEncoder turns spaces into "+", so {q:"x y"} gives "&q=x+y".
     * Pair order follows HashMap iteration and is not defined.
     */
    public static String getParamFormatString(RequestParams params) {
        if (params == null || params.size() == 0) {
            return "";
        }
        HashMap<String, RequestParams.RequestParam> wrapperParams = params.getWrapperParams();
        if (wrapperParams.size() == 0) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            for (String key : wrapperParams.keySet()) {
                Object object = wrapperParams.get(key).getValue();
                if (object instanceof String) {
                    String value = String.format("%s=%s", key, URLEncoder.encode((String) object, "utf-8"));
                    sb.append("&").append(value);
                }
            }
            return sb.toString();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    /**
     * The scheme and host are joined with url here, with no query string; the parameters go into
     * the body in executePost.
     */
    private Call enqueuePostToHost(HttpClient httpClient, String host, String url, RequestParams params, boolean hasHttpsServer, Callback responseHandler) {
        String url1 = hasHttpsServer ? makeHttpsAbsoluteUrl(host, url) : makeAbsoluteUrl(host, url);
        return executePost(httpClient, url1, params, responseHandler);
    }

    private Call executePost(HttpClient httpClient, String url, RequestParams params, Callback responseHandler) {
        AppLog.e("***", "post requestUrl: " + url);
        // The body is always multipart form data, even when every parameter is a plain string.
        RequestBody requestBody = buildRequestBody(params);
        Request request = newRequestBuilder().url(url).post(requestBody).build();
        final Call call = httpClient.getClient().newCall(request);
        trackCall(call);
        call.enqueue(responseHandler);
        return call;
    }

    /**
     * The StringBuilder only feeds the log line. Keys a and b give "{a=x, b=y, }", and the replace
     * trims this to "{a=x, b=y}". OkHttp's MultipartBody.Builder requires at least one part, so
     * build() throws IllegalStateException for an empty parameter map.
     */
    private RequestBody buildRequestBody(RequestParams params) {
        HashMap<String, RequestParams.RequestParam> wrapperParams = params.getWrapperParams();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{");

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        for (String key : wrapperParams.keySet()) {
            RequestParams.RequestParam requestParam = wrapperParams.get(key);
            addMultipartPart(builder, key, requestParam);

            stringBuilder.append(key).append("=").append(requestParam.toString()).append(", ");
        }
        stringBuilder.append("}");
        String body = stringBuilder.toString().replace(", }", "}");
        AppLog.e("***", "post body: " + body);
        return builder.build();
    }

    /**
     * A File[] becomes one part per file under the same key. Every one of those parts carries the
     * shared name "file_array" as its filename.
     */
    private void addMultipartPart(MultipartBody.Builder builder, String key, RequestParams.RequestParam requestParam) {
        Object value = requestParam.getValue();
        String name = requestParam.getName();
        String mediaType = requestParam.getMediaType();
        if (value instanceof File[]) {
            File[] fileArr = (File[]) value;
            for (File file : fileArr) {
                MultipartBody.Part part = createMultipartPart(key, file, name, mediaType);
                builder.addPart(part);
            }
        } else {
            MultipartBody.Part part = createMultipartPart(key, value, name, mediaType);
            builder.addPart(part);
        }
    }

    /**
     * A String becomes a plain form field, and name and mediaType are ignored for it. A File or
     * byte[] becomes a file part that uses name as its filename. MediaType.parse returns null for
     * the "" default, so such parts carry no content type. File[] never reaches here because
     * addMultipartPart expands it first.
     */
    private MultipartBody.Part createMultipartPart(String key, Object value, String name, String mediaType) {
        MediaType type = MediaType.parse(mediaType);
        MultipartBody.Part part;
        if (value instanceof String) {
            part = MultipartBody.Part.createFormData(key, (String) value);
        } else if (value instanceof File) {
            part = MultipartBody.Part.createFormData(key, name, RequestBody.create(type, (File) value));
        } else if (value instanceof byte[]) {
            part = MultipartBody.Part.createFormData(key, name, RequestBody.create(type, (byte[]) value));
        } else {
            throw new IllegalArgumentException("the type of value should be String, File or byte[]!");
        }
        return part;
    }

    /**
     * These headers are attached to every GET and POST built by this helper.
     */
    private Request.Builder newRequestBuilder() {
        //固定参数
        return new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "1")//平台id
                .addHeader("phoneModel", Build.MODEL)//手机型号
                .addHeader("systemVersion", Build.VERSION.RELEASE);//系统版本
    }

    /**
     * Posted to the main thread, and a null listener is skipped silently. It is generic so that
     * JSONObject, JSONArray and String listeners can share it.
     */
    final <T> void notifySuccess(final T result, final OnHttpListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onHttpListener(true, result);
                }
            }
        });
    }

    final <T> void notifyFailure(final T result, final OnHttpListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onHttpListener(false, result);
                }
            }
        });
    }

    /**
     * Uses url exactly as given, with no host prefix. Encoded params are appended by executeGet
     * with a leading "&".
     */
    public void getByAbsoluteUrl(String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        executeGet(httpClient, url, params, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure(errorResponse("网络异常: " + e.toString()), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    notifyFailure(errorResponse("http状态错误, http code: " + response.code()), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        notifySuccess(jsonObject, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(errorResponse("JSON解析异常: " + e.toString()), listener);
                    }
                }
            }
        });
    }

    //https相关
    public Call httpsGet(String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        // Sends the request through the singleton's own client.
        return httpsGet(httpClient, url, params, listener);
    }

    /**
     * Lets the caller supply a different HttpClient. Returns the Call so the caller can cancel it,
     * or null when the parameters could not be encoded.
     */
    public Call httpsGet(HttpClient httpClient, String url, RequestParams params, final OnHttpListener<JSONObject> listener) {

        return enqueueGet(httpClient, serverHost, url, params, true, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure(errorResponse("网络异常: " + e.toString()), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    notifyFailure(errorResponse("http状态错误, http code: " + response.code()), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        notifySuccess(jsonObject, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(errorResponse("JSON解析异常: " + e.toString()), listener);
                    }
                }
            }
        });
    }

    public Call httpsPost(String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        // Sends the request through the singleton's own client.
        return httpsPost(httpClient, url, params, listener);
    }

    /**
     * Multipart POST on serverHost with the same JSON result handling as httpsGet. Returns the
     * Call so the caller can cancel it.
     */
    public Call httpsPost(HttpClient httpClient, String url, RequestParams params, final OnHttpListener<JSONObject> listener) {
        return enqueuePostToHost(httpClient, serverHost, url, params, true, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure(errorResponse("网络异常: " + e.toString()), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    notifyFailure(errorResponse("http状态错误, http code: " + response.code()), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        notifySuccess(jsonObject, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(errorResponse("JSON解析异常: " + e.toString()), listener);
                    }
                }
            }
        });
    }

    /**
     * Passes the body text through without parsing it. Errors are plain strings delivered with
     * success false, not JSON objects.
     */
    public void httpsPostReturnString(String url, RequestParams params, final OnHttpListener<String> listener) {
        enqueuePostToHost(httpClient, serverHost, url, params, true, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
                notifyFailure("网络异常: " + e.toString(), listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    notifyFailure("http状态错误, http code: " + response.code(), listener);
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    notifySuccess(responseStr, listener);
                }
            }
        });
    }

    /**
     * Wraps a message as {"error": message}, which failure callbacks receive with success false.
     * It is logged before being returned.
     */
    private JSONObject errorResponse(String errorMsg) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e(TAG, "response ----->" + unicodeToUtf8(error.toString()));
        return error;
    }


    public static String makeAbsoluteUrl(String host, String relativeUrl) {
        return HTTPS_SCHEME + host + relativeUrl;
    }

    public static String makeHttpsAbsoluteUrl(String host, String relativeUrl) {
        return HTTPS_SCHEME + host + relativeUrl;
    }

    /**
     * Reads the current serverHost, so the result follows setTestServer and setReleaseServerUrl.
     */
    public String makeHttpsAbsoluteUrl(String relativeUrl) {
        return HTTPS_SCHEME + serverHost + relativeUrl;
    }

    public String makeHttpAbsoluteUrl(String relativeUrl) {
        return HTTP_SCHEME + serverHost + relativeUrl;
    }


    /**
     * Returns a new empty RequestParams for null; otherwise it returns the same object.
     */
    public static RequestParams FormatRequestParams(RequestParams params) {
        if (params == null) {
            return new RequestParams();
        }
        return params;
    }

    /**
     * Maps each key to a RequestParam. Each put returns the previous value stored for that key, as
     * HashMap.put does. It also returns null when the key or value is null, in which case nothing
     * is stored.
     */
    public static class RequestParams {
        private HashMap<String, RequestParam> params;

        /**
         * Inner, non-static class, so each instance is tied to a RequestParams. The constructor
         * rejects any value that is not a String, File, File[] or byte[], and turns a null
         * mediaType into "".
         */
        public class RequestParam {
            private Object value;
            private String name;
            private String mediaType;

            public RequestParam(Object value, String name, String mediaType) {
                if (value instanceof String || value instanceof File || value instanceof File[] || value instanceof byte[]) {
                    this.value = value;
                    this.name = name;
                    if (mediaType == null) {
                        mediaType = "";
                    }
                    this.mediaType = mediaType;
                } else {
                    throw new IllegalArgumentException("the type of value should be String, File , File[] or byte[]!");
                }
            }

            /**
             * Returns the name; buildRequestBody uses this for its log line.
             */
            @Override
            public String toString() {
                return this.name;
            }

            public Object getValue() {
                return value;
            }

            public String getName() {
                return name;
            }

            public String getMediaType() {
                return mediaType;
            }

        }

        public RequestParams() {
            this.params = new HashMap<String, RequestParam>();
        }

        /**
         * The value is also stored as the name, so get(key) returns the value itself.
         */
        public RequestParam put(String key, String value) {
            if (key == null || value == null) {
                return null;
            }
            return this.params.put(key, new RequestParam(value, value, null));
        }

        /**
         * Returns the stored name, which equals the value for strings and is the file name for a
         * single file. Returns "" when the key is absent.
         */
        public String get(String key) {
            RequestParam requestParam = this.params.get(key);
            if (requestParam != null) {
                return requestParam.getName();
            } else {
                return "";
            }
        }

        public RequestParam put(String key, File file) throws FileNotFoundException {
            return put(key, file, null);
        }

        /**
         * Existence is checked when the file is added, not when the request is sent.
         */
        public RequestParam put(String key, File file, String mediaType) throws FileNotFoundException {
            if (key == null || file == null) {
                return null;
            }
            if (!file.exists()) {
                throw new FileNotFoundException("file " + file.getAbsolutePath() + " is not exist!");
            }
            return this.params.put(key, new RequestParam(file, file.getName(), mediaType));
        }

        public RequestParam put(String key, File[] files) throws FileNotFoundException {
            return put(key, files, null);
        }

        /**
         * Every file is checked before anything is stored, so one missing file throws and leaves
         * the map unchanged.
         */
        public RequestParam put(String key, File[] files, String mediaType) throws FileNotFoundException {
            if (key == null || files == null) {
                return null;
            }
            for (File file : files) {
                if (!file.exists()) {
                    throw new FileNotFoundException("file " + file.getAbsolutePath() + " is not exist!");
                }
            }
            return this.params.put(key, new RequestParam(files, "file_array", mediaType));
        }

        /**
         * No existence check is needed; fileName becomes the multipart filename.
         */
        public RequestParam put(String key, byte[] data, String fileName, String mediaType) {
            if (key == null || data == null) {
                return null;
            }
            return this.params.put(key, new RequestParam(data, fileName, mediaType));
        }

        /**
         * Returns the live map, so any change made through it alters these params.
         */
        public HashMap<String, RequestParam> getWrapperParams() {
            return this.params;
        }

        @Override
        public String toString() {
            return "WrapperParams: " + params;
        }

        public int size() {
            return this.params.size();
        }
    }

    /**
     * Always invoked on the main thread. T is the result on success, or the error value when
     * success is false.
     */
    public interface OnHttpListener<T> {

        /**
         * 返回 true 表示请求成功
         */
        void onHttpListener(boolean success, T jsonObject);
    }

    /**
     * The cancellation is posted, so it runs on the main thread after destroy returns. Clearing
     * instance makes the next getInstance build a fresh helper with a new client and an empty call
     * set.
     */
    public static synchronized void destroy() {
        instance.cancelAll();
        instance = null;
        Log.e("***", "destroy mInstance = null");
    }

    /**
     * For each cancelled call OkHttp invokes onFailure, which posts notifyFailure to the listener
     * and an untrack. Running that untrack after clear() does nothing.
     */
    private void cancelAll() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Call call : calls) {
                    call.cancel();
                }
                calls.clear();
            }
        });
    }

    /**
     * Subclasses call super first, so a call leaves the tracked set whatever the outcome.
     */
    class CallCleanupCallback implements Callback {
        @Override
        public void onFailure(Call call, IOException e) {
            untrackCall(call);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            untrackCall(call);
        }
    }

    public static String unicodeToUtf8(String str) {
        int len = str.length();
        StringBuffer out = new StringBuffer(len);
        for (int i = 0; i < len; ) {
            char aChar = str.charAt(i++);
            if (aChar == '\\') {
                aChar = str.charAt(i++);
                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;
                    for (int j = 0; j < 4; j++) {
                        aChar = str.charAt(i++);
                        switch (aChar) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + aChar - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + aChar - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + aChar - 'A';
                                break;
                            default:
                                Log.e(TAG, "Malformed   \\uxxxx   encoding.");
                        }
                    }
                    aChar = (char) value;
                } else {
                    if (aChar == 't')
                        aChar = '\t';
                    else if (aChar == 'r')
                        aChar = '\r';
                    else if (aChar == 'n')
                        aChar = '\n';
                    else if (aChar == 'f')
                        aChar = '\f';
                }
            }
            out.append(aChar);
        }
        return out.toString();
    }

    /**
     * An instance method, but it writes the static serverHost, so the change applies to every
     * request. A later setTestServer(false) restores releaseHost.
     */
    public void setReleaseServerUrl(String releaseServerUrl) {
        serverHost = releaseServerUrl;
    }

    /**
     * The url is treated as the host with an empty path, so the request goes to the https scheme
     * plus url plus "?" plus the encoded params. Transport errors, bad status codes and parse
     * errors never reach the listener; it is called only with a successfully parsed JSONArray.
     */
    public void getRemoteServerUrl(String url, RequestParams params, final OnHttpListener<JSONArray> listener) {
        enqueueGet(httpClient, url, "", params, false, new CallCleanupCallback() {
            @Override
            public void onFailure(Call call, IOException e) {
                super.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                super.onResponse(call, response);
                if (!response.isSuccessful()) {
                    response.close();
                } else {
                    String responseStr = response.body().string();
                    Log.e(TAG, "response ----->" + unicodeToUtf8(responseStr));
                    try {
                        JSONArray jsonArray = new JSONArray(responseStr);
                        notifySuccess(jsonArray, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
