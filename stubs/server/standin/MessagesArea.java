package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static standin.StandInServer.msg;
import static standin.StandInServer.str;

/**
 * The stand-in server's side of messages, news and alarms (not the real server). At login a
 * driver gets the message templates and the news list (without bodies); a news item is answered
 * by its id. A driver's message is stored in "driverMessages" and acknowledged: to the dispatcher
 * "0", to all drivers "*" (passed on to the others), or to a driver by crew code (passed on;
 * an unknown one is not acknowledged). An SOS is stored in "alarms" and goes to the other drivers.
 */
public class MessagesArea {
	public static void register(StandInServer server) {
		StandInServer.Handler[] coreLogin = new StandInServer.Handler[1];
		coreLogin[0] = server.on("login", (s, r) -> {
			coreLogin[0].handle(s, r);
			if (s.account() != null) {
				s.send(msg("messageTemplates", "list", server.list("messageTemplates")));
				s.send(newsList(server));
			}
		});
		server.on("newsItemReq", (s, r) -> {
			JsonObject news = server.find("news", "id", str(r, "newsId"));
			if (news != null) {
				JsonObject item = news.deepCopy();
				item.addProperty("cmd", "newsItem");
				s.send(item);
			}
		});
		server.on("driverMessage", (s, r) -> {
			String from = crewCode(s.account());
			String to = str(r, "opponent");
			if (to.equals("*")) {
				for (JsonElement e : server.list("accounts"))
					if (e.getAsJsonObject() != s.account())
						server.push(str(e.getAsJsonObject(), "login"), message("*", from + ": " + str(r, "text")));
			} else if (!to.equals("0")) {
				JsonObject account = account(server, to);
				if (account == null)
					return;
				server.push(str(account, "login"), message(from, str(r, "text")));
			}
			store(server, from, to, str(r, "text"));
			s.send(msg("driverMessageDelivered", "id", r.get("id")));
		});
		server.on("alarm", (s, r) -> alarm(server, s.account()));
	}

	/** The dispatcher "0" or the system "@" writes to a driver. */
	public static void say(StandInServer server, String login, String from, String text) {
		synchronized (server) {
			store(server, from, crewCode(server.find("accounts", "login", login)), text);
			server.push(login, message(from, text));
		}
	}

	/** The dispatcher publishes news: every driver gets the new list. */
	public static void publishNews(StandInServer server, String header, String body) {
		synchronized (server) {
			JsonArray list = server.list("news");
			int id = 0;
			for (JsonElement e : list)
				id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
			JsonObject news = new JsonObject();
			news.addProperty("id", id + 1);
			news.addProperty("version", 1);
			news.addProperty("changeTimeSec", System.currentTimeMillis() / 1000);
			news.addProperty("header", header);
			news.addProperty("body", body);
			list.add(news);
			server.pushAll(newsList(server));
		}
	}

	/** The driver of the account raises an alarm: the other drivers get the crew, name and car. */
	public static void alarm(StandInServer server, JsonObject account) {
		JsonObject driver = account.getAsJsonObject("driver");
		JsonObject alarm = msg("driverAlarm", "crewCode", str(driver, "drvCrewCode"), "driverName", str(driver, "drvName"),
				"car", str(driver, "drvCarMark") + " " + str(driver, "drvCarGosnumber"));
		synchronized (server) {
			JsonObject stored = alarm.deepCopy();
			stored.addProperty("time", System.currentTimeMillis() / 1000);
			server.list("alarms").add(stored);
			for (JsonElement e : server.list("accounts"))
				if (e.getAsJsonObject() != account)
					server.push(str(e.getAsJsonObject(), "login"), alarm);
		}
	}

	private static JsonObject newsList(StandInServer server) {
		JsonArray list = new JsonArray();
		for (JsonElement e : server.list("news")) {
			JsonObject item = e.getAsJsonObject().deepCopy();
			item.remove("body");
			list.add(item);
		}
		return msg("news", "list", list);
	}

	private static JsonObject message(String opponent, String text) {
		return msg("driverMessage", "opponent", opponent, "text", text, "time", System.currentTimeMillis() / 1000);
	}

	private static void store(StandInServer server, String from, String to, String text) {
		JsonObject message = new JsonObject();
		message.addProperty("from", from);
		message.addProperty("to", to);
		message.addProperty("text", text);
		message.addProperty("time", System.currentTimeMillis() / 1000);
		server.list("driverMessages").add(message);
	}

	private static String crewCode(JsonObject account) {
		return str(account.getAsJsonObject("driver"), "drvCrewCode");
	}

	private static JsonObject account(StandInServer server, String crewCode) {
		for (JsonElement e : server.list("accounts"))
			if (e.getAsJsonObject().has("driver") && crewCode.equals(crewCode(e.getAsJsonObject())))
				return e.getAsJsonObject();
		return null;
	}
}
