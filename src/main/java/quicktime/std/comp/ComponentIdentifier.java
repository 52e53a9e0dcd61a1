package quicktime.std.comp;

import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;

/** Identifies a registered component (not an open instance of it). */
public final class ComponentIdentifier extends QTObject {
  private static boolean apriori = QTSession.apriori();

  /** The first registered component of the given type and subtype (0: any), or null if none. */
  public static ComponentIdentifier find(int type, int subType) throws StdQTException {
    // Searching from 0 gives the first match; a zero result means no component matches.
    int id = FindNextComponent(0, type, subType);
    return id == 0 ? null : new ComponentIdentifier(id);
  }

  private ComponentIdentifier(int id) {
    // Given a non-null owner, unlike opened components, which pass null.
    super(id, (Object) new Object[0]);
  }

  private static native int FindNextComponent(int aComponent, int componentType, int componentSubType);
}
