package com.ralvatix.stub;

/** Calls of the backend stand-in: to be filled in. */
class FileCalls {
	static void register(BackendServer server, Store store) {
	}
}
