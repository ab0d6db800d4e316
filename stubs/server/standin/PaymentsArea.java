package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static standin.StandInServer.msg;
import static standin.StandInServer.str;

/**
 * The payments side of the stand-in. The pay gateway is a billing service and is not rebuilt:
 * this plain stand-in keeps the bank cards and purses registered with it ("payGate" of
 * payments.json, by the crew's market id) and answers every payment as not paid; only a test's
 * own call of answerPaid makes it answer paid. Its HTTP methods: POST /paygate/METHOD with a JSON
 * object holding "marketCrewId" (settings, cards, addCard, purse, createPurse, deletePurse, pay),
 * and /paygate/form?marketCrewId=ID, the card form of the WebForm mode.
 * After a login the dispatcher side sends the markets and the crew's market id ("marketCrewIds",
 * by login); the payment options of "paymentServerSettings" join the server settings.
 */
public class PaymentsArea {
	private static volatile boolean paid;

	/** For a test only: from now on payments are answered as paid (or not). */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public static void register(StandInServer s) {
		paid = false;
		for (Map.Entry<String, JsonElement> e : s.state().getAsJsonObject("paymentServerSettings").entrySet())
			s.state().getAsJsonObject("serverSettings").add(e.getKey(), e.getValue());
		StandInServer.Handler[] login = new StandInServer.Handler[1];
		login[0] = s.on("login", (session, r) -> {
			login[0].handle(session, r);
			if (session.account() != null)
				session.send(msg("markets", "list", s.list("markets"),
						"marketCrewId", str(s.state().getAsJsonObject("marketCrewIds"), str(session.account(), "login"))));
		});
		s.route("/paygate/", exchange -> {
			String method = exchange.getRequestURI().getPath().substring("/paygate/".length());
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String answer;
			synchronized (s) {
				answer = method.equals("form") ? form(s, exchange, body)
						: answer(s, exchange.getRequestHeaders().getFirst("Host"), method, JsonParser.parseString(body).getAsJsonObject()).toString();
			}
			StandInServer.reply(exchange, 200, method.equals("form") ? "text/html" : "application/json", answer);
		});
	}

	private static JsonObject answer(StandInServer s, String host, String method, JsonObject r) {
		JsonObject gate = s.state().getAsJsonObject("payGate");
		JsonObject crew = gate.getAsJsonObject("crews").getAsJsonObject(str(r, "marketCrewId"));
		if (crew == null)
			return obj("error", "Экипаж не зарегистрирован в платёжном шлюзе");
		switch (method) {
			case "settings":
				return gate.getAsJsonObject("settings");
			case "addCard":
				if (str(gate.getAsJsonObject("settings"), "registerCardType").equals("WebForm"))
					return obj("formUrl", "http://" + host + "/paygate/form?marketCrewId=" + str(r, "marketCrewId"));
				addCard(crew, str(r, "cardNumber"));
				// the cards with the new one
			case "cards":
				return obj("cards", crew.get("cards"));
			case "createPurse":
				crew.add("purse", obj("phone", str(r, "phone"), "email", str(r, "email"), "balance", 0));
				return purse(gate, crew);
			case "deletePurse":
				crew.remove("purse");
				// the purse's state: none now
			case "purse":
				return purse(gate, crew);
			case "pay":
				for (JsonElement card : crew.getAsJsonArray("cards"))
					if (str(card.getAsJsonObject(), "cardNumber").equals(str(r, "cardNumber")))
						return obj("paid", paid);
				return obj("error", "Карта не привязана");
			default:
				return obj("error", "Неизвестный метод " + method);
		}
	}

	/** A JSON object of names and values, through Gson. */
	private static JsonObject obj(Object... namesAndValues) {
		JsonObject object = msg("", namesAndValues);
		object.remove("cmd");
		return object;
	}

	/** The card number as the gateway keeps it: all but the last four digits hidden. */
	private static void addCard(JsonObject crew, String cardNumber) {
		String digits = cardNumber.replaceAll("\\D", "");
		crew.getAsJsonArray("cards").add(obj("cardNumber", "**** **** **** " + digits.substring(Math.max(0, digits.length() - 4))));
	}

	private static JsonObject purse(JsonObject gate, JsonObject crew) {
		JsonObject purse = crew.getAsJsonObject("purse");
		return obj("exist", purse != null, "balance", purse != null ? purse.get("balance") : 0, "hint", str(gate, "purseHint"));
	}

	/** The gateway's card page: GET shows the form, POST registers the card typed in it. */
	private static String form(StandInServer s, HttpExchange exchange, String body) throws IOException {
		String crewId = URLDecoder.decode(exchange.getRequestURI().getQuery().replace("marketCrewId=", ""), "UTF-8");
		JsonObject crew = s.state().getAsJsonObject("payGate").getAsJsonObject("crews").getAsJsonObject(crewId);
		if (crew == null)
			return "<html><body>Экипаж не зарегистрирован</body></html>";
		if (exchange.getRequestMethod().equals("POST")) {
			Map<String, String> fields = new HashMap<>();
			for (String field : body.split("&")) {
				String[] nameAndValue = field.split("=", 2);
				if (nameAndValue.length == 2)
					fields.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], "UTF-8"));
			}
			addCard(crew, fields.getOrDefault("cardNumber", ""));
			return "<html><body>Карта добавлена</body></html>";
		}
		return "<html><body><form method=\"post\">Номер карты <input name=\"cardNumber\"><br>Владелец <input name=\"owner\"><br>"
				+ "Срок действия <input name=\"date\"><br>CVV <input name=\"cvv\"><br><input type=\"submit\" value=\"Добавить\"></form></body></html>";
	}
}
