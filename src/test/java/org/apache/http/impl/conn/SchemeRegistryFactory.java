package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Test host only: stands in for httpclient's SchemeRegistryFactory, which DefaultHttpClient asks for
 * its http and https schemes. On a phone the app's Apache HTTP classes all come from Android; under
 * Robolectric, android-all holds Android's own org.apache.http.conn.ssl.SSLSocketFactory (the old
 * socket factory interface) and wins over httpclient's, so https is registered through the old
 * interface, as Android registers it.
 */
@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

	/**
	 * Each call builds a new registry, so changes made by one caller reach no other.
	 */
	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		// Port comes last in this constructor form, which takes the old socket factory interface;
		// that is the interface the SSLSocketFactory found first here implements.
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	/**
	 * Gives the same registry as createDefault; no system settings are read.
	 */
	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}
}
