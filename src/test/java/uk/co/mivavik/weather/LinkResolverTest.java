/*
 * Checks which endpoint and query tail LinkResolver.getURL4Pagekey builds for each page key, using
 * the application Robolectric provides as the context. Each URL is matched only at its start and
 * end, or by containment, so its middle part is left unchecked.
 */
package uk.co.mivavik.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkResolverTest {

	@Test
	public void pageKeysChooseTheirEndpoint() {
		LinkResolver resolver = new LinkResolver(RuntimeEnvironment.getApplication());
		// A one-element list of codes, the same shape WebViewContentManager.load passes for the
		// forecast page.
		ArrayList<String> london = new ArrayList<String>(Arrays.asList("03772"));

		String forecast = resolver.getURL4Pagekey("4day", london);
		assertTrue(forecast, forecast.startsWith("http://mobile.forecast-host.example/bin/cityforecast?HTML=0&APP=WEATHER&LANG=en&"));
		assertTrue(forecast, forecast.endsWith("&WMO=03772&LOC=&SCREEN=480&PAGEKEY=4day&FREE=1"));
		// Keys that share an endpoint must give the identical string, so "12day" yields exactly
		// the "4day" URL.
		assertEquals(forecast, resolver.getURL4Pagekey("12day", london));

		String radar = resolver.getURL4Pagekey("radarregion", london);
		assertTrue(radar, radar.startsWith("http://mobile.forecast-host.example/bin/radar?"));
		assertTrue(radar, radar.endsWith("&WMO=03772&SCREEN=480&LOC=&FREE=1"));
		assertEquals(radar, resolver.getURL4Pagekey("radarland", london));

		// A key with no endpoint gives null rather than a URL.
		assertNull(resolver.getURL4Pagekey("week", london));

		String maps = resolver.getURL4Pagekey("vtx", new ArrayList<String>(Arrays.asList("03772", "07156", "10384")));
		assertTrue(maps, maps.startsWith("http://mobile.forecast-host.example/bin/karten?"));
		// Several codes are joined with hyphens into a single WMO parameter, in list order.
		assertTrue(maps, maps.contains("&WMO=03772-07156-10384&"));
	}
}
