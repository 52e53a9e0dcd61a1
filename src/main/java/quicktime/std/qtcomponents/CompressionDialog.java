package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;

/** The standard compression dialog component ('scdi') of the given subtype. */
public class CompressionDialog extends Component {
  /**
   * Static initializer, so QTSession.apriori() runs before any native call of this class.
   */
  private static boolean apriori = QTSession.apriori();

  CompressionDialog(int subType) throws QTException {
    // component type 'scdi'
    super(1935893609, subType);
  }

  void requestSettings() throws StdQTException {
    synchronized (QTNative.globalsLock) {
      // A result of 1 means the user canceled the dialog. It becomes error -128, so callers see
      // cancel as an exception and not as success.
      int ret = SCRequestImageSettings(_ID());
      if (ret == 1) // user canceled the dialog
        throw new StdQTException(-128);
      StdQTException.checkError(ret);
    }
  }

  private static native int SCRequestImageSettings(int ci);
}
