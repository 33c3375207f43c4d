// Local stand-in server for tests and runs, not the real service: it answers the app's settings,
// content, image, Adagogo ad, metric, short-link, weather, story-upload, radio, tester sign-in and
// web-page requests, computed from the request and the files in stubs/data.
package stubs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Local HTTP stand-in for every server the app talks to, answering from stubs/data (or the
 * directory in the system property stubs.data). URLs it hands out point back at the scheme and
 * Host of the request that reached it.
 */
public class LocalServer {
	private static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);
	/** AdLocation names by Adagogo type id. */
	private static final String[] LOCATIONS = {null, "banner", "feed", null, null, null, null, "leaderboard",
			"interstitial", "open", "retina_banner", "rss_top", "rss_bottom", "front_page_rect", "medium_rectangle",
			"mobile_interstitial", "mobile_open", "mobile_front_banner"};
	/** Click actions whose screen shows a picture (the ad's image). */
	private static final List<String> CTA_WITH_IMAGE = Arrays.asList("coupon", "app_download", "facebook",
			"twitter", "video", "youtube");
	private static final List<String> IMAGE_MODES = Arrays.asList("thumbnail", "resize", "crop", "aspectfill");
	/** The salts TesterLoginActivity hashes passwords with. */
	private static final String SALT1 = "SALT1_PLACEHOLDER", SALT2 = "SALT2_PLACEHOLDER";
	private static final byte[] HEADER_END = {'\r', '\n', '\r', '\n'};

	private final File mData = new File(System.getProperty("stubs.data", "stubs/data"));
	private final Map<String, List<Map<String, String>>> mLog = new ConcurrentHashMap<>();
	private final List<String> mShortLinks = new ArrayList<>();
	private final ExecutorService mPool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "LocalServer");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer mServer;

	private LocalServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mPool);
		// started from a daemon thread so the server's dispatcher thread is a daemon too
		Thread starter = new Thread(mServer::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts a server on 127.0.0.1:port in this process. */
	public static LocalServer start(int port) {
		try {
			return new LocalServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Stops at once and frees the port, so start(port) can bind it again. */
	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	/** Query parameters (for "ugc": the form fields) of each request of a kind so far, oldest first. */
	public final List<Map<String, String>> requests(String kind) {
		return mLog.computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port);
		System.out.println("LocalServer on http://127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) {
		try {
			// a proxied request carries an absolute URI, so route on its path alone
			String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
			String base = "http://" + ex.getRequestHeaders().getFirst("Host");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (seg.length == 4 && seg[0].matches("\\d+")) {
				settings(ex, base, seg[0]);
				return;
			}
			switch (seg[0]) {
			case "content":
				content(ex, base, seg[1], seg[2]);
				break;
			case "feed":
				feed(ex, base, seg[1], strip(seg[2]));
				break;
			case "img":
				file(ex, new File(mData, "images/" + seg[1]));
				break;
			case "imgsvc":
				image(ex, seg[1], q);
				break;
			case "update":
				update(ex, strip(seg[1]));
				break;
			case "adagogo":
				ad(ex, base, q);
				break;
			case "adpage":
				adPage(ex, base, seg[1], strip(seg[2]));
				break;
			case "metric":
				requests(seg[1]).add(q);
				send(ex, 200, "text/plain", bytes("OK"));
				break;
			case "log":
				json(ex, requests(seg[1]));
				break;
			case "short":
				shortLink(ex, base, q);
				break;
			case "s":
				redirect(ex, Integer.parseInt(seg[1]));
				break;
			case "weather":
				weather(ex, base, q);
				break;
			case "ugc":
				upload(ex);
				break;
			case "radio":
				radio(ex, base, seg[1]);
				break;
			case "MlnApps":
				tester(ex, seg);
				break;
			case "web":
				page(ex, seg[1], q);
				break;
			default:
				notFound(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", bytes(String.valueOf(e)));
			} catch (IOException ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** /{appId}/{resource_version}/{device_type}/{file}: the app's settings, 404 for an unknown app. */
	private void settings(HttpExchange ex, String base, String id) throws IOException {
		JsonNode app = app(id);
		if (app == null) {
			notFound(ex);
			return;
		}
		ObjectNode root = JSON.createObjectNode();
		ObjectNode info = root.putObject("DoAppApp").put("id", id);
		for (String key : new String[] {"name", "linkid", "ad_option_id"}) {
			info.put(key, app.path(key).asText());
		}
		// the app object also nests the platform's values, as in the update check's answer
		info.putObject("android").put("latest_version", app.path("latest_version").asText());
		ArrayNode values = root.putArray("DoAppAppSettingValue");
		settingValues(app).forEach((key, value) -> values.addObject().put("do_app_app_setting_id", key)
				.put("value", value.replace("{base}", base).replace("{app}", id)
						.replace("{linkid}", app.path("linkid").asText())));
		json(ex, root);
	}

	/** /content/{appId}/index.json (content index) and /content/{appId}/images.json (image index). */
	private void content(HttpExchange ex, String base, String id, String file) throws IOException {
		List<ObjectNode> cats = categories(id);
		boolean index = file.equals("index.json");
		if (cats == null || !index && !file.equals("images.json")) {
			notFound(ex);
			return;
		}
		ObjectNode root = JSON.createObjectNode();
		ArrayNode out = root.putArray("Category");
		for (ObjectNode cat : cats) {
			String catId = cat.get("id").asText();
			ObjectNode c = out.addObject().put("id", catId);
			if (index) {
				c.put("name", cat.get("name").asText()).put("order", cat.get("order").asText())
						.put("category_type_id", cat.path("type").asText("1")).put("live", cat.path("live").asText("1"));
			}
			ArrayNode subs = c.putArray("Subcategory");
			for (JsonNode sub : cat.get("subs")) {
				String subId = sub.get("id").asText();
				ObjectNode s = subs.addObject().put("id", subId);
				if (index) {
					s.put("name", sub.get("name").asText()).put("order", sub.get("order").asText())
							.put("subcategory_type_id", sub.get("type").asText()).put("live", sub.path("live").asText("1"))
							.put("path", base + (sub.has("feed") ? "/feed/" + id + "/" + subId + ".json" : sub.get("path").asText()));
					s.putArray("Device").add(sub.path("device").asText("android"));
				} else {
					s.put("category_id", catId)
							.put("description", sub.path("description").asText(cat.get("name").asText() + ": " + sub.get("name").asText()))
							.put("image", tile(base, sub));
				}
			}
		}
		json(ex, root);
	}

	/** /feed/{appId}/{subId}.json: the subcategory's feed from feeds.json, expanded. */
	private void feed(HttpExchange ex, String base, String id, String subId) throws IOException {
		List<ObjectNode> cats = categories(id);
		JsonNode feed = null;
		for (ObjectNode cat : cats == null ? new ArrayList<ObjectNode>() : cats) {
			for (JsonNode sub : cat.get("subs")) {
				if (sub.get("id").asText().equals(subId)) {
					feed = data("feeds.json").get(sub.path("feed").asText());
				}
			}
		}
		if (feed == null) {
			notFound(ex);
			return;
		}
		Map<String, String> settings = settingValues(app(id));
		ObjectNode root = JSON.createObjectNode();
		if (feed.has("first_image")) {
			root.put("first_image", base + "/img/" + feed.get("first_image").asText());
		}
		ArrayNode items = root.putArray("items");
		int i = 0;
		for (JsonNode item : feed.get("items")) {
			String title = item.get("title").asText(), author = item.path("author").asText("Staff");
			ObjectNode article = items.addObject().put("title", title).put("link", base + "/web/story-" + subId + "-" + i)
					.put("author", author).put("content", item.path("content").asText("").replace("{base}", base))
					.put("guid", subId + "-" + i).put("pubDate", String.format("Tue, 03 Jun 2025 %02d:00:00 -0500", 12 - i));
			ArrayNode media = article.putArray("media");
			if (item.has("video")) {
				JsonNode clips = item.get("video");
				ArrayNode entries = media.addArray();
				for (JsonNode clip : clips.isArray() ? clips : JSON.createArrayNode().add(clips)) {
					entries.addObject().put("url", base + "/media/" + clip.path("file").asText(clip.asText()))
							.put("type", clip.path("type").asText("video/mp4")).put("class", "video").put("title", title)
							.put("bitrate", clip.path("bitrate").asText("300")).put("width", clip.path("width").asText("640"))
							.put("height", clip.path("height").asText("360"));
				}
			}
			if (item.has("youtube")) {
				String videoId = item.get("youtube").asText();
				media.addArray().addObject().put("url", base + "/web/youtube-" + videoId).put("type", "doapp/youtube")
						.put("class", "video").put("title", title).put("videoId", videoId);
			}
			int n = 0;
			for (JsonNode name : item.path("images")) {
				BufferedImage picture = ImageIO.read(new File(mData, "images/" + name.asText()));
				ObjectNode entry = media.addArray().addObject().put("url", base + "/img/" + name.asText())
						.put("type", "image/png").put("class", "image").put("title", title)
						.put("description", "Photo " + ++n + ": " + title).put("credit", author)
						.put("width", "" + picture.getWidth()).put("height", "" + picture.getHeight());
				entry.putObject("location").put("latitude", settings.get("100000")).put("longitude", settings.get("100001"));
			}
			i++;
		}
		json(ex, root);
	}

	/**
	 * /imgsvc/{thumbnail|resize|crop|aspectfill}?v=1&u=..&w=..&h=..[&q=..][&bb=1]: the picture named
	 * by u (a /img/ URL), scaled. thumbnail and resize fit it into w x h (bb=1 pads to exactly
	 * w x h), crop cuts the centre w x h unscaled, aspectfill scales to cover w x h and cuts the
	 * centre. PNG, or JPEG of quality q. An unknown picture gives 307 with X-ErrorCode 3.
	 */
	private void image(HttpExchange ex, String mode, Map<String, String> q) throws IOException {
		String url = q.getOrDefault("u", "");
		File file = new File(mData, "images/" + url.substring(url.lastIndexOf('/') + 1));
		if (!IMAGE_MODES.contains(mode)) {
			notFound(ex);
			return;
		}
		if (!url.contains("/img/") || !file.isFile()) {
			ex.getResponseHeaders().set("X-ErrorCode", "3");
			ex.sendResponseHeaders(307, -1);
			return;
		}
		BufferedImage src = ImageIO.read(file);
		int sw = src.getWidth(), sh = src.getHeight();
		int w = Integer.parseInt(q.getOrDefault("w", "0")), h = Integer.parseInt(q.getOrDefault("h", "0"));
		if (w <= 0 && h <= 0) {
			w = sw;
			h = sh;
		} else if (w <= 0) {
			w = Math.max(1, sw * h / sh);
		} else if (h <= 0) {
			h = Math.max(1, sh * w / sw);
		}
		double scale = mode.equals("crop") ? 1 : mode.equals("aspectfill") ? Math.max((double) w / sw, (double) h / sh)
				: Math.min((double) w / sw, (double) h / sh);
		int dw = (int) Math.round(sw * scale), dh = (int) Math.round(sh * scale);
		if ((mode.equals("resize") || mode.equals("thumbnail")) && !"1".equals(q.get("bb"))) {
			w = dw;
			h = dh;
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (q.containsKey("q")) {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(Math.max(0, Math.min(100, Integer.parseInt(q.get("q")))) / 100f);
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(bytes)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(out, null, null), param);
			}
			send(ex, 200, "image/jpeg", bytes.toByteArray());
		} else {
			ImageIO.write(out, "png", bytes);
			send(ex, 200, "image/png", bytes.toByteArray());
		}
	}

	/** /update/{appId}.json: the app's latest_version. */
	private void update(HttpExchange ex, String id) throws IOException {
		JsonNode app = app(id);
		if (app == null) {
			notFound(ex);
			return;
		}
		ObjectNode root = JSON.createObjectNode();
		root.putObject("DoAppApp").putObject("android").put("latest_version", app.path("latest_version").asText());
		json(ex, root);
	}

	/**
	 * /adagogo/ad?app=..&type=..&catId=..&feedId=..&number=..: up to number ads of that type id from
	 * ads.json, or NO_INVENTORY. Every scalar is a JSON string, as the app casts without checks.
	 */
	private void ad(HttpExchange ex, String base, Map<String, String> q) throws IOException {
		requests("ad").add(q);
		String id = q.getOrDefault("app", ""), type = q.getOrDefault("type", "");
		JsonNode app = app(id);
		int typeId = type.matches("\\d+") ? Integer.parseInt(type) : 0;
		String name = typeId < LOCATIONS.length ? LOCATIONS[typeId] : null;
		List<JsonNode> ads = new ArrayList<>();
		data("ads.json").path(id).path(type).forEach(ads::add);
		int count = Math.min(ads.size(), Integer.parseInt(q.getOrDefault("number", "" + ads.size())));
		ObjectNode root = JSON.createObjectNode().put("rc", count > 0 ? "FILLED" : "NO_INVENTORY");
		ObjectNode params = root.putObject("request_parameters")
				.put("link_id", app == null ? "" : app.path("linkid").asText()).put("mln_app_id", id)
				.put("category_id", q.getOrDefault("catId", "0")).put("subcategory_id", q.getOrDefault("feedId", "0"));
		if (name != null) {
			params.put("type", name);
		}
		if (count > 0) {
			ArrayNode out = root.putArray("ad");
			for (JsonNode ad : ads.subList(0, count)) {
				String image = base + "/img/" + ad.path("image").asText();
				ObjectNode o = out.addObject().put("id", ad.get("id").asText()).put("company", ad.get("company").asText())
						.put("ad_type_id", type).put("type", name);
				if (ad.has("title")) {
					o.putObject("text").put("title", ad.get("title").asText()).put("content", ad.path("content").asText())
							.put("image", image).put("position", ad.path("position").asText("3"));
				} else {
					o.put("html_link", base + "/adpage/" + id + "/" + ad.get("id").asText() + ".html");
				}
				ArrayNode actions = o.putArray("click_actions");
				ad.path("cta").fields().forEachRemaining(e -> {
					ObjectNode action = actions.addObject().put("title", e.getKey().replace('_', ' ')).put("type", e.getKey());
					if (e.getValue().isArray()) {
						ArrayNode points = action.putArray("complex_displayable");
						for (JsonNode p : e.getValue()) {
							points.addObject().put("title", p.get(0).asText()).put("latitude", p.get(1).asText())
									.put("longitude", p.get(2).asText()).put("address", p.get(3).asText());
						}
					} else {
						String value = e.getValue().asText();
						action.put("value", value.startsWith("/") ? base + value : value);
					}
					if (CTA_WITH_IMAGE.contains(e.getKey())) {
						action.put("displayable", image);
					}
				});
			}
		}
		json(ex, root);
	}

	/** /adpage/{appId}/{adId}.html: the HTML page of a banner, interstitial or app-open ad. */
	private void adPage(HttpExchange ex, String base, String id, String adId) throws IOException {
		for (JsonNode ads : data("ads.json").path(id)) {
			for (JsonNode ad : ads) {
				if (ad.path("id").asText().equals(adId)) {
					send(ex, 200, "text/html; charset=utf-8", bytes("<html><body style=\"margin:0\"><img src=\"" + base
							+ "/img/" + ad.path("image").asText() + "\" style=\"height:100%;float:left\"><h3>"
							+ escape(ad.get("company").asText()) + "</h3></body></html>"));
					return;
				}
			}
		}
		notFound(ex);
	}

	/** /short?link=..: remembers the long link and answers its short URL /s/{n}. */
	private void shortLink(HttpExchange ex, String base, Map<String, String> q) throws IOException {
		requests("short").add(q);
		int n;
		synchronized (mShortLinks) {
			mShortLinks.add(q.getOrDefault("link", ""));
			n = mShortLinks.size() - 1;
		}
		json(ex, JSON.createObjectNode().put("short_url", base + "/s/" + n));
	}

	/** /s/{n}: 302 to the long link. */
	private void redirect(HttpExchange ex, int n) throws IOException {
		String link;
		synchronized (mShortLinks) {
			link = n < mShortLinks.size() ? mShortLinks.get(n) : null;
		}
		if (link == null) {
			notFound(ex);
			return;
		}
		ex.getResponseHeaders().set("Location", link);
		ex.sendResponseHeaders(302, -1);
	}

	/**
	 * /weather/current?default=..&zip=..&lat=..&lng=..: the place in places.json with the zip asked,
	 * else the one nearest lat/lng, else the one with the default zip; values the app left as
	 * tokens or -999 count as absent. 404 when none matches.
	 */
	private void weather(HttpExchange ex, String base, Map<String, String> q) throws IOException {
		requests("weather").add(q);
		boolean byLocation = !given(q.get("zip")) && given(q.get("lat")) && given(q.get("lng"));
		String zip = given(q.get("zip")) ? q.get("zip") : q.get("default");
		JsonNode best = null;
		double bestDistance = Double.MAX_VALUE;
		for (JsonNode place : data("places.json")) {
			double d = !byLocation ? (place.get("postal_code").asText().equals(zip) ? 0 : Double.MAX_VALUE)
					: Math.hypot(place.get("latitude").asDouble() - Double.parseDouble(q.get("lat")),
							place.get("longitude").asDouble() - Double.parseDouble(q.get("lng")));
			if (d < bestDistance) {
				best = place;
				bestDistance = d;
			}
		}
		if (best == null) {
			notFound(ex);
			return;
		}
		json(ex, ((ObjectNode) best).put("image_url", base + "/img/" + best.get("image_key").asText() + ".png"));
	}

	/** POST /ugc/upload: records the multipart fields, and of a file part its name, size and path of a saved copy. */
	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new LinkedHashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && body[at + delimiter.length] != '-') {
			int head = at + delimiter.length + 2, start = indexOf(body, HEADER_END, head) + 4;
			int next = indexOf(body, delimiter, start);
			String headers = new String(body, head, start - head, StandardCharsets.ISO_8859_1);
			String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
			// the part's value ends with the CRLF before the next delimiter
			byte[] value = Arrays.copyOfRange(body, start, next - 2);
			if (fileName == null) {
				fields.put(name, new String(value, StandardCharsets.UTF_8));
			} else {
				File saved = Files.createTempFile("stubs-ugc-", "-" + new File(fileName).getName()).toFile();
				Files.write(saved.toPath(), value);
				fields.put(name + ".name", fileName);
				fields.put(name + ".size", "" + value.length);
				fields.put(name + ".path", saved.getPath());
			}
			at = next;
		}
		requests("ugc").add(fields);
		send(ex, 200, "text/plain", bytes("OK"));
	}

	/**
	 * /radio/{name}.pls and .m3u: the playlist of that name in data/radio, naming streams on the
	 * request's host ({base}); /radio/stream.mp3 is data/radio/stream.wav, a short tone.
	 */
	private void radio(HttpExchange ex, String base, String file) throws IOException {
		File playlist = new File(mData, "radio/" + file);
		if (file.equals("stream.mp3")) {
			file(ex, new File(mData, "radio/stream.wav"));
		} else if (playlist.isFile() && (file.endsWith(".pls") || file.endsWith(".m3u"))) {
			send(ex, 200, file.endsWith(".pls") ? "audio/x-scpls" : "audio/x-mpegurl",
					bytes(new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8).replace("{base}", base)));
		} else {
			notFound(ex);
		}
	}

	/**
	 * /MlnApps/auth_app_list/json_gzip/username:{user}/password:{hash}: the user's apps, gzipped, when
	 * hash is the app's hash of the password in users.json; [] otherwise.
	 */
	private void tester(HttpExchange ex, String[] seg) throws IOException {
		JsonNode user = data("users.json").get(seg[3].substring("username:".length()));
		String hash = seg[4].substring("password:".length());
		ArrayNode apps = JSON.createArrayNode();
		if (user != null && hex("SHA-1", hex("SHA-1", SALT1 + user.get("password").asText()) + SALT2).equals(hash)) {
			for (JsonNode id : user.get("apps")) {
				apps.addObject().putObject("MlnApp").put("id", id.asText()).put("name", app(id.asText()).path("name").asText());
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
			out.write(JSON.writeValueAsBytes(apps));
		}
		ex.getResponseHeaders().set("Content-Encoding", "gzip");
		send(ex, 200, "application/json", zipped.toByteArray());
	}

	/**
	 * /web/{name}: a small page titled by name that lists its query. Its script has the functions
	 * the app calls in pages (map points, useAppLocation, changeLink), which add lines to it.
	 */
	private void page(HttpExchange ex, String name, Map<String, String> q) throws IOException {
		String title = escape(Character.toUpperCase(name.charAt(0)) + name.substring(1).replace('-', ' '));
		StringBuilder html = new StringBuilder("<html><head><title>").append(title).append("</title><script>\n"
				+ "function add(text) { var p = document.createElement('p'); p.textContent = text; document.body.appendChild(p); }\n"
				+ "function MapPoint(lat, lng, title, address, icon, i) { this.text = title + ', ' + address + ' (' + lat + ', ' + lng + ')'; }\n"
				+ "function initialize(points) { for (var i = 0; i < points.length; i++) add(points[i].text); }\n"
				+ "function useAppLocation(lat, lng) { add('Location: ' + lat + ', ' + lng); }\n"
				+ "function changeLink(url) { add('Link: ' + url); }\n"
				+ "</script></head><body><h1>").append(title).append("</h1>\n");
		q.forEach((key, value) -> html.append("<p>").append(escape(key)).append(": ").append(escape(value)).append("</p>\n"));
		send(ex, 200, "text/html; charset=utf-8", bytes(html.append("</body></html>\n").toString()));
	}

	/** The app's categories from apps.json with ids, orders and defaults filled in; null for an unknown app. */
	private List<ObjectNode> categories(String id) throws IOException {
		JsonNode apps = data("apps.json");
		if (!apps.path("apps").has(id)) {
			return null;
		}
		List<ObjectNode> cats = new ArrayList<>();
		int i = 0;
		for (JsonNode c : apps.get("categories")) {
			ObjectNode cat = c.deepCopy();
			String catId = id + ++i;
			cat.put("id", catId).put("order", "" + i);
			int j = 0;
			for (JsonNode sub : cat.get("subs")) {
				((ObjectNode) sub).put("id", catId + ++j).put("order", "" + j);
			}
			cats.add(cat);
		}
		return cats;
	}

	/** A subcategory's tile: its image, else its feed's first_image, else the feed's first picture. */
	private String tile(String base, JsonNode sub) throws IOException {
		JsonNode feed = data("feeds.json").path(sub.path("feed").asText());
		String image = sub.path("image").asText(feed.path("first_image")
				.asText(feed.path("items").path(0).path("images").path(0).asText("")));
		return image.isEmpty() ? "" : base + "/img/" + image;
	}

	private JsonNode app(String id) throws IOException {
		return data("apps.json").path("apps").get(id);
	}

	/** settings.json overlaid with the app's own settings, by id. */
	private Map<String, String> settingValues(JsonNode app) throws IOException {
		Map<String, String> values = new TreeMap<>();
		for (JsonNode node : new JsonNode[] {data("settings.json"), app.path("settings")}) {
			node.fields().forEachRemaining(e -> values.put(e.getKey(), e.getValue().asText()));
		}
		return values;
	}

	private JsonNode data(String name) throws IOException {
		return JSON.readTree(new File(mData, name));
	}

	private void file(HttpExchange ex, File file) throws IOException {
		if (!file.isFile()) {
			notFound(ex);
			return;
		}
		send(ex, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
	}

	private void json(HttpExchange ex, Object value) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
	}

	private void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", bytes("Not found: " + ex.getRequestURI()));
	}

	/** A 200 to a GET carries an ETag (md5 of the body, quoted); a matching If-None-Match gets 304. */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (code == 200 && ex.getRequestMethod().equals("GET")) {
			String etag = "\"" + hex("MD5", body) + "\"";
			ex.getResponseHeaders().set("ETag", etag);
			if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				ex.sendResponseHeaders(304, -1);
				return;
			}
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/** A value the app filled in: present, not a leftover _TOKEN_ and not the -999 "unknown". */
	private static boolean given(String value) {
		return value != null && !value.isEmpty() && !value.startsWith("_") && !value.startsWith("-999");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String param : raw == null ? new String[0] : raw.split("&")) {
			int eq = param.indexOf('=');
			if (!param.isEmpty()) {
				q.putIfAbsent(URLDecoder.decode(eq < 0 ? param : param.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(param.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String strip(String name) {
		return name.replaceFirst("\\.[^.]*$", "");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	private static String hex(String algorithm, String text) {
		return hex(algorithm, bytes(text));
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
