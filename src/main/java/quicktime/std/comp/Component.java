package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;

/** An open instance of a QuickTime component; closed through QTObjectManagement (CloseComponent). */
public class Component extends QTObject {
  private static boolean apriori = QTSession.apriori();

  /** Opens the default component of the given type and subtype (0: any). */
  protected Component(int type, int subType) throws QTException {
    super(open(type, subType, 0), null);
  }

  /** Opens the component that comp identifies; type is the component type it must have. */
  protected Component(ComponentIdentifier comp, int type) throws QTException {
    // A subtype of 0 is passed, but open ignores the subtype whenever comp gives a non-zero
    // identifier.
    super(open(type, 0, QTObject.ID(comp)), null);
  }

  /** Wraps an existing component instance; owner null registers it to be closed. */
  protected Component(int id, Object owner) {
    super(id, owner);
  }

  private static int open(int type, int subType, int ident) throws StdQTException {
    int id;
    // Opening runs under the lock that other global-state calls here also take.
    synchronized (QTNative.globalsLock) {
      // A non-zero identifier takes precedence. subType is used only for the default component.
      id = ident != 0 ? OpenComponent(ident, type) : OpenDefaultComponent(type, subType);
    }
    if (id == 0)
      throw new StdQTException(-2005 /* badComponentType */);
    return id;
  }

  private static native int OpenDefaultComponent(int componentType, int componentSubType);
  private static native int OpenComponent(int aComponent, int componentType);
}
