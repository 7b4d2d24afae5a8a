package com.ralvatix.stub;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Technicians' income on the backend stand-in (income.aspx on all its hosts, http and https), all
 * GET calls naming their member by memberdes (see MemberCalls; installms is sent and not read).
 * Tables: "income_note_types" (typeid, typename: 0 轮钟, 1 点钟, 2 加钟), "income_projects"
 * (member_id 0: the service projects every technician sees; else a technician's own) and
 * "income_notes" (the bills; data.json's rows are other technicians' notes, dated "days_ago"
 * business days before the day the server starts, completed from their project).
 * A note belongs to the business day (belong_date) of its start less data.json "income_day_start"
 * hours (10: the shops' day runs 10:00 to 10:00, as MyIncomeActivity's label says); "today" is the
 * business day of now, a week runs Monday to Sunday. dateType: today, yesterday, week, month, or
 * none with starTime and endTime (yyyy-MM-dd, both included). A note counts note_sum clocks (1).
 * Answers: {"success":true, "data":..., ...} or {"success":false,"msg":why}.
 * - getnotetype: data [{typeid, typename}].
 * - getprojectlist: data [{project_id, shop_id, project_name, project_money, project_length,
 *   project_commission, project_call/addprice, project_call/addlength, project_call/addcommission,
 *   create_time}], all texts: the figures of 轮钟, 点钟 (call) and 加钟 (add).
 * - addproject: project_name, project_money, project_length, project_commission (numbers): the
 *   caller's own project, its 点钟 and 加钟 figures the same; answers project_id.
 * - addnote: project_id, note_type, note_date (yyyy-MM-dd), note_time (H:m), note_commission (a
 *   number; blank: the project's for that type); answers note_id.
 * - getnotelist: dateType: commission_total, count (clocks), data [note] latest first; a note:
 *   note_id, member_id, shop_id, project_id, project_name, note_type, note_type_name, note_date,
 *   note_time (start, yyyy-MM-dd HH:mm), note_enddate, belong_date, note_sum, note_money,
 *   note_length, note_commission, create_time.
 * - deletenote: note_id, one of the caller's own notes.
 * - getnotecommission: data [{today, todaycount, yestody, yestodycount, week, weekcount, month,
 *   monthcount}]: commissions and clocks, as texts.
 * - getrank: data [{todaycount, todayrow, yestodycount, yestodyrow, weekcount, weekrow, monthcount,
 *   monthrow}]: clocks and the national rank, as texts.
 * - getrankingall: dateType: data [{note_type, note_name, formin (shop, city, qg), areaname, row,
 *   count}] for note_type -1 (all clocks, 上钟) and each type.
 * - getrankingall1: dateType: data [{note_type, type, areaname, count, shop, city, qg}], the same.
 * A rank is 1 + the number of technicians of the shop, the city (the second part of areaname) or
 * the country with more clocks of that type in that period.
 */
class IncomeCalls {
	static void register(BackendServer server, final Store store) {
		final int dayStart = store.data.get("income_day_start").getAsInt();
		for (JsonObject note : store.table("income_notes")) {
			Calendar start = businessDay(dayStart);
			start.add(Calendar.DATE, -Store.number(note, "days_ago"));
			String[] time = Store.text(note, "note_time").split(":");
			start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
			start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
			JsonObject member = store.memberById(Store.number(note, "member_id"));
			fill(store, note, member, store.find("income_projects", "project_id", Store.text(note, "project_id")),
					Store.text(note, "note_type"), start, dayStart);
			note.remove("days_ago");
		}

		server.on("/income.aspx", "getnotetype", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				store.caller(request);
				return data(store.table("income_note_types"));
			}
		});

		server.on("/income.aspx", "getprojectlist", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonArray projects = new JsonArray();
				for (JsonObject project : store.table("income_projects")) {
					if (owns(member, project)) {
						projects.add(project);
					}
				}
				return data(projects);
			}
		});

		server.on("/income.aspx", "addproject", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				if (MemberCalls.value(request, "project_name").trim().length() == 0) {
					return Store.fail("项目名称不能为空");
				}
				String[][] figures = {{"money", "price", "价格"}, {"length", "length", "时长"}, {"commission", "commission", "提成"}};
				JsonObject project = new JsonObject();
				int id = store.nextId("income_projects", "project_id");
				project.addProperty("project_id", String.valueOf(id));
				project.addProperty("member_id", Store.number(member, "member_id"));
				project.addProperty("shop_id", Store.text(member, "shop_id"));
				project.addProperty("project_name", request.get("project_name").trim());
				for (String[] figure : figures) {
					String value = MemberCalls.value(request, "project_" + figure[0]).trim();
					if (!value.matches("-?[0-9]+\\.?[0-9]*")) {
						return Store.fail("请输入正确的" + figure[2]);
					}
					project.addProperty("project_" + figure[0], value);
					project.addProperty("project_call" + figure[1], value);
					project.addProperty("project_add" + figure[1], value);
				}
				project.addProperty("create_time", Store.now());
				store.table("income_projects").add(project);
				Map<String, Object> answer = Store.ok("添加成功");
				answer.put("project_id", id);
				return answer;
			}
		});

		server.on("/income.aspx", "addnote", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject project = store.find("income_projects", "project_id", MemberCalls.value(request, "project_id"));
				if (project == null || !owns(member, project)) {
					return Store.fail("请选择项目");
				}
				String type = MemberCalls.value(request, "note_type");
				if (store.find("income_note_types", "typeid", type) == null) {
					return Store.fail("请选择上钟类型");
				}
				Calendar start = Calendar.getInstance();
				try {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd H:m");
					format.setLenient(false);
					start.setTime(format.parse(request.get("note_date") + " " + request.get("note_time")));
				} catch (Exception e) {
					return Store.fail("请选择正确的时间");
				}
				String commission = MemberCalls.value(request, "note_commission").trim();
				if (commission.length() > 0 && !commission.matches("-?[0-9]+\\.?[0-9]*")) {
					return Store.fail("请输入正确的提成");
				}
				JsonObject note = new JsonObject();
				int id = store.nextId("income_notes", "note_id");
				note.addProperty("note_id", id);
				if (commission.length() > 0) {
					note.addProperty("note_commission", Double.parseDouble(commission));
				}
				fill(store, note, member, project, type, start, dayStart);
				store.table("income_notes").add(note);
				Map<String, Object> answer = Store.ok("添加成功");
				answer.put("note_id", id);
				return answer;
			}
		});

		server.on("/income.aspx", "getnotelist", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				String[] period = period(request.get("dateType"), request, dayStart);
				if (period == null) {
					return Store.fail("请选择正确的日期");
				}
				List<JsonObject> notes = new ArrayList<JsonObject>();
				for (JsonObject note : store.table("income_notes")) {
					if (Store.number(note, "member_id") == Store.number(member, "member_id") && within(note, period)) {
						notes.add(note);
					}
				}
				Collections.sort(notes, new Comparator<JsonObject>() {
					@Override
					public int compare(JsonObject a, JsonObject b) {
						return Store.text(b, "note_time").compareTo(Store.text(a, "note_time"));
					}
				});
				Map<String, Object> answer = data(notes);
				answer.put("commission_total", sum(store, member, period, "-1", "note_commission"));
				answer.put("count", sum(store, member, period, "-1", "note_sum"));
				return answer;
			}
		});

		server.on("/income.aspx", "deletenote", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				JsonObject note = store.find("income_notes", "note_id", MemberCalls.value(request, "note_id"));
				if (note == null || Store.number(note, "member_id") != Store.number(member, "member_id")) {
					return Store.fail("账单不存在");
				}
				store.table("income_notes").remove(note);
				return Store.ok("删除成功");
			}
		});

		// getnotecommission: commissions and clocks; getrank: clocks and national ranks
		BackendServer.Call summary = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				boolean rank = "getrank".equals(request.get("action"));
				JsonObject sums = new JsonObject();
				String[][] periods = {{"today", "today"}, {"yesterday", "yestody"}, {"week", "week"}, {"month", "month"}};
				for (String[] period : periods) {
					String[] days = period(period[0], request, dayStart);
					sums.addProperty(period[1] + "count", text(sum(store, member, days, "-1", "note_sum")));
					sums.addProperty(period[1] + (rank ? "row" : ""), rank ? String.valueOf(rank(store, member, days, "-1", "qg"))
							: text(sum(store, member, days, "-1", "note_commission")));
				}
				return data(Collections.singletonList(sums));
			}
		};
		server.on("/income.aspx", "getnotecommission", summary);
		server.on("/income.aspx", "getrank", summary);

		BackendServer.Call rankings = new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject member = store.caller(request);
				String[] days = period(request.get("dateType"), request, dayStart);
				if (days == null) {
					return Store.fail("请选择正确的日期");
				}
				boolean each = "getrankingall".equals(request.get("action"));
				List<JsonObject> types = new ArrayList<JsonObject>();
				JsonObject all = new JsonObject();
				all.addProperty("typeid", "-1");
				all.addProperty("typename", "上钟");
				types.add(all);
				types.addAll(store.table("income_note_types"));
				JsonArray rows = new JsonArray();
				for (JsonObject type : types) {
					String typeid = Store.text(type, "typeid");
					JsonObject row = new JsonObject();
					row.addProperty("note_type", Integer.parseInt(typeid));
					row.addProperty(each ? "note_name" : "type", Store.text(type, "typename"));
					row.addProperty("areaname", city(member));
					row.addProperty("count", (int) sum(store, member, days, typeid, "note_sum"));
					for (String scope : new String[] {"shop", "city", "qg"}) {
						if (each) {
							JsonObject one = row.deepCopy();
							one.addProperty("formin", scope);
							one.addProperty("row", rank(store, member, days, typeid, scope));
							rows.add(one);
						} else {
							row.addProperty(scope, rank(store, member, days, typeid, scope));
						}
					}
					if (!each) {
						rows.add(row);
					}
				}
				return data(rows);
			}
		};
		server.on("/income.aspx", "getrankingall", rankings);
		server.on("/income.aspx", "getrankingall1", rankings);
	}

	/** Completes a note of member from its project and type, starting at start. */
	private static void fill(Store store, JsonObject note, JsonObject member, JsonObject project, String type,
			Calendar start, int dayStart) {
		SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		note.addProperty("member_id", Store.number(member, "member_id"));
		note.addProperty("shop_id", Store.number(member, "shop_id"));
		note.addProperty("project_id", Store.number(project, "project_id"));
		note.addProperty("project_name", Store.text(project, "project_name"));
		note.addProperty("note_type", type);
		note.addProperty("note_type_name", Store.text(store.find("income_note_types", "typeid", type), "typename"));
		note.addProperty("note_date", new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()));
		note.addProperty("note_time", minute.format(start.getTime()));
		Calendar day = (Calendar) start.clone();
		day.add(Calendar.HOUR_OF_DAY, -dayStart);
		note.addProperty("belong_date", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
		note.addProperty("note_sum", 1);
		note.addProperty("note_money", Double.parseDouble(figure(project, type, "price")));
		note.addProperty("note_length", (int) Double.parseDouble(figure(project, type, "length")));
		if (!note.has("note_commission")) {
			note.addProperty("note_commission", Double.parseDouble(figure(project, type, "commission")));
		}
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.MINUTE, note.get("note_length").getAsInt());
		note.addProperty("note_enddate", minute.format(end.getTime()));
		note.addProperty("create_time", Store.now());
	}

	/** A project's price, length or commission for a note type: 1 点钟 (call), 2 加钟 (add), else 轮钟. */
	private static String figure(JsonObject project, String type, String what) {
		String way = "1".equals(type) ? "call" : "2".equals(type) ? "add" : "";
		return Store.text(project, "project_" + (way.length() == 0 && what.equals("price") ? "money" : way + what));
	}

	/** Whether the member sees the project: a service project or its own. */
	private static boolean owns(JsonObject member, JsonObject project) {
		int owner = Store.number(project, "member_id");
		return owner == 0 || owner == Store.number(member, "member_id");
	}

	/** The business day of now, at midnight. */
	private static Calendar businessDay(int dayStart) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.HOUR_OF_DAY, -dayStart);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	/** The first and last business day (yyyy-MM-dd) of a dateType, or null when it names none. */
	private static String[] period(String dateType, BackendServer.Request request, int dayStart) {
		if ("none".equals(dateType)) {
			String from = MemberCalls.value(request, "starTime"), to = MemberCalls.value(request, "endTime");
			String day = "\\d{4}-\\d{2}-\\d{2}";
			return from.matches(day) && to.matches(day) ? new String[] {from, to} : null;
		}
		Calendar first = businessDay(dayStart), last;
		if ("yesterday".equals(dateType)) {
			first.add(Calendar.DATE, -1);
		} else if ("week".equals(dateType)) {
			first.add(Calendar.DATE, -((first.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		} else if ("month".equals(dateType)) {
			first.set(Calendar.DAY_OF_MONTH, 1);
		} else if (!"today".equals(dateType)) {
			return null;
		}
		last = (Calendar) first.clone();
		if ("week".equals(dateType)) {
			last.add(Calendar.DATE, 6);
		} else if ("month".equals(dateType)) {
			last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return new String[] {format.format(first.getTime()), format.format(last.getTime())};
	}

	private static boolean within(JsonObject note, String[] period) {
		String day = Store.text(note, "belong_date");
		return day.compareTo(period[0]) >= 0 && day.compareTo(period[1]) <= 0;
	}

	/** The sum of a field of the member's notes of a type ("-1": all) in a period. */
	private static double sum(Store store, JsonObject member, String[] period, String type, String field) {
		double sum = 0;
		for (JsonObject note : store.table("income_notes")) {
			if (Store.number(note, "member_id") == Store.number(member, "member_id") && within(note, period)
					&& ("-1".equals(type) || type.equals(Store.text(note, "note_type")))) {
				sum += note.get(field).getAsDouble();
			}
		}
		return round(sum);
	}

	/** The member's rank by clocks among the technicians of its shop, city or the country (qg). */
	private static int rank(Store store, JsonObject member, String[] period, String type, String scope) {
		double mine = sum(store, member, period, type, "note_sum");
		int rank = 1;
		for (JsonObject other : store.table("members")) {
			int shop = Store.number(member, "shop_id");
			boolean near = "qg".equals(scope) || "shop".equals(scope) && shop > 0 && Store.number(other, "shop_id") == shop
					|| "city".equals(scope) && city(other).equals(city(member));
			if (near && other != member && Store.number(other, "member_type") == 1
					&& sum(store, other, period, type, "note_sum") > mine) {
				rank++;
			}
		}
		return rank;
	}

	/** The city of a member: the second part of its areaname (province,city,district). */
	private static String city(JsonObject member) {
		String[] parts = Store.text(member, "areaname").split(",");
		return parts.length > 1 ? parts[1] : parts[0];
	}

	private static double round(double value) {
		return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/** A sum as the app shows it: "128", "12.5". */
	private static String text(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static Map<String, Object> data(Object rows) {
		Map<String, Object> answer = Store.ok("");
		answer.put("data", rows);
		return answer;
	}
}
