/*
 * Callback with no arguments, for the start of a parsed document.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLStartDocProc {
	public void execute() throws QTException;
}
