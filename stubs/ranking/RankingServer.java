/*
 * A plain stand-in for the ranking website's server (a game's server, which is not rebuilt here),
 * so that posting a record and opening the Global Ranking work on this machine. Start it with
 *   java stubs/ranking/RankingServer.java [port]
 * It listens on localhost at the port that the string resource paginaweb names (8642 by default).
 * /upload.php keeps the record that suberecord sends, in memory, and answers "Success" with the
 * record's place among those for the same picture, dificultad and juego; any other path answers
 * the kept records as plain text.
 */
package ranking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingServer {
	static final String[] PARAMS = { "picture", "dificultad", "tiempo", "moves", "username",
			"movil_id", "country", "juego", "codigo", "data" };
	private final List<Map<String, String>> records = new ArrayList<>();
	private final HttpServer server;

	public RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		new RankingServer(port);
		System.out.println("Ranking stand-in on http://localhost:" + port);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer = "/upload.php".equals(exchange.getRequestURI().getPath())
				? upload(query(exchange.getRequestURI().getRawQuery())) : list();
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> values = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(pair.substring(0, eq),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	synchronized String upload(Map<String, String> record) {
		for (String param : PARAMS) {
			if (!record.containsKey(param)) {
				return "Missing " + param;
			}
		}
		try {
			if (Integer.parseInt(record.get("moves")) < 0 || Long.parseLong(record.get("tiempo")) < 0) {
				return "No record to keep";
			}
		} catch (NumberFormatException e) {
			return "Bad number";
		}
		// A player keeps one record for each picture, board and game.
		records.removeIf(r -> sameBoard(r, record) && r.get("movil_id").equals(record.get("movil_id")));
		records.add(record);
		int place = 1;
		int count = 0;
		for (Map<String, String> r : records) {
			if (sameBoard(r, record)) {
				count++;
				if (better(r, record)) {
					place++;
				}
			}
		}
		return "Success\nPlace " + place + " of " + count + " for this picture";
	}

	private static boolean sameBoard(Map<String, String> a, Map<String, String> b) {
		return a.get("picture").equals(b.get("picture")) && a.get("dificultad").equals(b.get("dificultad"))
				&& a.get("juego").equals(b.get("juego"));
	}

	/** Fewer moves rank first; equal moves go by time. */
	private static boolean better(Map<String, String> a, Map<String, String> b) {
		int ma = Integer.parseInt(a.get("moves"));
		int mb = Integer.parseInt(b.get("moves"));
		return ma < mb || (ma == mb && Long.parseLong(a.get("tiempo")) < Long.parseLong(b.get("tiempo")));
	}

	public synchronized String list() {
		StringBuilder page = new StringBuilder("Global Ranking\n");
		for (Map<String, String> r : records) {
			page.append(r.get("juego")).append(" picture ").append(r.get("picture")).append(' ')
					.append(r.get("dificultad")).append('x').append(r.get("dificultad")).append(": ")
					.append(r.get("username")).append(" (").append(r.get("country")).append(") ")
					.append(r.get("moves")).append(" moves, ").append(r.get("tiempo")).append(" s\n");
		}
		return page.toString();
	}
}
