package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import static standin.StandInServer.msg;
import static standin.StandInServer.str;

/**
 * The stand-in server's side of the menu, not the real server: shifts (each day's plan made from
 * the templates of menu.json, buying, starting or selecting, ending, the history, selling back),
 * the driver's priority and buying one, the zones, and the allowed order filter and distribution
 * parameters with their default sets; the driver's current filter and distribution set are kept
 * as the app sends them ("driverFilters", "driverDistribs" by login).
 */
public class MenuArea {
	private static final int BOUGHT = 0;
	private static final int ACTIVE = 1;
	private static final int FINISHED = 2;

	public static void register(StandInServer s) {
		StandInServer.Handler[] login = new StandInServer.Handler[1];
		login[0] = s.on("login", (ses, r) -> {
			// the driver's payment accounts, which the profile shows, go with the driver's data
			JsonObject account = s.find("accounts", "login", str(r, "login"));
			if (account != null && s.state().getAsJsonObject("termAccounts").has(str(r, "login")))
				account.getAsJsonObject("driver").add("termAccounts", s.state().getAsJsonObject("termAccounts").get(str(r, "login")));
			login[0].handle(ses, r);
			if (ses.account() == null)
				return;
			ses.send(currentShift(s, ses.account()));
			ses.send(priority(s, ses.account()));
			ses.send(msg("zones", "list", s.list("zones")));
			// the allowed parameters, the default sets and their version
			for (String key : new String[]{"orderFilterParams", "distribParams"})
				ses.send(with(msg(key), s.state().getAsJsonObject(key)));
		});
		s.on("shiftPlanReq", (ses, r) -> {
			int daySec = r.get("daySec").getAsInt();
			ses.send(plan(s, ses.account(), daySec == 0 ? LocalDate.now() : LocalDate.ofInstant(Instant.ofEpochSecond(daySec), ZoneId.systemDefault())));
		});
		s.on("buyShift", (ses, r) -> {
			int id = r.get("shiftId").getAsInt();
			JsonObject shift = planShift(s, LocalDate.ofEpochDay(id / 10), id % 10);
			if (shift != null && find(hist(s, ses.account()), id) == null && pay(s, ses.account(), shift.get("cost").getAsDouble())) {
				hist(s, ses.account()).add(shift);
				JsonObject current = current(s, ses.account());
				if (current == null || current.get("state").getAsInt() != ACTIVE)
					shifts(s, ses.account()).addProperty("current", id);
			}
			ses.send(currentShift(s, ses.account()));
		});
		s.on("startOrSelectShift", (ses, r) -> {
			JsonObject shift = current(s, ses.account());
			for (JsonElement e : hist(s, ses.account()))
				if (shift == null && e.getAsJsonObject().get("state").getAsInt() == BOUGHT)
					shift = e.getAsJsonObject();
			if (shift == null) {
				ses.send(plan(s, ses.account(), LocalDate.now()));
				return;
			}
			shift.addProperty("state", ACTIVE);
			shifts(s, ses.account()).add("current", shift.get("shiftID"));
			ses.account().addProperty("onShift", true);
			ses.send(currentShift(s, ses.account()));
		});
		s.on("offShift", (ses, r) -> {
			JsonObject shift = current(s, ses.account());
			if (shift != null && shift.get("state").getAsInt() == ACTIVE) {
				shift.addProperty("state", FINISHED);
				shift.addProperty("canSell", false);
				shifts(s, ses.account()).addProperty("current", 0);
			}
			ses.account().addProperty("onShift", false);
			ses.send(currentShift(s, ses.account()));
		});
		s.on("shiftHistReq", (ses, r) -> ses.send(msg("shiftHist", "list", hist(s, ses.account()))));
		s.on("sellShift", (ses, r) -> {
			JsonObject shift = find(hist(s, ses.account()), r.get("shiftId").getAsInt());
			if (shift != null && shift.get("canSell").getAsBoolean() && shift.get("state").getAsInt() == BOUGHT) {
				boolean current = shift == current(s, ses.account());
				hist(s, ses.account()).remove(shift);
				pay(s, ses.account(), -shift.get("cost").getAsDouble());
				if (current) {
					shifts(s, ses.account()).addProperty("current", 0);
					ses.send(currentShift(s, ses.account()));
				}
			}
			ses.send(msg("shiftHist", "list", hist(s, ses.account())));
		});
		s.on("buyPriority", (ses, r) -> {
			for (JsonElement e : s.list("sellPriorities")) {
				JsonObject sell = e.getAsJsonObject();
				if (sell.get("id").getAsInt() == r.get("priorityId").getAsInt() && pay(s, ses.account(), sell.get("cost").getAsDouble())) {
					JsonObject values = driver(s, "priorities", ses.account());
					for (String name : new String[]{"dynamicPriority", "commonPriority"})
						values.addProperty(name, values.get(name).getAsInt() + sell.get("value").getAsInt());
				}
			}
			ses.send(priority(s, ses.account()));
		});
		s.on("orderFilters", (ses, r) -> driver(s, "driverFilters", ses.account()).add("params", r.get("params")));
		s.on("useDistribOrdersParams", (ses, r) -> {
			driver(s, "driverDistribs", ses.account()).add("use", r.get("use"));
			driver(s, "driverDistribs", ses.account()).add("useDriverParams", r.get("useDriverParams"));
		});
		s.on("distribOrdersParams", (ses, r) -> driver(s, "driverDistribs", ses.account()).add("params", r.get("params")));
	}

	/** The driver's shift (null: none) with the settings of the shift screen. */
	private static JsonObject currentShift(StandInServer s, JsonObject account) {
		return with(msg("currentShift", "onShift", account.get("onShift"), "shift", current(s, account)), s.state().getAsJsonObject("shiftSettings"));
	}

	/** The shifts of the plan's templates on that day that the driver hasn't bought. */
	private static JsonObject plan(StandInServer s, JsonObject account, LocalDate day) {
		JsonArray list = new JsonArray();
		for (JsonElement e : s.list("shiftPlan")) {
			JsonObject shift = planShift(s, day, e.getAsJsonObject().get("id").getAsInt());
			if (find(hist(s, account), shift.get("shiftID").getAsInt()) == null)
				list.add(shift);
		}
		return msg("shiftPlan", "daySec", day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), "list", list);
	}

	/** A template's shift on a day; its id is the day's number and the template's (1-9). */
	private static JsonObject planShift(StandInServer s, LocalDate day, int templateId) {
		for (JsonElement e : s.list("shiftPlan")) {
			JsonObject template = e.getAsJsonObject();
			if (template.get("id").getAsInt() != templateId)
				continue;
			long begin = day.atStartOfDay(ZoneId.systemDefault()).plusHours(template.get("beginHour").getAsInt()).toEpochSecond();
			JsonObject shift = msg("", "shiftID", day.toEpochDay() * 10 + templateId, "name", str(template, "name"), "cost", template.get("cost"),
					"beginTime", begin, "endTime", begin + template.get("hours").getAsInt() * 3600L, "state", BOUGHT, "canSell", template.get("canSell"));
			shift.remove("cmd");
			return shift;
		}
		return null;
	}

	private static JsonObject shifts(StandInServer s, JsonObject account) {
		return driver(s, "shifts", account);
	}

	private static JsonArray hist(StandInServer s, JsonObject account) {
		if (!shifts(s, account).has("hist"))
			shifts(s, account).add("hist", new JsonArray());
		return shifts(s, account).getAsJsonArray("hist");
	}

	private static JsonObject current(StandInServer s, JsonObject account) {
		return shifts(s, account).has("current") ? find(hist(s, account), shifts(s, account).get("current").getAsInt()) : null;
	}

	private static JsonObject find(JsonArray shifts, int shiftId) {
		for (JsonElement e : shifts)
			if (e.getAsJsonObject().get("shiftID").getAsInt() == shiftId)
				return e.getAsJsonObject();
		return null;
	}

	/** Takes the sum from the balance, if it holds that much (a negative sum pays back), and tells the app. */
	private static boolean pay(StandInServer s, JsonObject account, double sum) {
		double balance = account.get("balance").getAsDouble();
		if (balance < sum)
			return false;
		account.addProperty("balance", balance - sum);
		s.push(str(account, "login"), msg("balance", "sum", balance - sum));
		return true;
	}

	private static JsonObject priority(StandInServer s, JsonObject account) {
		return msg("priority", "values", driver(s, "priorities", account), "sell", s.list("sellPriorities"));
	}

	/** The answer with each value of the object added. */
	private static JsonObject with(JsonObject answer, JsonObject values) {
		for (String name : values.keySet())
			answer.add(name, values.get(name));
		return answer;
	}

	/** The driver's object under a top-level key of the state, by login; made when missing. */
	private static JsonObject driver(StandInServer s, String key, JsonObject account) {
		if (!s.state().has(key))
			s.state().add(key, new JsonObject());
		JsonObject byLogin = s.state().getAsJsonObject(key);
		if (!byLogin.has(str(account, "login")))
			byLogin.add(str(account, "login"), new JsonObject());
		return byLogin.getAsJsonObject(str(account, "login"));
	}
}
