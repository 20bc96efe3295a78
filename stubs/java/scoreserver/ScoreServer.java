package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's score server under game-studio.example/score/zs2/; the real
 * server is not rebuilt here. It keeps in memory what is published while it runs. Start it with
 * "java stubs/java/scoreserver/ScoreServer.java PORT" and point the game at it with the JVM's
 * settings http.proxyHost and https.proxyHost=127.0.0.1, http.proxyPort and https.proxyPort=PORT,
 * javax.net.ssl.trustStore=KEYSTORE and javax.net.ssl.trustStorePassword=PASSWORD. Plain http
 * serves only the picture; the pages that take the access token are served over https, with a
 * certificate for game-studio.example that is made in KEYSTORE when that file is missing.
 */
public class ScoreServer implements HttpHandler {
	private static class Player {
		String id, name;
		int score;
	}

	public static final File KEYSTORE = new File(System.getProperty("java.io.tmpdir"), "scoreserver.p12");
	public static final String PASSWORD = "scoreserver";

	private final HttpServer mServer;
	private final HttpsServer mHttpsServer;
	private final ServerSocket mProxy;
	private final Map<String, Player> mPlayers = new HashMap<String, Player>();
	private final Set<String> mAchievements = new HashSet<String>();
	private final byte[] mHead;

	/** Listens on the loopback port; 0 takes a free one. */
	public ScoreServer(int port) throws IOException {
		BufferedImage head = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 50; x++)
			for (int y = 0; y < 50; y++)
				head.setRGB(x, y, 0x6b8e23);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(head, "jpg", jpeg);
		mHead = jpeg.toByteArray();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/score/zs2/", this);
		mServer.start();
		mHttpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		mHttpsServer.createContext("/score/zs2/", this);
		mHttpsServer.start();
		mProxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread proxy = new Thread(this::proxy);
		proxy.setDaemon(true);
		proxy.start();
	}

	private static synchronized SSLContext sslContext() throws IOException {
		try {
			if (!KEYSTORE.exists() && new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-keystore", KEYSTORE.getPath(), "-storepass", PASSWORD, "-alias", "game-studio.example",
					"-keyalg", "RSA", "-dname", "CN=game-studio.example", "-ext", "SAN=dns:game-studio.example",
					"-validity", "3650").inheritIO().start().waitFor() != 0)
				throw new IOException("keytool could not make " + KEYSTORE);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(KEYSTORE)) {
				keys.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * The proxy port: a CONNECT request for game-studio.example is tunnelled to the https server,
	 * any other request to the http one.
	 */
	private void proxy() {
		while (true) {
			try {
				Socket client = mProxy.accept();
				new Thread(() -> tunnel(client)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void tunnel(Socket client) {
		try (client) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			for (int last = 0, b; last != 0x0d0a0d0a; last = last << 8 | b, head.write(b))
				if ((b = in.read()) < 0)
					return;
			String request = head.toString("ISO-8859-1");
			boolean connect = request.startsWith("CONNECT ");
			if (connect && !request.startsWith("CONNECT game-studio.example:443 ")) {
				client.getOutputStream().write("HTTP/1.1 502 Only game-studio.example\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				return;
			}
			HttpServer target = connect ? mHttpsServer : mServer;
			try (Socket server = new Socket(InetAddress.getLoopbackAddress(), target.getAddress().getPort())) {
				if (connect)
					client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				else
					server.getOutputStream().write(head.toByteArray());
				Thread back = new Thread(() -> {
					try {
						server.getInputStream().transferTo(client.getOutputStream());
						client.shutdownOutput();
					} catch (IOException ignored) {
					}
				});
				back.start();
				in.transferTo(server.getOutputStream());
				server.shutdownOutput();
				back.join();
			}
		} catch (IOException | InterruptedException ignored) {
		}
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("Score server on 127.0.0.1:" + server.getPort() + ", certificate in " + KEYSTORE);
	}

	public int getPort() {
		return mProxy.getLocalPort();
	}

	public void stop() throws IOException {
		mProxy.close();
		mServer.stop(0);
		mHttpsServer.stop(0);
	}

	public synchronized boolean hasAchievement(String uid, String achievement) {
		return mAchievements.contains(uid + "/" + achievement);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String page = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameAndValue = pair.split("=", 2);
			query.put(nameAndValue[0], nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], "UTF-8"));
		}
		int status = 200;
		String answer = null;
		byte[] body;
		if (!page.equals("character_regular_head.jpg") && !(exchange instanceof HttpsExchange)) {
			status = 403;
			answer = "https only";
		} else if (page.equals("publish_score3.php")) {
			answer = publish(query);
		} else if (page.equals("fetch_scores3.php")) {
			answer = fetch(query);
		} else if (page.equals("achievements/complete_achievement.php")) {
			mAchievements.add(query.get("uid") + "/" + query.get("achievement"));
			answer = "1";
		} else if (!page.equals("character_regular_head.jpg")) {
			status = 404;
			answer = "no such page";
		}
		body = answer == null ? mHead : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** "1" for the player's new best score, "0" for one that is not better. */
	private String publish(Map<String, String> query) {
		String id = query.get("faboid");
		String score = query.get("score");
		if (id == null || id.isEmpty() || score == null || !score.matches("-?\\d{1,9}"))
			return "error: a numeric score and a faboid are needed";
		Player player = mPlayers.get(id);
		if (player == null) {
			player = new Player();
			player.id = id;
			player.score = Integer.MIN_VALUE;
			mPlayers.put(id, player);
		}
		String name = query.get("faboname");
		player.name = (name == null ? id : name).replaceAll("[_;]", "");
		if (Integer.parseInt(score) <= player.score)
			return "0";
		player.score = Integer.parseInt(score);
		return "1";
	}

	/**
	 * name_id_score_standing_guest; for each player: mode 0 the best ten, 1 the ten ranked around
	 * faboid, 2 the player's friends (there are no friend lists here: all players).
	 */
	private String fetch(Map<String, String> query) {
		List<Player> ranked = new ArrayList<Player>(mPlayers.values());
		ranked.sort((a, b) -> Integer.compare(b.score, a.score));
		int from = 0;
		int to = ranked.size();
		if ("0".equals(query.get("scores"))) {
			to = Math.min(10, to);
		} else if ("1".equals(query.get("scores"))) {
			from = Math.max(0, ranked.indexOf(mPlayers.get(query.get("faboid"))) - 5);
			to = Math.min(from + 10, to);
		}
		StringBuilder answer = new StringBuilder();
		for (int i = from; i < to; i++) {
			Player player = ranked.get(i);
			answer.append(player.name).append('_').append(player.id).append('_').append(player.score).append('_')
					.append(i + 1).append('_').append(player.id.matches("\\d+") ? 0 : 1).append(';');
		}
		return answer.toString();
	}
}
