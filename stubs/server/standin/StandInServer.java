package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the taxi service's dispatcher server, which can't be had: a small server for tests
 * and tries, not the real one. It speaks the app's own protocol (see Network.java): TCP, UTF-8,
 * one JSON object per line with a "cmd". Its state is the merge of the top-level keys of every
 * *.json file in its data folder; each request is applied to that state and answered from it.
 * Its HTTP listener serves the REST parts that the areas add with route().
 * Alone: java standin.StandInServer DATA_DIR TCP_PORT HTTP_PORT (0 = any free port).
 */
public class StandInServer {
	public interface Handler {
		void handle(Session s, JsonObject request);
	}

	private static final Gson gson = new Gson();

	private final JsonObject state = new JsonObject();
	private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private ServerSocket serverSocket;
	private HttpServer http;

	public static StandInServer start(File dataDir, int tcpPort, int httpPort) throws IOException {
		StandInServer server = new StandInServer();
		File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".json"));
		Arrays.sort(files);
		for (File file : files)
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject().entrySet())
				server.state.add(e.getKey(), e.getValue());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.serverSocket = new ServerSocket(tcpPort, 50, loopback);
		server.http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.registerCore();
		for (String area : new String[]{"Orders", "Messages", "Menu", "Payments", "Candidate", "Routing"}) {
			try {
				Class.forName("standin." + area + "Area").getMethod("register", StandInServer.class).invoke(null, server);
			} catch (ClassNotFoundException e) {
				// that area's side is not in the build: its requests go unanswered
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		server.http.start();
		Thread accept = new Thread(server::acceptLoop, "stand-in server");
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = start(new File(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("stand-in server: tcp " + server.tcpPort() + ", http " + server.httpPort());
		Thread.sleep(Long.MAX_VALUE);
	}

	public int tcpPort() {
		return serverSocket.getLocalPort();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public JsonObject state() {
		return state;
	}

	/** The handler of a request cmd; it replaces the one before, which it gets back to call on. */
	public Handler on(String cmd, Handler handler) {
		return handlers.put(cmd, handler);
	}

	public void route(String pathPrefix, HttpHandler handler) {
		http.createContext(pathPrefix, handler);
	}

	/** An answer of the HTTP parts: JSON, or a body of the given type. */
	public static void reply(HttpExchange exchange, int code, JsonElement body) throws IOException {
		reply(exchange, code, "application/json", body.toString());
	}

	public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Sends msg to each session logged in as login. */
	public void push(String login, JsonObject msg) {
		for (Session s : sessions)
			if (s.account != null && login.equals(str(s.account, "login")))
				s.send(msg);
	}

	public void pushAll(JsonObject msg) {
		for (Session s : sessions)
			if (s.account != null)
				s.send(msg);
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ignored) {
		}
		for (Session s : sessions)
			s.close();
		http.stop(0);
	}

	/** {"cmd": cmd, name: value, ...}, the values through Gson. */
	public static JsonObject msg(String cmd, Object... namesAndValues) {
		JsonObject msg = new JsonObject();
		msg.addProperty("cmd", cmd);
		for (int i = 0; i < namesAndValues.length; i += 2)
			msg.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
		return msg;
	}

	public static String str(JsonObject o, String name) {
		return o.has(name) ? o.get(name).getAsString() : "";
	}

	/** A top-level list of the state, such as "parks" or "orders". */
	public JsonArray list(String name) {
		if (!state.has(name))
			state.add(name, new JsonArray());
		return state.getAsJsonArray(name);
	}

	public JsonObject find(String listName, String field, String value) {
		for (JsonElement e : list(listName))
			if (value.equals(str(e.getAsJsonObject(), field)))
				return e.getAsJsonObject();
		return null;
	}

	/** One connection of the app; account() is null until it has logged in. */
	public class Session {
		private final Socket socket;
		private final Writer out;
		private volatile JsonObject account;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		public JsonObject account() {
			return account;
		}

		public synchronized void send(JsonObject msg) {
			try {
				out.write(msg + "\n");
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Session session = new Session(serverSocket.accept());
				sessions.add(session);
				Thread reader = new Thread(() -> serve(session), "stand-in session");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Session s) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				JsonObject request = JsonParser.parseString(line).getAsJsonObject();
				String cmd = str(request, "cmd");
				Handler handler = handlers.get(cmd);
				if (handler == null || (s.account == null && !cmd.equals("login")))
					System.out.println("stand-in server: unanswered " + request);
				else
					synchronized (this) {
						handler.handle(s, request);
					}
			}
		} catch (IOException | RuntimeException e) {
			System.out.println("stand-in server: session ends: " + e);
		} finally {
			sessions.remove(s);
			s.close();
		}
	}

	// The start and login area: login, crew states, parks and their crews.

	private void registerCore() {
		on("login", this::login);
		on("crewState", (s, r) -> {
			for (JsonElement e : list("crewStates")) {
				JsonObject crewState = e.getAsJsonObject();
				if (crewState.get("id").getAsInt() == r.get("stateId").getAsInt() && crewState.get("canSet").getAsBoolean())
					s.account.add("crewState", crewState.get("id"));
			}
			s.send(crewStates(s.account));
		});
		on("parkingRegister", (s, r) -> {
			JsonObject driver = s.account.getAsJsonObject("driver");
			JsonObject crew = new JsonObject();
			crew.add("crewCode", driver.get("drvCrewCode"));
			crew.addProperty("car", str(driver, "drvCarMark") + " " + str(driver, "drvCarGosnumber"));
			for (JsonElement e : list("parks")) {
				JsonObject park = e.getAsJsonObject();
				JsonArray crews = park.getAsJsonArray("crews");
				for (int i = crews.size() - 1; i >= 0; i--)
					if (str(crews.get(i).getAsJsonObject(), "crewCode").equals(str(crew, "crewCode")))
						crews.remove(i);
				if (park.get("id").getAsInt() == r.get("parkId").getAsInt())
					crews.add(crew);
			}
			for (Session other : sessions)
				if (other.account != null)
					other.send(parkings(other.account));
		});
		on("parkInfoReq", (s, r) -> {
			JsonObject park = find("parks", "id", r.get("parkId").getAsString());
			JsonArray crews = new JsonArray();
			if (park != null)
				for (JsonElement e : park.getAsJsonArray("crews")) {
					JsonObject crew = e.getAsJsonObject().deepCopy();
					crew.addProperty("position", crews.size() + 1);
					crews.add(crew);
				}
			s.send(msg("parkInfo", "parkId", r.get("parkId"), "crews", crews));
		});
		on("parkingOrdersReq", (s, r) -> {
			int parkId = r.get("parkId").getAsInt();
			s.send(msg("parkingOrders", "parkId", parkId, "list", freeOrders(o -> parkId(o) == parkId && !isPrior(o), false)));
		});
	}

	/**
	 * Auth codes as the app knows them: 0 logged in, 1 wrong login or password, 9 unknown car,
	 * or the account's own "authError" (fired, blocked ...). A second login of the same account
	 * drops the first session with "authCollision".
	 */
	private void login(Session s, JsonObject r) {
		JsonObject account = find("accounts", "login", str(r, "login"));
		String carId = str(r, "carId");
		int code = 0;
		if (account == null || !str(account, "password").equals(str(r, "password")))
			code = 1;
		else if (account.has("authError"))
			code = account.get("authError").getAsInt();
		else if (!carId.isEmpty() && !carId.equals("0") && !carId.equals(str(account, "carId")))
			code = 9;
		if (code != 0) {
			s.send(msg("auth", "code", code));
			s.close();
			return;
		}
		for (Session other : sessions)
			if (other != s && other.account == account) {
				other.send(msg("authCollision"));
				other.close();
			}
		s.account = account;
		s.send(msg("auth", "code", 0, "serverTime", System.currentTimeMillis(), "driver", account.get("driver"),
				"balance", account.get("balance"), "dispPhone", state.get("dispPhone")));
		s.send(msg("settings", "settings", state.get("serverSettings")));
		s.send(crewStates(account));
		s.send(msg("shift", "onShift", account.get("onShift")));
		s.send(parkings(account));
		for (String list : new String[]{"tariffs", "tariffShifts"})
			if (state.has(list))
				s.send(msg(list, "list", state.get(list)));
	}

	private JsonObject crewStates(JsonObject account) {
		return msg("crewStates", "states", list("crewStates"), "current", account.get("crewState"));
	}

	/** The parks with their free orders and crews, the account's park and its place in the queue. */
	public JsonObject parkings(JsonObject account) {
		String crewCode = str(account.getAsJsonObject("driver"), "drvCrewCode");
		JsonArray parks = new JsonArray();
		int myParking = -1;
		int position = -1;
		for (JsonElement e : list("parks")) {
			JsonObject park = e.getAsJsonObject();
			int id = park.get("id").getAsInt();
			JsonArray crews = park.getAsJsonArray("crews");
			for (int i = 0; i < crews.size(); i++)
				if (str(crews.get(i).getAsJsonObject(), "crewCode").equals(crewCode)) {
					myParking = id;
					position = i + 1;
				}
			parks.add(parkingItem(id, str(park, "name"), crews.size(), o -> parkId(o) == id && !isPrior(o)));
		}
		return msg("parkings", "list", parks, "myParking", myParking, "position", position,
				"ordersWOPark", parkingItem(-1, "", 0, o -> parkId(o) <= 0 && !isPrior(o)),
				"freePriorOrders", parkingItem(-2, "", 0, StandInServer::isPrior), "notify", state.get("notifyFreeOrders"));
	}

	private JsonObject parkingItem(int id, String name, int carsCount, Predicate<JsonObject> match) {
		JsonObject item = new JsonObject();
		item.addProperty("id", id);
		item.addProperty("name", name);
		item.addProperty("carsCount", carsCount);
		item.add("orders", freeOrders(match, true));
		return item;
	}

	/** The orders no crew has taken that match; as ParkingOrder ({id, canGet}) when short. */
	public JsonArray freeOrders(Predicate<JsonObject> match, boolean asParkingOrders) {
		JsonArray result = new JsonArray();
		for (JsonElement e : list("orders")) {
			JsonObject order = e.getAsJsonObject();
			if (order.has("crew") || !match.test(order))
				continue;
			if (asParkingOrders) {
				JsonObject parkingOrder = new JsonObject();
				parkingOrder.add("id", order.get("id"));
				parkingOrder.addProperty("canGet", !order.has("crewCanGetOrder") || order.get("crewCanGetOrder").getAsBoolean());
				result.add(parkingOrder);
			} else
				result.add(order);
		}
		return result;
	}

	public static int parkId(JsonObject order) {
		return order.has("parkId") ? order.get("parkId").getAsInt() : -1;
	}

	public static boolean isPrior(JsonObject order) {
		return order.has("isPrior") && order.get("isPrior").getAsBoolean();
	}
}
