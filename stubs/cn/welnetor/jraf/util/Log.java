/*
 * Stand-in for the maker's framework jraf, which no registry serves: only what this project calls.
 */
package cn.welnetor.jraf.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

	private final Logger logger;

	public Log(String name) {
		logger = Logger.getLogger(name);
	}

	public void logError(Throwable e) {
		logger.log(Level.SEVERE, e.getMessage(), e);
	}
}
