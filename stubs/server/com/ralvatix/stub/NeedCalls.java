package com.ralvatix.stub;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

/**
 * Customers' requests of the backend stand-in (require.aspx), table "requires" (require_id,
 * member_id, content, longitude, latitude, create_time, end_time), and who looked at them, table
 * "require_logs" (require_id, member_id, create_time).
 * - getrequires: memberdes, longitude, latitude (position, detailaddr): [{require_id, member_id,
 *   member_name, mobile_guid, content, create_time, is_timeout (end_time passed), distance}],
 *   nearest first.
 * - addlog: memberdes, requireid: logs that the caller looked at it: {"success":true,"msg":""}.
 */
class NeedCalls {
	static void register(BackendServer server, final Store store) {
		server.on("/require.aspx", "getrequires", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				store.caller(request);
				List<JsonObject> near = new ArrayList<JsonObject>();
				for (JsonObject require : store.table("requires")) {
					JsonObject member = store.memberById(Store.number(require, "member_id"));
					if (member != null) {
						JsonObject row = require.deepCopy();
						row.add("member_name", member.get("member_name"));
						row.add("mobile_guid", member.get("mobile_guid"));
						row.addProperty("is_timeout", Store.text(require, "end_time").compareTo(Store.now()) < 0);
						row.addProperty("distance", Math.round(Store.distance(request.getDouble("longitude", 0),
								request.getDouble("latitude", 0), require.get("longitude").getAsDouble(), require.get("latitude").getAsDouble())));
						near.add(row);
					}
				}
				return FindCalls.nearest(near, request);
			}
		});

		server.on("/require.aspx", "addlog", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) throws Exception {
				JsonObject me = store.caller(request);
				JsonObject require = store.find("requires", "require_id", request.getInt("requireid", 0));
				if (require == null) {
					return Store.fail("需求不存在");
				}
				JsonObject log = new JsonObject();
				log.add("require_id", require.get("require_id"));
				log.add("member_id", me.get("member_id"));
				log.addProperty("create_time", Store.now());
				store.table("require_logs").add(log);
				return Store.ok("");
			}
		});
	}
}
