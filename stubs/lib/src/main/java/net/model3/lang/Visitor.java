// Stand-in for the model3 utility library: only the members the project calls.
package net.model3.lang;

import net.model3.logging.Logger;
import net.model3.logging.LoggerHelper;

/** Does something with each value it is given. */
public interface Visitor<T> {
	void visit(T value) throws Exception;

	class Helper {
		static final Logger logger = LoggerHelper.getLogger();

		/** Visits the value; an exception is logged, not thrown. */
		public static <T> void safeVisit(Visitor<T> visitor, T value) {
			try {
				visitor.visit(value);
			} catch (Exception e) {
				logger.error("error visiting {}", value, e);
			}
		}
	}
}
