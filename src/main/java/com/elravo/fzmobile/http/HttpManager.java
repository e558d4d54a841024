/*
 * Runs blocking HTTP GET and POST requests through HttpURLConnection, either on the caller's
 * thread or on a shared pool of four worker threads. The synchronous get, fetch and post methods
 * return an HttpResponse2 and throw HttpException when the status is outside 200–299. Each async
 * variant queues a Runnable that calls the matching dispatch method on a pool thread. That method
 * turns exceptions and status into onSuccess or onFailure on the callback. executeGet and
 * executePost read the whole body into a string and then disconnect. executeFetch instead keeps a
 * 2xx connection open and returns a stream whose close ends it. One lazily created singleton owns
 * the executor.
 */
package com.elravo.fzmobile.http;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpManager {
	/**
	 * At most four requests run at once. Further tasks wait in the unbounded queue that
	 * newFixedThreadPool uses.
	 */
	private static final int THREAD_POOL_SIZE = 4;

	/**
	 * Created once in the constructor and shared by every async method and by execute(). A long
	 * task submitted through execute() holds one of the four threads that requests also need.
	 */
	private ExecutorService executor;

	private final Logger logger = Logger.getLogger("HttpManager");

	/**
	 * volatile is needed for the double-checked locking below, so other threads never see a partly
	 * constructed instance.
	 */
	private static volatile HttpManager instance;

	/**
	 * The first check skips the lock once the instance exists. The second check, inside the lock,
	 * stops two threads that both saw null from each creating an instance and its own thread pool.
	 */
	public static HttpManager getInstance() {
		if (instance == null) {
			synchronized (HttpManager.class) {
				if (instance == null) {
					instance = new HttpManager();
				}
			}
		}

		return instance;
	}

	private HttpManager() {
		executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
	}

	/**
	 * The callback runs on a pool thread, not on the thread that called this method.
	 */
	public void getAsync(final String url, final ResponseCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchGet(url, callback, null, null);
			}
		});
	}

	public void getAsync(final String url, final ResponseCallback callback,
			final List<QueryParam> params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchGet(url, callback, params, null);
			}
		});
	}

	public void getAsync(final String url, final ResponseCallback callback,
			final List<QueryParam> params, final RequestHeaders headers) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchGet(url, callback, params, headers);
			}
		});
	}

	private void dispatchGet(String url, ResponseCallback callback,
			List<QueryParam> params, RequestHeaders headers) {
		// This empty response is only used on the exception paths, where only its status is set.
		// Its code stays 0, and its body and contentType stay null.
		HttpResponse2 response = new HttpResponse2();

		try {
			response = executeGet(url, params, headers);
		} catch (IOException e) {
			response.status = ResponseStatus.NETWORK_ERROR;
			callback.onFailure(response);
			return;
		} catch (RuntimeException re) {
			response.status = ResponseStatus.UNEXPECTED_ERROR;
			callback.onFailure(response);
			return;
		}

		// Any other status here is HTTP_ERROR from executeGet, so onFailure receives the real code
		// and the error body.
		if (response.status == ResponseStatus.OK) {
			callback.onSuccess(response);
		} else {
			callback.onFailure(response);
		}
	}
	
	/**
	 * Same outcome mapping as dispatchGet, applied to executePost.
	 */
	private void dispatchPost(String url, ResponseCallback callback, byte[]  payload, RequestHeaders headers) {
		HttpResponse2 response = new HttpResponse2();

		try {
			response = executePost(url, payload, headers);
		} catch (IOException e) {
			response.status = ResponseStatus.NETWORK_ERROR;
			callback.onFailure(response);
			return;
		} catch (RuntimeException re) {
			response.status = ResponseStatus.UNEXPECTED_ERROR;
			callback.onFailure(response);
			return;
		}

		if (response.status == ResponseStatus.OK) {
			callback.onSuccess(response);
		} else {
			callback.onFailure(response);
		}
	}

	/**
	 * An HttpException carries the full response, including its code and error body, so a returned
	 * response always has status OK.
	 */
	public HttpResponse2 get(final String url) throws IOException, HttpException {
		HttpResponse2 response = null;

		response = executeGet(url, null, null);
		if (response.status == ResponseStatus.HTTP_ERROR) {
			throw new HttpException(response);
		}

		return response;
	}
	
	public HttpResponse2 get(final String url, final List<QueryParam> params) throws IOException, HttpException {
		HttpResponse2 response = null;

		response = executeGet(url, params, null);
		if (response.status == ResponseStatus.HTTP_ERROR) {
			throw new HttpException(response);
		}

		return response;
	}

	public HttpResponse2 get(final String url, final List<QueryParam> params, final RequestHeaders headers) throws IOException, HttpException {
		HttpResponse2 response = null;

		response = executeGet(url, params, headers);
		if (response.status == ResponseStatus.HTTP_ERROR) {
			throw new HttpException(response);
		}

		return response;
	}

	private HttpResponse2 executeGet(String url, List<QueryParam> params, RequestHeaders headers) throws IOException {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		HttpURLConnection connection = null;
		InputStream inputStream = null;
		BufferedReader reader = null;

		try {

			// Null list entries are skipped, and each name and value is form-encoded as UTF-8. For
			// example, name "a b" with value "x&y" becomes "a+b=x%26y", and a second pair is
			// joined with "&". A null name or value makes URLEncoder throw NullPointerException,
			// which is handled as a RuntimeException.
			if (params != null && params.size() > 0) {
				StringBuilder query = new StringBuilder();
				
				for (int i = 0; i < params.size(); i++) {
					
					QueryParam param = params.get(i);
					
					if (param != null) {
						if (query.length() > 0) {
							query.append("&");
						}
						query.append(URLEncoder.encode(param.getName(), "utf-8"))
						.append("=")
						.append(URLEncoder.encode(param.getValue(), "utf-8"));
					}
					
				}

				url += "?" + query.toString();
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			// Headers with a null or empty name or value are skipped. They are set before
			// Accept-Charset, so that fixed value replaces any caller-supplied Accept-Charset.
			if (headers != null && headers.size() > 0) {

				for (HttpHeader header : headers.getHeaders()) {
					if (header != null
							&& !TextUtils.isEmpty(header.getName())
							&& !TextUtils.isEmpty(header.getValue())) {
						connection.setRequestProperty(header.getName(), header.getValue());
					}
				}
			}
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			connection.setRequestMethod("GET");

			logger.fine(MessageFormat.format("HttpGet loading url: {0}", url));
			
			HttpResponse2 response = new HttpResponse2();
			
			// getResponseCode sends the request and blocks until the status line arrives. Every
			// request property must be set before this call, because setting one after connecting
			// throws IllegalStateException.
			response.code = connection.getResponseCode();
			response.stream = null;
			// Only codes 200 to 299 count as OK, so 204 is OK while 304 and 404 are both
			// HTTP_ERROR.
			if (response.code >= 200 && response.code < 300) {
				response.status = ResponseStatus.OK;
				response.contentType = connection.getContentType();
			} else {
				response.status = ResponseStatus.HTTP_ERROR;
				response.contentType = null;
			}

			inputStream = (response.status == ResponseStatus.OK) ? connection.getInputStream() : connection.getErrorStream();
			// InputStreamReader without a charset decodes with the platform default, not the
			// charset the response declares.
			reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;

			// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			response.body = stringBuilder.toString();

			return response;

		} catch (IOException e) {
			logger.log(Level.FINE,
					MessageFormat
							.format("HttpGet IoException {0} occured while loading: {1}",
									e.getMessage(), url), e);

			throw e;
		} catch (RuntimeException re) {
			logger.log(Level.SEVERE,
					MessageFormat
							.format("HttpGet Unexpected Exception {0} occured while loading: {1}",
									re.getMessage(), url), re);

			throw re;
		} finally {
			// Runs on success and on failure. Closing the reader closes the response stream, and
			// disconnect then releases the connection.
			if (reader != null) {
				reader.close();
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Use this when the body should be streamed rather than read into a string. On success the
	 * caller owns response.stream and must close it to end the connection.
	 */
	public HttpResponse2 fetch(final String url) throws IOException, HttpException {
		return fetch(url, null);
	}
	
	
	public HttpResponse2  fetch(final String url, final List<QueryParam> params) throws IOException, HttpException {
		HttpResponse2 response = executeFetch(url, params, null);
		if (response.status == ResponseStatus.HTTP_ERROR) {
			throw new HttpException(response);
		}
		
		return response;
	}
	
	public void fetchAsync(final String url, final ResponseCallback callback) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchFetch(url, callback, null);
			}
		});
	}

	public void fetchAsync(final String url, final ResponseCallback callback,
			final List<QueryParam> params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchFetch(url, callback, params);
			}
		});
	}
	
	
	/**
	 * On success the callback receives an open stream and is responsible for closing it.
	 */
	private void dispatchFetch(String url, ResponseCallback callback, List<QueryParam> params) {
		HttpResponse2 response = new HttpResponse2();

		try {
			response = executeFetch(url, params, null);
		} catch (IOException e) {
			response.status = ResponseStatus.NETWORK_ERROR;
			callback.onFailure(response);
			return;
		} catch (RuntimeException re) {
			response.status = ResponseStatus.UNEXPECTED_ERROR;
			callback.onFailure(response);
			return;
		}

		if (response.status == ResponseStatus.OK) {
			callback.onSuccess(response);
		} else {
			callback.onFailure(response);
		}
	}
	
	/**
	 * The request setup and status read are guarded. On success the connection stays open so the returned
	 * stream can read from it. The callers here always pass null headers.
	 */
	private HttpResponse2 executeFetch(String url, List<QueryParam> params, RequestHeaders headers) throws IOException {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		// Left unassigned because both catch blocks rethrow, so it is definitely assigned
		// afterwards. It is assigned only once, which lets the anonymous stream class below
		// capture it.
		HttpURLConnection connection;

		try {

			if (params != null && params.size() > 0) {
				StringBuilder query = new StringBuilder();
				
				for (int i = 0; i < params.size(); i++) {
					
					QueryParam param = params.get(i);
					
					if (param != null) {
						if (query.length() > 0) {
							query.append("&");
						}
						query.append(URLEncoder.encode(param.getName(), "utf-8"))
						.append("=")
						.append(URLEncoder.encode(param.getValue(), "utf-8"));
					}
					
				}

				url += "?" + query.toString();
			}

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			
			if (headers != null && headers.size() > 0) {

				for (HttpHeader header : headers.getHeaders()) {
					if (header != null
							&& !TextUtils.isEmpty(header.getName())
							&& !TextUtils.isEmpty(header.getValue())) {
						connection.setRequestProperty(header.getName(), header.getValue());
					}
				}
			}
			connection.setRequestProperty("Accept-Charset", "UTF-8");

			logger.fine(MessageFormat.format("HttpGet loading url: {0}", url));
		} catch (IOException e) {
			logger.log(Level.FINE,
					MessageFormat
							.format("HttpLoad IoException {0} occured while loading: {1}",
									e.getMessage(), url), e);

			throw e;
		} catch (RuntimeException re) {
			logger.log(Level.SEVERE,
					MessageFormat
							.format("HttpLoad Unexpected Exception {0} occured while loading: {1}",
									re.getMessage(), url), re);

			throw re;
		}
		
		HttpResponse2 response = new HttpResponse2();
		
		// Only this call is guarded on its own, because no finally block covers this method. The
		// connection is disconnected here before rethrowing.
		try {
			response.code = connection.getResponseCode();
		} catch (IOException e) {
			connection.disconnect();
			logger.log(Level.FINE,
					MessageFormat
							.format("HttpLoad IoException {0} occured while loading: {1}",
									e.getMessage(), url), e);

			throw e;
		}
		
		if (response.code >= 200 && response.code < 300) {
			response.status = ResponseStatus.OK;
			response.contentType = connection.getContentType();
		} else {
			response.status = ResponseStatus.HTTP_ERROR;
			response.contentType = null;
			response.stream = null;
			final InputStream errorStream = connection.getErrorStream();
			// getErrorStream may be null when the server sent no error body, and the body then
			// stays "".
			final BufferedReader reader = (errorStream != null) ? new BufferedReader(new InputStreamReader(errorStream)) : null;
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;

			try {
				while (reader != null && (line = reader.readLine()) != null) {
					stringBuilder.append(line);
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
				connection.disconnect();
			}

			response.body = stringBuilder.toString();
			return response;
		}

		
		// On success the content is reachable only through stream, so body is left empty rather
		// than null.
		response.body = "";
		// Closing the returned stream releases the connection
		response.stream = new BufferedInputStream(connection.getInputStream(), 5000) {

				// close() only disconnects and never calls super.close(), so ending the connection
				// is the only cleanup. The buffer holds 5000 bytes.
				@Override
				public void close() throws IOException {
					connection.disconnect();
				}
			
		};

		
		return response;
	}
	
	public HttpResponse2 post(final String url) throws IOException, HttpException {
		return post(url, null, null);
	}
	
	public HttpResponse2 post(final String url, final byte[] payload) throws IOException, HttpException {
		return post(url, payload, null);
	}
	
	/**
	 * An HttpException carries the full response for codes outside 200–299, so a returned response
	 * always has status OK.
	 */
	public HttpResponse2 post(final String url, final byte[] payload, final RequestHeaders headers) throws IOException, HttpException {
		HttpResponse2 response = null;

		response = executePost(url, payload, headers);
		if (response.status == ResponseStatus.HTTP_ERROR) {
			throw new HttpException(response);
		}

		return response;
	}
	
	/**
	 * headers and payload may be null. The result goes to the callback on a pool thread, as with
	 * getAsync.
	 */
	public void postAsync(final String url, final ResponseCallback callback, final byte[] payload, 
			final RequestHeaders headers) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				dispatchPost(url, callback, payload, headers);
			}
		});
	}
	
	private HttpResponse2 executePost(String url, byte[] payload, RequestHeaders headers) throws IOException {
		if (url == null) {
			throw new NullPointerException("url must not be null");
		}

		HttpURLConnection connection = null;
		OutputStream os = null;
		BufferedReader reader = null;

		try {

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			// setDoOutput(true) is required before getOutputStream can be called. With a null
			// payload no body is written, and the request is sent by getResponseCode.
			connection.setDoOutput(true);
			if (headers != null && headers.size() > 0) {

				for (HttpHeader header : headers.getHeaders()) {
					if (header != null
							&& !TextUtils.isEmpty(header.getName())
							&& !TextUtils.isEmpty(header.getValue())) {
						connection.setRequestProperty(header.getName(), header.getValue());
					}
				}
			}
			connection.setRequestProperty("Accept-Charset", "UTF-8");
			// Set after the caller's headers, so it replaces any Content-Type they supplied. The
			// payload bytes are written unchanged under this form type.
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");

			logger.fine(MessageFormat.format("HttpPost loading url: {0}", url));
			
			
			if (payload != null) {
				// The body is written and its stream closed before getResponseCode, which sends
				// the request and waits for the reply.
				os = connection.getOutputStream();
				os.write(payload);
				os.close();
			}
			
			HttpResponse2 response = new HttpResponse2();
			
			response.code = connection.getResponseCode();
			
			if (response.code >= 200 && response.code < 300) {
				response.status = ResponseStatus.OK;
				response.contentType = connection.getContentType();
			} else {
				response.status = ResponseStatus.HTTP_ERROR;
				response.contentType = null;
			}
			response.stream = null;
			final InputStream inputStream = (response.status == ResponseStatus.OK) ? connection.getInputStream() : connection.getErrorStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			response.body = stringBuilder.toString();

			return response;

		} catch (IOException e) {
			logger.log(Level.FINE,
					MessageFormat
							.format("HttpPost IoException {0} occured while loading: {1}",
									e.getMessage(), url), e);

			throw e;
		} catch (RuntimeException re) {
			logger.log(Level.SEVERE,
					MessageFormat
							.format("HttpPost Unexpected Exception {0} occured while loading: {1}",
									re.getMessage(), url), re);

			throw re;
		} finally {
			// Runs on every path. The reader, the output stream and the connection are all
			// released whether the request succeeded or threw.
			if (reader != null) {
				reader.close();
			}
			
			if (os != null) {
				os.close();
			}

			if (connection != null) {
				connection.disconnect();
			}
		}
	}
 	
	/**
	 * Runs an arbitrary task on the same four-thread pool used for requests.
	 */
	public void execute(Runnable action) {
		executor.execute(action);
	}

}
