package quicktime.std.qtcomponents;

import quicktime.QTException;

/**
 * Wrapped in an XMLDispatcher by XMLParser.setEndDocumentHandler.
 */
public interface XMLEndDocProc {
	public void execute() throws QTException;
}
