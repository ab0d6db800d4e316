/*
 * Registers the order commands on the server, adding to its login handler through after, and keeps
 * everything in the server's JSON state. Orders are in "orders", queues and histories are made per
 * login on first use, and a taken order holds its crew's login, plus gprsState once accepted.
 * prepare runs once at register and turns relative minutes and days into absolute times counted
 * from that moment. Giving or freeing an order goes through accept or free, which push new lists
 * to every account.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import static standin.StandInServer.isPrior;
import static standin.StandInServer.msg;
import static standin.StandInServer.parkId;
import static standin.StandInServer.str;

/**
 * The orders side of the stand-in dispatcher server, not the real one: park, free, prior and
 * requested order lists, taking and confirming orders, the crew's queue, order states, refusals,
 * combined orders, closing, the history by day and ratings. Its data (orders.json): tariffs,
 * minute templates, refusal reasons, details added to core.json's orders, the orders the
 * dispatcher hands out himself ("dispatchOrders") and each driver's history (days relative to
 * today). Tests play the dispatcher through offer, queue, change and takeAway. An order taken by a
 * crew holds its login in "crew".
 */
public class OrdersArea {
	private static final long DAY_MS = 24 * 60 * 60 * 1000L;
	private static final long ACCEPT_DELAY_MS = 500;
	private static final Timer DISPATCHER = new Timer("stand-in dispatcher", true);

	public static void register(StandInServer s) {
		prepare(s);
		after(s, "login", (session, r) -> {
			if (session.account() == null)
				return;
			session.send(msg("minutesTemplates", "list", s.list("minutesTemplates")));
			session.send(msg("refusalReasons", "list", s.list("refusalReasons")));
			session.send(parkingOrders(s, session.account(), -3));
			session.send(parkingOrders(s, session.account(), -4));
			JsonObject order = current(s, login(session));
			if (order != null)
				session.send(msg("currentOrder", "order", order));
		});
		s.on("parkingOrdersReq", (session, r) -> session.send(parkingOrders(s, session.account(), r.get("parkId").getAsInt())));
		s.on("subscribeOrdersReq", (session, r) -> {
			session.account().add("subscribedPark", r.get("parkId"));
			session.send(parkingOrders(s, session.account(), r.get("parkId").getAsInt()));
		});
		s.on("unSubscribeOrdersReq", (session, r) -> session.account().remove("subscribedPark"));
		s.on("requestOrderById", (session, r) -> {
			session.account().add("requestedOrders", r.get("orders"));
			session.send(parkingOrders(s, session.account(), -5));
		});
		s.on("getOrder", (session, r) -> {
			JsonObject order = s.find("orders", "id", str(r, "orderId"));
			JsonObject crewState = s.find("crewStates", "id", str(session.account(), "crewState"));
			boolean free = crewState == null || crewState.get("systemState").getAsInt() == 0;
			// Code 2 means no such order, and 1 means the order is taken, the driver is on a break
			// or crewCanGetOrder is false; 0 gives the order. For example, an order with crew set
			// gives 1 and also sends anotherDriver.
			int code = order == null ? 2 : order.has("crew") || !free || !canGet(order) ? 1 : 0;
			session.send(msg("getOrder", "code", code));
			if (!free)
				session.send(msg("cantGetOrderOnBreak"));
			else if (order != null && order.has("crew"))
				session.send(msg("anotherDriver"));
			if (code == 0)
				accept(s, session, order, r.get("minutes").getAsInt());
		});
		s.on("confirmIncomingOrder", (session, r) -> {
			JsonObject order = s.find("orders", "id", str(r, "orderId"));
			boolean mine = order != null && login(session).equals(str(order, "crew"));
			boolean inTime = mine && order.has("offerUntil") && System.currentTimeMillis() <= order.get("offerUntil").getAsLong();
			session.send(msg("confirmIncomingOrder", "code", inTime ? 0 : 1));
			if (inTime)
				accept(s, session, order, r.get("minutes").getAsInt());
			else if (mine)
				free(s, order);
		});
		s.on("confirmOrderInQueue", (session, r) -> {
			JsonObject item = find(queue(s, login(session)), str(r, "orderId"));
			if (item != null) {
				item.addProperty("gprsState", "Confirmed");
				item.addProperty("gprsStateTime", System.currentTimeMillis());
			}
			session.send(msg("confirmOrderInQueue", "code", item == null ? 2 : 0));
			session.send(parkingOrders(s, session.account(), -4));
		});
		s.on("getOrderInQueue", (session, r) -> {
			JsonObject item = find(queue(s, login(session)), str(r, "orderId"));
			session.send(msg("getOrderInQueue", "code", item == null ? 2 : 0));
			if (item == null)
				return;
			queue(s, login(session)).remove(item);
			s.list("orders").add(item);
			session.send(parkingOrders(s, session.account(), -4));
			accept(s, session, item, 0);
		});
		s.on("atPlace", (session, r) -> setState(current(s, login(session)), "AtPlace"));
		s.on("inside", (session, r) -> setState(current(s, login(session)), "Inside"));
		s.on("cancelOrder", (session, r) -> cancel(s, session, r));
		s.on("setStateForPartCombinedOrder", (session, r) -> {
			JsonObject order = current(s, login(session));
			if (order == null || !order.has("combinedOrders"))
				return;
			String partId = str(r, "orderId");
			int state = r.get("state").getAsInt();
			JsonArray parts = order.getAsJsonObject("combinedOrders").getAsJsonArray("list");
			JsonArray route = order.getAsJsonArray("route");
			// 0 at place, 1 the client is absent, 2 inside, 3 and 4 the part is over (well or not)
			for (JsonArray list : new JsonArray[]{parts, route})
				for (int i = list.size() - 1; i >= 0; i--) {
					JsonObject item = list.get(i).getAsJsonObject();
					if (!partId.equals(str(item, list == parts ? "id" : "orderId")))
						continue;
					if (state >= 3)
						list.remove(i);
					else if (state == 1)
						item.addProperty("clientAbsent", true);
					else
						item.addProperty("gprsState", state == 0 ? "AtPlace" : "Inside");
				}
			session.send(msg("currentOrder", "order", order));
			session.send(msg("showTaximeter"));
		});
		s.on("closeOrder", (session, r) -> {
			String login = login(session);
			JsonObject order = s.find("orders", "id", str(r, "orderId"));
			JsonObject done = new JsonObject();
			if (order != null && login.equals(str(order, "crew"))) {
				s.list("orders").remove(order);
				done = order;
			} else
				done.add("borderGUID", r.get("borderGUID"));
			for (String field : new String[]{"crew", "gprsState", "offerUntil"})
				done.remove(field);
			done.add("amount", r.get("sum"));
			for (String field : new String[]{"cashSum", "cashlessSum", "bonusSum", "distance", "tripTime"})
				done.add(field, r.get(field));
			done.add("paid", r.get("isGood"));
			done.addProperty("finishTime", System.currentTimeMillis());
			history(s, login).add(done);
			ordersChanged(s);
		});
		s.on("ordersHistoryReq", (session, r) -> {
			int dayTime = r.get("dayTime").getAsInt();
			long day = dayStart(dayTime == 0 ? System.currentTimeMillis() : dayTime * 1000L);
			JsonArray list = new JsonArray();
			for (JsonElement e : history(s, login(session))) {
				long finishTime = e.getAsJsonObject().get("finishTime").getAsLong();
				if (finishTime >= day && finishTime < day + DAY_MS)
					list.add(e);
			}
			session.send(msg("ordersHistory", "dayTime", day / 1000, "list", list));
		});
		s.on("rateOrder", (session, r) -> {
			JsonObject order = find(history(s, login(session)), str(r, "orderId"));
			if (order != null) {
				order.add("rating", r.get("rating"));
				order.add("reward", r.get("reward"));
			}
		});
	}

	/** The dispatcher offers one of his orders to the crew, to confirm within timeoutSec. */
	public static void offer(StandInServer s, String login, int orderId, int timeoutSec) {
		synchronized (s) {
			JsonObject order = dispatchOrder(s, orderId);
			order.addProperty("crew", login);
			order.addProperty("offerUntil", System.currentTimeMillis() + timeoutSec * 1000L);
			s.list("orders").add(order);
			s.push(login, msg("newOrder", "order", order, "timeout", timeoutSec));
		}
	}

	/** The dispatcher puts one of his orders in the crew's queue. */
	public static void queue(StandInServer s, String login, int orderId) {
		synchronized (s) {
			queue(s, login).add(dispatchOrder(s, orderId));
			s.push(login, parkingOrders(s, s.find("accounts", "login", login), -4));
		}
	}

	/** The dispatcher changes a field of a taken order; its crew gets the order again. */
	public static void change(StandInServer s, int orderId, String field, JsonElement value) {
		synchronized (s) {
			JsonObject order = s.find("orders", "id", String.valueOf(orderId));
			order.add(field, value);
			s.push(str(order, "crew"), msg("currentOrder", "order", order));
		}
	}

	/** The dispatcher takes a taken order away from its crew. */
	public static void takeAway(StandInServer s, int orderId) {
		synchronized (s) {
			JsonObject order = s.find("orders", "id", String.valueOf(orderId));
			String login = str(order, "crew");
			free(s, order);
			s.push(login, msg("lostOrder", "borderGUID", "", "orderId", orderId, "forceClose", false, "cancelledState", 3));
		}
	}

	/** Details merged into core.json's orders; prior times and history days made from now. */
	private static void prepare(StandInServer s) {
		long now = System.currentTimeMillis();
		JsonObject details = s.state().has("orderDetails") ? s.state().getAsJsonObject("orderDetails") : new JsonObject();
		for (JsonElement e : s.list("orders")) {
			JsonObject order = e.getAsJsonObject();
			if (details.has(str(order, "id")))
				for (java.util.Map.Entry<String, JsonElement> field : details.getAsJsonObject(str(order, "id")).entrySet())
					order.add(field.getKey(), field.getValue());
		}
		for (String list : new String[]{"orders", "dispatchOrders"})
			for (JsonElement e : s.list(list)) {
				JsonObject order = e.getAsJsonObject();
				if (order.has("preTimeMinutes")) {
					order.addProperty("preTimeMsec", now + order.get("preTimeMinutes").getAsLong() * 60000);
					order.add("sourceTime", order.get("preTimeMsec"));
				}
			}
		if (s.state().has("history"))
			for (java.util.Map.Entry<String, JsonElement> driver : s.state().getAsJsonObject("history").entrySet())
				for (JsonElement e : driver.getValue().getAsJsonArray()) {
					JsonObject order = e.getAsJsonObject();
					String[] time = str(order, "time").split(":");
					// A history entry with day -1 and time "14:30" finishes at yesterday's
					// midnight plus 870 minutes, which is 52200000 ms.
					order.addProperty("finishTime", dayStart(now) + order.get("day").getAsLong() * DAY_MS
							+ (Integer.parseInt(time[0]) * 60L + Integer.parseInt(time[1])) * 60000);
				}
	}

	/** The list of a park id as the app numbers them: -1 without park, -2 free prior, -3 the crew's prior, -4 its queue, -5 requested. */
	private static JsonObject parkingOrders(StandInServer s, JsonObject account, int parkId) {
		String login = str(account, "login");
		JsonArray list;
		switch (parkId) {
			case -2: list = s.freeOrders(StandInServer::isPrior, false); break;
			case -3: list = select(s.list("orders"), o -> isPrior(o) && login.equals(str(o, "crew"))); break;
			case -4: list = queue(s, login); break;
			case -5:
				JsonArray requested = account.has("requestedOrders") ? account.getAsJsonArray("requestedOrders") : new JsonArray();
				list = s.freeOrders(o -> find(requested, str(o, "id")) != null, false);
				break;
			default: list = s.freeOrders(o -> parkId(o) == parkId && !isPrior(o), false);
		}
		return msg("parkingOrders", "parkId", parkId, "list", list);
	}

	/**
	 * The crew has the order: the dispatcher accepts it a moment after the answer, to be at the
	 * source in so many minutes.
	 */
	private static void accept(StandInServer s, StandInServer.Session session, JsonObject order, int minutes) {
		order.addProperty("crew", login(session));
		order.remove("offerUntil");
		order.addProperty("gprsState", "Accepted");
		// A prior order is due at its preTimeMsec. Otherwise the time is now plus the minutes,
		// with negative minutes counted as 0, so 5 minutes gives now + 300000 ms.
		long confirmTime = isPrior(order) ? order.get("preTimeMsec").getAsLong() : System.currentTimeMillis() + Math.max(minutes, 0) * 60000L;
		ordersChanged(s);
		JsonObject accept = msg("accept", "order", order.deepCopy(), "checkAtPlace", true, "confirmTime", confirmTime, "enableRefuse", true);
		// The message is built from a copy before the delay, so changes made to the order within
		// the 500 ms don't reach it. The timer thread sends it without taking the server lock.
		DISPATCHER.schedule(new TimerTask() {
			@Override
			public void run() {
				session.send(accept);
			}
		}, ACCEPT_DELAY_MS);
	}

	/** Refusal of a queued, prior or current order, with the driver's reason kept on the order. */
	private static void cancel(StandInServer s, StandInServer.Session session, JsonObject r) {
		String login = login(session);
		JsonObject item = find(queue(s, login), str(r, "orderId"));
		JsonObject order = s.find("orders", "id", str(r, "orderId"));
		if (item != null)
			queue(s, login).remove(item);
		else if (order != null && login.equals(str(order, "crew"))) {
			JsonObject refusal = new JsonObject();
			refusal.addProperty("crew", login);
			refusal.add("reasonId", r.get("reasonId"));
			refusal.add("comment", r.get("comment"));
			if (!order.has("refusals"))
				order.add("refusals", new JsonArray());
			order.getAsJsonArray("refusals").add(refusal);
			free(s, order);
		} else
			return;
		session.send(msg("cancelOrder", "isPrior", r.get("isPrior")));
		if (item == null)
			session.send(msg("lostOrder", "borderGUID", "", "orderId", r.get("orderId"), "forceClose", false, "cancelledState", 0));
		session.send(parkingOrders(s, session.account(), item != null ? -4 : -3));
	}

	private static void free(StandInServer s, JsonObject order) {
		for (String field : new String[]{"crew", "gprsState", "offerUntil"})
			order.remove(field);
		ordersChanged(s);
	}

	/** Every crew gets the parks' new free orders, and the subscribed ones their park's list. */
	private static void ordersChanged(StandInServer s) {
		for (JsonElement e : s.list("accounts")) {
			JsonObject account = e.getAsJsonObject();
			s.push(str(account, "login"), s.parkings(account));
			if (account.has("subscribedPark"))
				s.push(str(account, "login"), parkingOrders(s, account, account.get("subscribedPark").getAsInt()));
		}
	}

	/** The order the crew is driving: taken and accepted, the newest first. */
	private static JsonObject current(StandInServer s, String login) {
		JsonArray orders = select(s.list("orders"), o -> login.equals(str(o, "crew")) && o.has("gprsState"));
		// The last match in list order counts, so an order added later, such as a queued one taken
		// through getOrderInQueue, wins over an earlier one.
		return orders.size() > 0 ? orders.get(orders.size() - 1).getAsJsonObject() : null;
	}

	private static void setState(JsonObject order, String gprsState) {
		if (order != null)
			order.addProperty("gprsState", gprsState);
	}

	private static JsonObject dispatchOrder(StandInServer s, int orderId) {
		JsonObject order = find(s.list("dispatchOrders"), String.valueOf(orderId));
		s.list("dispatchOrders").remove(order);
		return order;
	}

	private static boolean canGet(JsonObject order) {
		return !order.has("crewCanGetOrder") || order.get("crewCanGetOrder").getAsBoolean();
	}

	private static JsonArray queue(StandInServer s, String login) {
		return perDriver(s, "queues", login);
	}

	private static JsonArray history(StandInServer s, String login) {
		return perDriver(s, "history", login);
	}

	private static JsonArray perDriver(StandInServer s, String name, String login) {
		if (!s.state().has(name))
			s.state().add(name, new JsonObject());
		JsonObject byLogin = s.state().getAsJsonObject(name);
		if (!byLogin.has(login))
			byLogin.add(login, new JsonArray());
		return byLogin.getAsJsonArray(login);
	}

	private static JsonObject find(JsonArray list, String id) {
		for (JsonElement e : list)
			if (id.equals(str(e.getAsJsonObject(), "id")))
				return e.getAsJsonObject();
		return null;
	}

	private static JsonArray select(JsonArray list, Predicate<JsonObject> match) {
		JsonArray result = new JsonArray();
		for (JsonElement e : list)
			if (match.test(e.getAsJsonObject()))
				result.add(e);
		return result;
	}

	private static String login(StandInServer.Session session) {
		return str(session.account(), "login");
	}

	private static long dayStart(long timeMs) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(timeMs);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** Runs more after the handler the cmd had. */
	private static void after(StandInServer s, String cmd, StandInServer.Handler more) {
		StandInServer.Handler[] before = new StandInServer.Handler[1];
		before[0] = s.on(cmd, (session, r) -> {
			before[0].handle(session, r);
			more.handle(session, r);
		});
	}
}
