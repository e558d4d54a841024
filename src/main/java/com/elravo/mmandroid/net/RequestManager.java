/*
 * Builds, signs and runs HTTP requests to the game server and delivers each outcome to a callback
 * as a map. The static helpers turn name/value pair lists into a GET or POST request, build the
 * MD5 hash string and read a response body as text. RequestManagerImpl is a replaceable singleton
 * that queues each call as a Request task on one background thread and shows a wait dialog through
 * a Handler for foreground calls. A call goes through sendRequest, which wraps its arguments in
 * RequestData and a Request. On the worker thread the Request builds the method with
 * createRequestMethod, executes it and reads the body with parseResponseToString. It then passes a
 * map holding KEY_STATUS plus KEY_RESPONSE or KEY_ERROR to the callback, and a foreground request
 * then posts hideDialog.
 */
package com.elravo.mmandroid.net;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.elravo.mmandroid.data.LiquidStorage;
import com.elravo.mmandroid.integration.Analytics;
import com.elravo.mmandroid.managers.DialogManager;
import com.elravo.mmandroid.utils.MiscFuncs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Менеджер запросов.
 */
public class RequestManager {
    /**
     * Carries a fixed message telling the caller to run init() on the UI thread before using the
     * manager.
     */
    public static class RequestManagerNotInitException extends RuntimeException {
        private static final long serialVersionUID = 6678562177262627452L;

        public RequestManagerNotInitException() {
            super("RequestManager used without initialization! Call init() in EDT-thread before use to fix the problem.");
        }
    }

    /**
     * Invoked by the wait dialog when the user cancels; the handler built in showDialog closes the
     * dialog and flags lastRequest as cancelled.
     */
    public interface RequestCancelHandle {
        void onCancel();
    }

    /** Масксимальный таймаут установки соединения */
    private static final int connectionTimeoutMillis = 10000;

    /** Таймаут на чтение */
    private static final int socketTimeoutMillis = 10000;

    /** Ключ в ответе сервера */
    public static final String KEY_STATUS = "status";

    /** Ключ в ответе сервера */
    public static final String KEY_ERROR = "textError";

    /** Ключ в ответе сервера */
    public static final String KEY_RESPONSE = "response";

    /** Значение статуса */
    public static final String STATUS_OK = "OK";

    /** Значение статуса */
    public static final String STATUS_ERROR = "error";

    /** Значение статуса */
    public static final String STATUS_NO_DATA = "no data";

    /** Константа "POST" запроса */
    public static final Boolean POST = true;

    /** Константа "GET" запроса */
    public static final Boolean GET = false;

    /** Адрес сервера по умолчанию */
    public static final String URL_NETWORK = "http://game-server.example/ep.php";

    public static final String URL_POSTFB = "http://game-server.example/fbAddPost.php";

    /** Адрес сервера для статистики */
    public static final String URL_STAT = "http://game-server.example/stat.php";

    public static final String URL_CHEATS = "http://game-server.example/pub/gifts.php";

    public static final String URL_BLOG = "http://game-server.example/blog.php";

    public static final String URL_MORE_GAMES = "http://game-server.example/moregames.php";

    /** Секретная строка */
    public final static String SALT = "SALT_PLACEHOLDER";

    /** Http Клиент */
    protected static HttpClient httpClient;

    /**
     * Returns null instead of throwing when building fails, so Request.run can report the failure
     * through the callback. For POST, the first pair named "action" picks the endpoint suffix, and
     * the pairs are sent as a UTF-8 form body with HTTP/1.1 and a 100-connection limit. For GET,
     * the pairs are URL-encoded into the query string.
     */
    public static  HttpRequestBase createRequestMethod(String URL, Boolean isPost, List<NameValuePair> nameValuePairs) {
        HttpRequestBase result;

        try {
            if (isPost) {
                String action = null;

                for (NameValuePair p : nameValuePairs) {
                    if (p.getName().equals("action")) {
                        action = p.getValue();
                        break;
                    }
                }

                // Example: URL "…/ep.php" with pair action=buy becomes "…/ep.php?m=buy"; without
                // an action pair the URL is used unchanged, while the action pair is still sent in
                // the body.
                result = new HttpPost((action != null) ? URL + "?m=" + action : URL);

                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, socketTimeoutMillis);
                HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
                ConnManagerParams.setMaxTotalConnections(params, 100);
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                result.setParams(params);

                ((HttpPost)result).setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

                //TODO: debug result
                InputStream in = ((HttpPost)result).getEntity().getContent();
                // UrlEncodedFormEntity keeps its content in memory, so reading it back here for
                // the log leaves the body that is later sent intact.
                byte[] bts = new byte[in.available()];
                in.read(bts);
                Log.d("RequestManager|createRequestMethod", "POST " + new String(bts));
                in.close();
            }
            else {
                // Pairs action=a and id=5 give URL + "?action=a&id=5"; an empty list still appends
                // a bare "?".
                result = new HttpGet(URL + "?" + URLEncodedUtils.format(nameValuePairs, "UTF-8"));

                final HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
                HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
                result.setParams(params);
                Log.d("RequestManager|createRequestMethod", "GET " + result.getRequestLine().toString());
            }
        }
        catch (Exception e) {
            Log.e("HTTPClientMHouse|createRequestMethod", "Error creating a query on a given data. " + e.toString());
            return null;
        }
        return result;
    }

    /**
     * Uses whatever instance get() returns at call time, so a mock set through useMock or a fresh
     * one from init is picked up. This form sends a foreground request with the wait dialog.
     */
    public static void sendRequest(String URL, List<NameValuePair> nameValuePairs, Boolean isPost, IHTTPCallback callback) {
        RequestManagerImpl.get().sendRequest(URL, nameValuePairs, isPost, callback);
    }

    public static void sendRequest(String URL, List<NameValuePair> nameValuePairs, Boolean isPost, boolean background, IHTTPCallback callback) {
        RequestManagerImpl.get().sendRequest(URL, nameValuePairs, isPost, background, callback);
    }

    /**
     * Lines are joined without separators, so a body "a\nb" comes back as "ab". The reader uses
     * the platform default charset. Any failure, such as a missing entity, is logged and yields
     * null, which Request.run reports as a parse error.
     */
    public static String parseResponseToString(HttpResponse response) {
        String result;

        try {
            InputStream in = response.getEntity().getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder str = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null)
                str.append(line);

            in.close();

            result = str.toString();
        }
        catch (Exception error) {
            Log.e("HTTPClientMHouse|parseResponseToString", "Error parsing response request to String. " + error.toString());
            result = null;
        }

        return result;
    }

    /** Кодирует строку в MD5 */
    public static String md5(String s) {
        return MiscFuncs.md5(s);
    }

    /** Преобразует в список пар параметров {@link NameValuePair} в строку в виде запроса "key1=value1&key2=value2" */
    public static String listNameValuePairToString(List<NameValuePair> nameValuePairs, Boolean isAmpersand) {
        // Values are not URL-encoded. With isAmpersand, [a=1, b=2] gives "a=1&b=2&" with a
        // trailing ampersand. Otherwise only the values are joined, giving "12". An empty list
        // gives "".
        String result = "";

        for (NameValuePair param : nameValuePairs)
            if (isAmpersand)
                result = result.concat(param.getName() + "=" + param.getValue()).concat("&");
            else
                result = result.concat(param.getValue());

        return result;
    }

    /** Из списка пар параметров создает строку "action&key1=value1&key2=value2", начиная со значения параметра действия (action) */
    public static String getStringFromAction(List<NameValuePair> nameValuePairs) {
        // Pairs are skipped until a pair named action sets a non-empty prefix; later pairs are
        // appended URL-encoded, and null values become empty. Example: [x=9, action=buy, id=5,
        // note=a b] gives "buy&id=5&note=a+b". A list with no such action pair gives "".
        String result = "";

        try {
            for (NameValuePair param : nameValuePairs) {
                if ((result.length() == 0) && (param.getName().equals("action")))
                    result = param.getValue();
                else
                    if (result.length() > 0)
                        result = result + "&" + param.getName() + "=" + ((param.getValue() == null) ? "" :
                                    URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        catch (Exception e) {
            // Any encoding failure empties the result, so the hash is then computed over the other
            // parts alone.
            Log.e("RequestManager|getStringFromAction", "Error calculate MD5 hash request.");
            result = "";
        }

        return result;
    }

    /** Расчитывает хеш запроса и добавляет его первым параметром */
    public static void hashMD5(ArrayList<NameValuePair> listParams, String rand) {
        // The hash covers only pairs already in the list, so it must be computed after every pair
        // in the action string is added. Inserting at index 0 puts the hash first, before the
        // action pair, so it is not itself part of the hashed string.
        String params = SALT + DeviceUuidFactory.uuid.toString() + SystemStatisticManager.getIMEI() +
                            getStringFromAction(listParams) + rand;
        listParams.add(0, new BasicNameValuePair("hash", md5(params)));
    }

    /** Проверяет ответный хеш с ответом сервера. */
    public static boolean checkHash(String hash, String answer) {
        // The server answer is verified as md5(answer + SALT); hash must be non-null or equals
        // throws.
        return hash.equals(md5(answer + SALT));
    }

    /**
     * Bundles one call's arguments for a Request; isBackground decides whether the dialog is shown
     * and later hidden.
     */
    private static class RequestData {
        public String url;

        public List<NameValuePair> nameValuePairs;

        public Boolean isPost;

        public IHTTPCallback callback;

        public boolean isBackground;

        public boolean hideDialog;

        public RequestData(String url, List<NameValuePair> nameValuePairs, Boolean isPost, boolean isBackground, IHTTPCallback callback) {
            this.url = url;
            this.nameValuePairs = nameValuePairs;
            this.isPost = isPost;
            this.callback = callback;
            this.isBackground = isBackground;
        }
    }

    /**
     * Holds the shared state for queued requests. The single-thread executor runs requests one at
     * a time in submission order. The Handler belongs to the thread that built the instance and is
     * where the dialog is shown and hidden.
     */
    public static class RequestManagerImpl {
        private static RequestManagerImpl instance;

        private ExecutorService executor;

        private Handler handler;

        protected HttpClient httpClient;

        private WaitDialog dialog;

        /**
         * Set only by foreground requests, so a dialog cancel flags the most recently sent
         * foreground request, even if an earlier one is still running.
         */
        private Request lastRequest;

        public HttpClient getHttpClient() {
            return httpClient;
        }

        /** Подменяет общий менеджер запросов переданным экземпляром. */
        public static void useMock(RequestManagerImpl mock) {
            instance = mock;
        }

        /**
         * Creates the instance lazily on the calling thread, whose Looper then backs the Handler,
         * so the first call must come from a thread with a Looper.
         */
        public static RequestManagerImpl get() {
            if (instance == null)
                instance = new RequestManagerImpl();
            return instance;
        }

        /**
         * The old client's shutdown is queued on the old executor, so it runs after requests
         * already queued there. executor.shutdown() then lets those finish but accepts no new
         * tasks. The new instance takes over immediately with its own client and thread.
         */
        public static void init() {
            if (instance != null) {
                final RequestManagerImpl old = instance;
                old.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (old.httpClient != null)
                            old.httpClient.getConnectionManager().shutdown();
                    }
                });
                old.executor.shutdown();
            }
            instance = new RequestManagerImpl();
        }

        /**
         * new Handler() binds to the constructing thread's Looper. Below API 18 the client is an
         * AndroidHttpClient with a null user agent; from 18 on it is a DefaultHttpClient.
         */
        public RequestManagerImpl() {
            if (httpClient != null)
                if (httpClient instanceof AndroidHttpClient) {
                    ((AndroidHttpClient)httpClient).close();
                }

            executor = Executors.newSingleThreadExecutor();

            handler = new Handler();

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            httpClient = null;
            if (Build.VERSION.SDK_INT < 18)
                httpClient = AndroidHttpClient.newInstance(null);
            else
                httpClient = new DefaultHttpClient();
        }

        /** Отображение и прятание диалога с запросом делается в главном потоке,
         * и каждый последующий показывается только если предыдущий закрыт.
         * */
        private void showDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A new dialog is built only when none is open and an activity is current;
                    // otherwise the request runs without a visible dialog.
                    if ((dialog == null) || (!dialog.isShowing())) {
                        if (LiquidStorage.getCurrentActivity() != null) {
                            dialog = new WaitDialog(LiquidStorage.getCurrentActivity(), new RequestCancelHandle() {
                                @Override
                                public void onCancel() {
                                    if (dialog != null)
                                        dialog.cancel();
                                    if (lastRequest != null)
                                        lastRequest.cancel();
                                }
                            });
                            // The layer is registered with DialogManager before the dialog is
                            // shown.
                            DialogManager.getInstance().addNewLayer(WaitDialog.class.getName());
                            DialogManager.getInstance().showDialog(dialog, DialogManager.ShowPolicy.getDefaultTouchPolicy());
                        }
                    }
                }
            });
        }

        /**
         * Posting to the same Handler as showDialog keeps show and hide in order. The dismiss is
         * skipped when the owner activity is finishing (before API 17) or destroyed (API 17+,
         * where isDestroyed exists). The finally block clears dialog in every case, so the next
         * showDialog builds a new one.
         */
        public void hideDialog() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (dialog != null)
                            if (dialog.isShowing()) {
                                if (dialog.getOwnerActivity() != null)
                                    if (Build.VERSION.SDK_INT < 17) {
                                        if (dialog.getOwnerActivity().isFinishing())
                                            return;
                                    }
                                    else {
                                        if (dialog.getOwnerActivity().isDestroyed())
                                            return;
                                    }
                                dialog.dismiss();
                            }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        dialog = null;
                    }
                }
            });
        }

        /** Запускает запрос в отдельном потоке. Ответ и статус передаются в callback в виде HashMap<String, Object>.
         */
        public void sendRequest(String URL, List<NameValuePair> nameValuePairs, Boolean isPost, IHTTPCallback callback) {
            sendRequest(URL, nameValuePairs, isPost, false, callback);
        }

        /**
         * The "rtime" pair is inserted at the front of the caller's list, so the list must be
         * modifiable. Being ahead of any action pair, it is left out of the string
         * getStringFromAction builds.
         */
        public void sendRequest(String URL, List<NameValuePair> nameValuePairs, Boolean isPost, boolean background, IHTTPCallback callback) {
            Analytics analytics = Analytics.getInstance();
            boolean onePlatform = URL.contains(URL_NETWORK);
            if (onePlatform && (analytics != null) && analytics.isActivePlayer())
                nameValuePairs.add(0, new BasicNameValuePair("rtime", "1"));

            // The Request captures this instance's current client, so it keeps using it even if
            // init replaces the singleton.
            Request r = new Request(httpClient, new RequestData(URL, nameValuePairs, isPost, background, callback));

            // Background requests neither show the dialog nor become lastRequest, so cancelling
            // the dialog cannot affect them.
            if (!background) {
                lastRequest = r;
                showDialog();
            }

            executor.execute(r);
        }

        /**
         * Runs one HTTP call on the executor thread and reports its outcome at most once.
         * Cancelling only suppresses the callback and the hide; the network call itself still runs
         * to completion.
         */
        private class Request implements Runnable {
            private final HttpClient httpClient;

            private final RequestData requestData;

            private HttpRequestBase http;

            /**
             * Volatile because cancel() is called from the dialog's thread while run() reads the
             * flag on the worker thread.
             */
            private volatile boolean cancellationRequested;

            /**
             * Guards against a second callback if more than one result path is reached.
             */
            private boolean answered;

            public Request(HttpClient httpClient, RequestData data) {
                this.httpClient = httpClient;
                this.requestData = data;
            }

            private void processError(HashMap<String, Object> data) {
                Log.e("RequestManager", (String)data.get(KEY_ERROR));
                processResponse(data);
            }

            /**
             * The callback runs on the executor thread, not the UI thread. The hide sits in
             * finally so the dialog closes even if the callback throws. A cancelled request skips
             * it because the cancel handler has already closed its dialog.
             */
            private void processResponse(HashMap<String, Object> data) {
                if (!cancellationRequested && !answered) {
                    answered = true;
                    try {
                        if (requestData.callback != null)
                            requestData.callback.httpCallback(data);
                    } finally {
                        if (!requestData.isBackground)
                            hideDialog();
                    }
                }
            }

            @Override
            public void run() {
                // Four outcomes reach the callback. A method that fails to build gives an error; a
                // body that cannot be read gives an error; a readable body gives OK with the text;
                // any thrown exception gives an error with its message.
                HashMap<String, Object> data = new HashMap<String, Object>();
                try {
                    http = RequestManager.createRequestMethod(requestData.url, requestData.isPost, requestData.nameValuePairs);

                    if (http == null) {
                        data.put(KEY_ERROR, "HTTPClientMHouse|createRequestMethod. Error creating a query on a given data. URL = " +
                                    requestData.url + "isPost = " + requestData.isPost + "params = " + listNameValuePairToString(requestData.nameValuePairs, true));

                        data.put(KEY_STATUS, STATUS_ERROR);

                        processError(data);
                    }
                    else {
                        // получаем результат запроса
                        String resultString = RequestManager.parseResponseToString(httpClient.execute(http));

                        if (resultString == null) {
                            data.put(KEY_ERROR, "HTTPClientMHouse|request. Error parsing response request to String.");

                            data.put(KEY_STATUS, STATUS_ERROR);

                            processError(data);
                        }
                        else {
                            data.put(KEY_RESPONSE, resultString);

                            data.put(KEY_STATUS, STATUS_OK);

                            processResponse(data);
                        }
                    }
                }
                catch (ClientProtocolException error) {
                    data.put(KEY_ERROR, "HTTPClientMHouse. Error post request - ClientProtocolException. " + error.toString());

                    data.put(KEY_STATUS, STATUS_ERROR);

                    processError(data);
                }
                catch (IOException error) {
                    data.put(KEY_ERROR, "HTTPClientMHouse. Error post request - IOException. " + error.toString());

                    data.put(KEY_STATUS, STATUS_ERROR);

                    processError(data);
                }
                catch (Exception error) {
                    error.printStackTrace();

                    data.put(KEY_ERROR, "HTTPClientMHouse. Error post request - Exception. " + error.toString());

                    data.put(KEY_STATUS, STATUS_ERROR);

                    processError(data);
                }
            }

            /**
             * Only raises the flag; the HTTP call already in progress is not aborted.
             */
            public void cancel() {
                cancellationRequested = true;
            }
        }
    }
}
