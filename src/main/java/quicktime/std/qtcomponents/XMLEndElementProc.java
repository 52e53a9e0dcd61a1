/*
 * Handler given an element name by XMLDispatcher; a thrown QTException becomes the status code.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLEndElementProc {
	public void execute(String name) throws QTException;
}
