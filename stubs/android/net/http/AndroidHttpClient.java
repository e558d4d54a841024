// Stands in for android.net.http.AndroidHttpClient, which newer Android jars no longer hold: a DefaultHttpClient that can be closed.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient() {
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		if (userAgent != null) {
			HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		}
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
