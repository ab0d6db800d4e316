/*
 * Wraps the server's login handler so that a logged-in driver also gets his photo inspection, and
 * takes inspection photos by angle over the session. It answers HTTP requests under /candidate/
 * with objects wrapped in data or errors. All state lives in the server's JSON state. HTTP answers
 * and the public confirm, reject, delete and orderPhotoExam calls lock on the server object, and a
 * RuntimeException while answering becomes a 400 reply carrying its text.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import static standin.StandInServer.msg;
import static standin.StandInServer.reply;
import static standin.StandInServer.str;

/**
 * The stand-in server's side of driver candidates and photo inspections (not the real servers).
 * HTTP under /candidate/ (the app's Preferences.CANDIDATE_API_URL): the registration settings,
 * car colours, attributes and photo views of "candidateSettings", "carColors",
 * "candidateAttributes" and "candidatePhotoViews"; referral codes checked against
 * "referralCodes"; a candidate posted with every required field and a known or empty referral
 * code is kept in "candidates" (id, auth_token, state "new") and read back with its token; its
 * photos are kept with it. Whether a kept candidate is confirmed (driver id and password),
 * rejected (a reason) or deleted is set in the data file or by confirm/reject/delete.
 * Dispatcher (TCP): at login a driver gets his photo inspection, due when "photoExams" holds his
 * login (orderPhotoExam adds one, with the angles of "photoExamAngles"); each photo is kept and
 * acknowledged, and once every angle has one the inspection is accepted and cleared.
 */
public class CandidateArea {
	private static final String PREFIX = "/candidate/";

	public static void register(StandInServer server) {
		// Holds the handler that server.on returns for login, which the new lambda calls first;
		// the slot is filled before any login can reach the lambda.
		StandInServer.Handler[] coreLogin = new StandInServer.Handler[1];
		coreLogin[0] = server.on("login", (s, r) -> {
			coreLogin[0].handle(s, r);
			if (s.account() != null)
				s.send(photoExam(server, str(s.account(), "login")));
		});
		server.on("photoExamPhoto", (s, r) -> {
			String login = str(s.account(), "login");
			JsonObject exam = exams(server).getAsJsonObject(login);
			if (exam == null)
				return;
			exam.getAsJsonObject("photos").add(str(r, "angleId"), r.get("photo"));
			s.send(msg("photoExamPhoto", "angleId", r.get("angleId")));
			// The inspection is cleared only when every planned angle id has a photo. A photo for
			// an angle outside the plan is kept but never completes it, and once the inspection is
			// cleared the driver is sent one with needPlan false.
			for (JsonElement angle : exam.getAsJsonArray("planTasks"))
				if (!exam.getAsJsonObject("photos").has(str(angle.getAsJsonObject(), "id")))
					return;
			exams(server).remove(login);
			s.send(photoExam(server, login));
		});
		server.route(PREFIX, exchange -> {
			try {
				synchronized (server) {
					answer(server, exchange);
				}
			} catch (RuntimeException e) {
				reply(exchange, 400, errors(e.toString()));
			}
		});
	}

	/** The driver's photo inspection falls due now (sent at once if he is logged in). */
	public static void orderPhotoExam(StandInServer server, String login) {
		JsonObject exam = new JsonObject();
		exam.addProperty("maxPhotoSize", server.state().get("photoExamMaxSize").getAsFloat());
		exam.add("planTasks", server.list("photoExamAngles").deepCopy());
		exam.add("photos", new JsonObject());
		synchronized (server) {
			exams(server).add(login, exam);
		}
		server.push(login, photoExam(server, login));
	}

	/** The taxi service takes the kept candidate on: he logs in with this driver id and password. */
	public static void confirm(StandInServer server, int id, String driverId, String password) {
		decide(server, id, "state", "confirmed", "driver_id", driverId, "password", password);
	}

	public static void reject(StandInServer server, int id, String reason) {
		decide(server, id, "state", "rejected", "rejection_reason", reason);
	}

	public static void delete(StandInServer server, int id) {
		synchronized (server) {
			server.list("candidates").remove(server.find("candidates", "id", String.valueOf(id)));
		}
	}

	private static void decide(StandInServer server, int id, String... namesAndValues) {
		synchronized (server) {
			JsonObject candidate = server.find("candidates", "id", String.valueOf(id));
			for (int i = 0; i < namesAndValues.length; i += 2)
				candidate.addProperty(namesAndValues[i], namesAndValues[i + 1]);
		}
	}

	private static JsonObject exams(StandInServer server) {
		if (!server.state().has("photoExams"))
			server.state().add("photoExams", new JsonObject());
		return server.state().getAsJsonObject("photoExams");
	}

	private static JsonObject photoExam(StandInServer server, String login) {
		JsonObject exam = exams(server).getAsJsonObject(login);
		if (exam == null)
			return msg("photoExam", "needPlan", false, "maxPhotoSize", 0, "planTasks", new JsonArray());
		return msg("photoExam", "needPlan", true, "maxPhotoSize", exam.get("maxPhotoSize"), "planTasks", exam.get("planTasks"));
	}

	private static void answer(StandInServer server, HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
		String token = exchange.getRequestHeaders().getFirst("Authorization");
		JsonObject body = null;
		if (exchange.getRequestMethod().equals("POST"))
			body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("data");
		JsonObject settings = server.state().getAsJsonObject("candidateSettings");
		switch (path[0]) {
			case "settings":
				JsonObject relationships = new JsonObject();
				for (String name : new String[]{"driver_attributes", "car_attributes", "photo_views"}) {
					if (!settings.has(name))
						continue;
					JsonArray ids = new JsonArray();
					for (JsonElement id : settings.getAsJsonArray(name))
						ids.add(resource(id.getAsInt(), name, null));
					relationships.add(name, data(ids));
				}
				JsonObject attributes = settings.deepCopy();
				for (String name : relationships.keySet())
					attributes.remove(name);
				JsonObject answer = resource(0, "settings", attributes);
				answer.add("relationships", relationships);
				reply(exchange, 200, data(answer));
				return;
			case "car_colors":
				reply(exchange, 200, data(server.list("carColors")));
				return;
			case "attributes":
				reply(exchange, 200, data(resources(server.list("candidateAttributes"), "attributes")));
				return;
			case "photo_views":
				reply(exchange, 200, data(resources(server.list("candidatePhotoViews"), "photo_views")));
				return;
			case "referral_codes":
				JsonObject code = new JsonObject();
				code.addProperty("code", path[1]);
				code.addProperty("is_correct", server.list("referralCodes").contains(new JsonPrimitive(path[1])));
				reply(exchange, 200, data(resource(0, "referral_codes", code)));
				return;
			case "driver_candidates":
				if (body != null)
					createCandidate(server, exchange, settings, body);
				else
					readCandidate(server, exchange, token, path[1]);
				return;
			case "photos":
				JsonObject candidate = server.find("candidates", "auth_token", token == null ? "" : token);
				if (candidate == null) {
					reply(exchange, 401, errors("Неверный токен"));
					return;
				}
				JsonObject view = body.getAsJsonObject("relationships").getAsJsonObject("photo_view").getAsJsonObject("data");
				JsonObject photo = new JsonObject();
				photo.add("photo_view", view.get("id"));
				photo.add("photo", body.getAsJsonObject("attributes").get("photo"));
				candidate.getAsJsonArray("photos").add(photo);
				JsonObject sent = resource(candidate.getAsJsonArray("photos").size(), "photos", null);
				sent.add("relationships", body.get("relationships"));
				reply(exchange, 201, data(sent));
				return;
			default:
				reply(exchange, 404, errors("Нет такого ресурса: " + path[0]));
		}
	}

	private static void createCandidate(StandInServer server, HttpExchange exchange, JsonObject settings, JsonObject body) throws IOException {
		JsonObject attributes = body.getAsJsonObject("attributes");
		for (JsonElement field : settings.getAsJsonArray("required_fields"))
			if (str(attributes, field.getAsString()).isEmpty() || str(attributes, field.getAsString()).equals("0")) {
				reply(exchange, 422, errors("Не заполнено поле " + field.getAsString()));
				return;
			}
		String referralCode = str(attributes, "referral_code");
		if (!referralCode.isEmpty() && !server.list("referralCodes").contains(attributes.get("referral_code"))) {
			reply(exchange, 422, errors("Неверный реферальный код"));
			return;
		}
		JsonObject candidate = attributes.deepCopy();
		// Ids start at the list size plus one and step up past any id already taken: with ids 1
		// and 3 kept, size 2 gives 3, which is taken, so the new candidate gets 4.
		candidate.addProperty("id", server.list("candidates").size() + 1);
		while (server.find("candidates", "id", str(candidate, "id")) != null)
			candidate.addProperty("id", candidate.get("id").getAsInt() + 1);
		candidate.addProperty("auth_token", UUID.randomUUID().toString());
		candidate.addProperty("state", "new");
		candidate.add("relationships", body.get("relationships"));
		candidate.add("photos", new JsonArray());
		server.list("candidates").add(candidate);
		reply(exchange, 201, data(candidateResource(candidate)));
	}

	private static void readCandidate(StandInServer server, HttpExchange exchange, String token, String id) throws IOException {
		JsonObject candidate = server.find("candidates", "id", id);
		if (candidate == null)
			reply(exchange, 404, errors("Кандидат не найден"));
		else if (!str(candidate, "auth_token").equals(token))
			reply(exchange, 401, errors("Неверный токен"));
		else
			reply(exchange, 200, data(candidateResource(candidate)));
	}

	/** A kept candidate as the API gives it: its fields with is_deleted, and its attributes. */
	private static JsonObject candidateResource(JsonObject candidate) {
		JsonObject attributes = candidate.deepCopy();
		for (String name : new String[]{"id", "relationships", "photos"})
			attributes.remove(name);
		attributes.addProperty("is_deleted", "false");
		JsonObject resource = resource(candidate.get("id").getAsInt(), "driver_candidates", attributes);
		JsonObject relationships = new JsonObject();
		if (candidate.has("relationships") && candidate.get("relationships").isJsonObject())
			for (String name : new String[]{"driver_attributes", "car_attributes"})
				if (candidate.getAsJsonObject("relationships").has(name))
					relationships.add(name, candidate.getAsJsonObject("relationships").get(name));
		resource.add("relationships", relationships);
		return resource;
	}

	/** {id, name, ...} records as {id, type, attributes: {name, ...}} */
	private static JsonArray resources(JsonArray records, String type) {
		JsonArray resources = new JsonArray();
		for (JsonElement e : records) {
			JsonObject attributes = e.getAsJsonObject().deepCopy();
			attributes.remove("id");
			resources.add(resource(e.getAsJsonObject().get("id").getAsInt(), type, attributes));
		}
		return resources;
	}

	private static JsonObject resource(int id, String type, JsonObject attributes) {
		JsonObject resource = new JsonObject();
		resource.addProperty("id", id);
		resource.addProperty("type", type);
		if (attributes != null)
			resource.add("attributes", attributes);
		return resource;
	}

	private static JsonObject data(JsonElement data) {
		JsonObject wrapper = new JsonObject();
		wrapper.add("data", data);
		return wrapper;
	}

	private static JsonObject errors(String detail) {
		JsonObject error = new JsonObject();
		error.addProperty("detail", detail);
		JsonArray errors = new JsonArray();
		errors.add(error);
		JsonObject wrapper = new JsonObject();
		wrapper.add("errors", errors);
		return wrapper;
	}
}
