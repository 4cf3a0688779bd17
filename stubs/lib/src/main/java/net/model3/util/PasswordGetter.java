// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.util;

/** Reads secrets from the settings, never from the code. */
public class PasswordGetter {

	/** The system property of that name, else the environment variable of that name; null when neither is set. */
	public static String get(String name) {
		String value = System.getProperty(name);
		return value != null ? value : System.getenv(name);
	}
}
