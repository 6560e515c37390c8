// Stand-in for the forecast server, which can't be had here. It answers the one call that the app
// makes to it, GET /bin/findlocation, from the places in locations.csv beside it: SEARCH=<text>
// gives the places whose name holds the text, ignoring case; LAT and LON give the five places
// nearest to that point, nearest first. It listens on 127.0.0.1 and takes requests in proxy form,
// so the app reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
// Run from the project's folder: java stubs/ForecastServer.java [port]   (default port 8089)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForecastServer {

	static final List<String[]> places = new ArrayList<>();	// name, zip, wmo, country, landkey, latitude, longitude

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		for (String line : Files.readAllLines(Paths.get("stubs", "locations.csv"))) {
			if (!line.startsWith("#") && !line.isBlank()) {
				places.add(line.split(";"));
			}
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/bin/findlocation", ForecastServer::findLocation);
		server.start();
		System.out.println("Forecast server stand-in on 127.0.0.1:" + port + " with " + places.size() + " places");
	}

	static void findLocation(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}

		List<String[]> found = new ArrayList<>();
		if (query.containsKey("SEARCH")) {
			String text = query.get("SEARCH").toLowerCase();
			for (String[] place : places) {
				if (place[0].toLowerCase().contains(text)) {
					found.add(place);
				}
			}
		} else if (query.containsKey("LAT") && query.containsKey("LON")) {
			double lat = Double.parseDouble(query.get("LAT")), lon = Double.parseDouble(query.get("LON"));
			found.addAll(places);
			found.sort(Comparator.comparingDouble(place -> distance(lat, lon, place)));
			found = found.subList(0, Math.min(5, found.size()));
		}

		StringBuilder xml = new StringBuilder("<locations>");
		for (String[] place : found) {
			xml.append("<location><name>").append(place[0]).append("</name><zip>").append(place[1])
				.append("</zip><wmo>").append(place[2]).append("</wmo><country>").append(place[3])
				.append("</country><landkey>").append(place[4]).append("</landkey></location>");
		}
		byte[] body = xml.append("</locations>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// Central angle between the point and the place, on a sphere
	static double distance(double lat, double lon, String[] place) {
		double lat1 = Math.toRadians(lat), lat2 = Math.toRadians(Double.parseDouble(place[5]));
		double dLon = Math.toRadians(Double.parseDouble(place[6]) - lon);
		return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
	}
}
