package uk.co.mivavik.weather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host's part in the tests: the forecast server, reached through the proxy properties,
 * and the start of a search as the system's search dialog starts it.
 */
class TestHost {

	static HttpServer	server;
	static String		reply;			// What the server answers
	static String		lastRequest;	// The URI of the last request that reached it

	static void startServer(String answer) throws Exception {
		reply = answer;
		lastRequest = null;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange.getRequestURI().toString();
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	// Each test starts with a new application: forget the managers of the last one
	static void resetManagers() {
		LocationSearch.appData = null;
		LocationSearch.wvManager = null;
		LocationSearch.rcManager = null;
		LocationList.appData = null;
		LocationList.wvManager = null;
		RemoteContentManager.instance = null;
		WebViewContentManager.instance = null;
		// The search task runs at once, and its result is handed on when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static Intent searchIntent(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	static LocationSearch search(Intent intent) {
		LocationSearch activity = Robolectric.buildActivity(LocationSearch.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// The saved cities that LocationList shows
	static List<String> rows(LocationList list) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView listView = list.findViewById(R.id.results_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			names.add(((TextView) listView.getChildAt(i).findViewById(R.id.locationName)).getText().toString());
		}
		return names;
	}

	// What the main screen's WebView loaded last
	static String forecastUrl() {
		return WebViewContentManager.getInstance(RuntimeEnvironment.getApplication()).getWebView().getUrl();
	}

	static void assertToast(int message) {
		assertEquals(RuntimeEnvironment.getApplication().getString(message), ShadowToast.getTextOfLatestToast());
	}

	// The user answers the dialog shown last
	static void answer(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
