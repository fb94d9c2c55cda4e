package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.responses.RequestReceiver;
import com.jallafen.android.common.utils.FuzzyCookieMonster;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.rules.ExternalResource;

/**
 * Test rule: the backend stand-in on a free port, with both of the app's HTTP stacks (Volley's
 * HttpClient and okhttp) sent to it as to a proxy, so the app keeps its own R.string.api_base_url.
 * The app starts signed out.
 */
public class Backend extends ExternalResource {

	public BackendServer server;
	private ProxySelector previous;

	@Override
	protected void before() throws IOException {
		server = new BackendServer(0);
		server.start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
		FuzzyCookieMonster.getClient().getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
				new HttpHost("127.0.0.1", server.getPort()));
		// okhttp keeps the ProxySelector it found when the app built its client (the JVM's own,
		// which reads these properties on every call); clients built later use the one below.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("http.nonProxyHosts", "");
		previous = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
			}
		});
		UserInfoCache.getSharedInstance().erase();
	}

	@Override
	protected void after() {
		ProxySelector.setDefault(previous);
		for (String p : new String[] {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"}) {
			System.clearProperty(p);
		}
		FuzzyCookieMonster.getClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		server.stop();
	}

	/** Signs the seed user in through the app's own login request. */
	public void signIn() throws Exception {
		final String[] result = new String[1];
		UserRequest.login(new RequestReceiver<UserInfoObject, String>() {
			@Override
			public void onObjectReceived(UserInfoObject object) {
				result[0] = "ok";
			}

			@Override
			public void onErrorReceived(String error) {
				result[0] = "error " + error;
			}
		}, "demo@example.com", "demo-pass");
		await(() -> result[0] != null);
		assertEquals("ok", result[0]);
		assertTrue(UserInfoCache.isLoggedIn());
	}

	/** Runs the main looper until the condition holds (10 s at most); returns whether it held. */
	public static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
