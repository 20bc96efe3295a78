package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game's score server under http://game-studio.example/score/zs2/; the real
 * server is not rebuilt here. It keeps in memory what is published while it runs. Start it with
 * "java stubs/java/scoreserver/ScoreServer.java PORT" and point the game at it with the JVM's
 * settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 */
public class ScoreServer implements HttpHandler {
	private static class Player {
		String id, name;
		int score;
	}

	private final HttpServer mServer;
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
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/score/zs2/", this);
		mServer.start();
	}

	public static void main(String[] args) throws IOException {
		ScoreServer server = new ScoreServer(Integer.parseInt(args[0]));
		System.out.println("Score server on 127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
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
		if (page.equals("publish_score3.php")) {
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
