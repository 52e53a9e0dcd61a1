/*
 * Callback for processing instructions: a name plus its parameters as strings.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;

public interface XMLPreprocessorProc {
	public void execute(String name, String[] parameters) throws QTException;
}
