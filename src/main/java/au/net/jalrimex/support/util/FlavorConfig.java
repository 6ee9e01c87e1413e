/*
 * Pins the active build type and converts usernames between a bare form and a form carrying a
 * fixed domain suffix.
 */
package au.net.jalrimex.support.util;

public class FlavorConfig {
	public static final Config.BuildType BUILD_TYPE = Config.BuildType.WESTNET;

	private static final String _wnSuffix = "@westnet.com.au";

	public static String getUsername(String username) {
		if (username.endsWith(_wnSuffix))
			return username;
		else 
			return username.concat(_wnSuffix);
	}


	/**
	 * Removes every occurrence of the suffix, not only the trailing one; the endsWith test only
	 * decides whether stripping runs at all.
	 */
	public static String getNovusUsername (String username) {
		return username.endsWith(_wnSuffix) ? username.replace(_wnSuffix, "") : username;
	}

}
