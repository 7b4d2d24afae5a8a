package com.ralvatix.stub;

/** Calls of the backend stand-in: to be filled in. */
class MemberCalls {
	static void register(BackendServer server, Store store) {
	}
}
