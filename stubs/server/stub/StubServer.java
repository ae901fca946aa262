/*
 * Small working replacement for the app's two servers, which can't be had here: the data server
 * (Utils.SITE) and the FCD upload server (PositionTracker.URL_UPLOAD). On 127.0.0.1 it serves the
 * files of the data folder it is given (GET /events.json, /poi_categories.json, /traffic.json,
 * /newscast.wav) and records each FCD packet posted to /mip_fcd/upload in that folder as
 * fcd-N.json, answering with how many points it took. The app is pointed at it by the settings
 * mip.site and mip.upload (see pointAppHere).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	public static final String UPLOAD_PATH = "/mip_fcd/upload";

	private final File folder;
	private final HttpServer server;
	private int packets;

	public StubServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app's data site and upload address at this server. */
	public void pointAppHere() {
		System.setProperty("mip.site", url());
		System.setProperty("mip.upload", url() + UPLOAD_PATH);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		int status = 200;
		if (exchange.getRequestMethod().equals("POST") && path.equals(UPLOAD_PATH)) {
			String packet = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				int points = new JSONObject(packet).getJSONArray("RD_data").length();
				File out;
				synchronized (this) {
					out = new File(folder, "fcd-" + (++packets) + ".json");
				}
				Files.write(out.toPath(), packet.getBytes(StandardCharsets.UTF_8));
				answer = ("{\"accepted\": " + points + "}").getBytes(StandardCharsets.UTF_8);
			} catch (JSONException e) {
				status = 400;
				answer = ("{\"error\": \"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
			}
		} else {
			File file = new File(folder, path.substring(1));
			if (exchange.getRequestMethod().equals("GET") && !path.contains("..") && file.isFile()) {
				answer = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				answer = new byte[0];
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
