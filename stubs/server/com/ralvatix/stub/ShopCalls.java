package com.ralvatix.stub;

/** Shops of the backend stand-in (shop.aspx): table "shops" (shop_id, shop_name, addr, tel, ...). */
class ShopCalls {
	static void register(BackendServer server, final Store store) {
		// [{"industry_id":..,"industry_name":..}] (StartActivity.getHangYeInfos)
		server.on("/shop.aspx", "getindustrys", new BackendServer.Call() {
			@Override
			public Object answer(BackendServer.Request request) {
				return store.table("industrys");
			}
		});
	}
}
