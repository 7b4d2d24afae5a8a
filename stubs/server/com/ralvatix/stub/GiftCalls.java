package com.ralvatix.stub;

/** Gifts of the backend stand-in (gift.aspx). */
class GiftCalls {
	static void register(BackendServer server, final Store store) {
		// the virtual gifts and their prices in V points: {"success":true,"msg":[{gift_v_id,
		// gift_v_kind_id, gift_v_name, image_path, v_money, audio_file, prize_times}]}
		server.on("/gift.aspx", "getallgiftv", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return Store.ok(store.table("virtual_gifts"));
			}
		});
	}
}
