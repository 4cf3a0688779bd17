/*
 * Returns the per-user "ahs" directory, under USERPROFILE when that environment variable is set
 * and under user.home otherwise, creating it if missing; the lookup runs inside
 * AccessController.doPrivileged.
 */
package com.valraria.client.tools;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class UserAhsDirectory {
	public static File get() {
		return AccessController.doPrivileged(new PrivilegedAction<File>() {
			@Override
			public File run() {
				String userHome = System.getenv("USERPROFILE");
				if (userHome == null) {
					userHome = System.getProperty("user.home");
				}

				File dir = new File(userHome, "ahs");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				return dir;
			}
		});
	}
}
