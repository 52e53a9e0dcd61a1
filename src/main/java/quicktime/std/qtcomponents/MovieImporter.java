package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.media.SampleDescription;

/** A movie import component; the engine keeps the sample description set on it. */
public final class MovieImporter extends Component {
  private static boolean apriori = QTSession.apriori();

  public MovieImporter(int subType) throws QTException {
    // component type 'eat '
    super(1700885536, subType);
  }

  public void setSampleDescription(SampleDescription desc, int mediaType) throws StdQTException {
    // The description goes by its native ID. The engine keeps it, so desc must stay alive while
    // the importer uses it.
    StdQTException.checkError(MovieImportSetSampleDescription(_ID(), QTObject.ID(desc), mediaType));
  }

  private static native int MovieImportSetSampleDescription(int ci, int desc, int mediaType);
}
