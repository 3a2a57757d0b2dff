/* Stand-in for the host: a logger over java.util.logging. */
package psdi.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MXLogger
{
	private final Logger logger;

	MXLogger(String name)
	{
		logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }

	public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }

	public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }

	public void debug(Object message) { logger.fine(String.valueOf(message)); }

	public void info(Object message) { logger.info(String.valueOf(message)); }

	public void error(Object message) { logger.severe(String.valueOf(message)); }

	public void error(Object message, Throwable t) { logger.log(Level.SEVERE, String.valueOf(message), t); }
}
