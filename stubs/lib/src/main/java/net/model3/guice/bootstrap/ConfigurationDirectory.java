// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.guice.bootstrap;

import com.google.inject.Singleton;

import net.model3.guice.MutableValue;
import net.model3.newfile.Directory;

/**
 * The program's configuration directory: the system property config.dir, else "ahs" in the user's
 * home; it is created if missing.
 */
@Singleton
public class ConfigurationDirectory extends MutableValue<Directory> {
	private static final long serialVersionUID = 1L;

	public ConfigurationDirectory() {
		String configDir = System.getProperty("config.dir");
		Directory directory = configDir != null ? new Directory(configDir) : new Directory(System.getProperty("user.home"), "ahs");
		directory.makeDirectories();
		set(directory);
	}
}
