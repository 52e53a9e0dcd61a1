package quicktime.std.qtcomponents;

import com.apple.mrj.macos.carbon.CarbonAccess;
import com.apple.mrj.macos.carbon.CarbonEventClient;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.QTNative;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.SampleDescription;
import quicktime.util.QTHandle;
import quicktime.util.QTUtils;

public final class MovieExporter extends Component {
  /**
   * This runs QTSession.apriori() when the class is initialized, before either constructor can
   * run.
   */
  private static boolean apriori = QTSession.apriori();
  
  public MovieExporter(int ID) throws QTException {
    // component type 'spit'
    super(1936746868, ID);
    // Passing null installs a dispatcher bound to this exporter, so progUPP is non-null after
    // construction and stays so until _dispose.
    setProgressProc(null);
  }

  public MovieExporter(ComponentIdentifier id) throws QTException {
    super(id, 1936746868 /* 'spit' */);
    // Same default progress dispatcher as the int constructor.
    setProgressProc(null);
  }
  
/** 
 * Specify a function your application provides to support progress 
 * reporting.
 * @throws StdQTException Standard QuickTime error. 
 */  
  public void setProgressProc(MovieProgress prog) throws StdQTException {
    // This is passed as the refcon argument and is always 0 here.
    int rawProcPtr = 0;
    if (progUPP != null) {
      // The old dispatcher's closure is cleaned up here because the assignment below drops the
      // only reference to it.
      progUPP.cleanupMethodClosure();
    }

    if (prog != null) {
      progUPP = new QTCompDispatcher(prog);
    } else {
      // With no MovieProgress supplied, the dispatcher is bound to the exporter itself, so a
      // dispatcher is installed in both cases.
      progUPP = new QTCompDispatcher(this);
    }
    int ret;
    synchronized(QTNative.globalsLock) {
      ret = MovieExportSetProgressProc(_ID(), progUPP.ID(), rawProcPtr);
    }
    // progUPP has already been replaced even if this check throws.
    StdQTException.checkError(ret);
  }

/** 
 * Export a QuickTime file by writing the file. 
 * The movie exporter exports the movie to the specified output file. 
 *
 * @param outputFile export destination
 * @param theMovie input movie
 * @param theTrack an input track from which media will be extracted. If null,
 *                 then the media is extracted from all tracks in theMovie.
 * @param start beginning of the media (subset) timeframe. 
 * @param duration end of the media (subset) timeframe. 
 * @throws QTException Standard QuickTime error. 
 */  
  public void toFile(QTFile outputFile, Movie theMovie, Track theTrack, int start, int duration) throws QTException {
    if (progUPP != null) {
      // The dispatcher is told which movie is being exported. After _dispose progUPP is null, and
      // this step is skipped.
      progUPP.theCurrentMov = theMovie;
    }
    int ret;
    synchronized(QTNative.globalsLock) {
      // The export runs under QTNative.globalsLock; the error check happens after the lock is
      // released.
      ret = MovieExportToFile(_ID(), outputFile.getFSSpec(true,512), QTObject.ID(theMovie), QTObject.ID(theTrack), start, duration);
    }
    StdQTException.checkError(ret);
  }

  /**
   * This is null only after _dispose; setProgressProc sets it before every native call.
   */
  private QTCompDispatcher progUPP;
  
/** 
 * Export a QuickTime file to a QuickTime handle.
 * If your movie exporter does not support this function, then the Movie Toolbox
 * may be able to export to the handle using a more generic method.
 *
 * @param theMovie input movie
 * @param theTrack an input track from which media will be extracted. If null,
 *                 then the media is extracted from all tracks in theMovie.
 * @param start beginning of the media (subset) timeframe. 
 * @param duration end of the media (subset) timeframe. 
 * @throws QTException Standard QuickTime error. 
 */  
  public QTHandle toHandle(Movie theMovie, Track theTrack, int start, int duration) throws QTException {
    if (progUPP != null) {
      // The current movie is recorded on the dispatcher, as in toFile.
      progUPP.theCurrentMov = theMovie;
    }
    // A new QTHandle receives the exported data and is returned only if the call succeeds.
    QTHandle h = new QTHandle();
    StdQTException.checkError(MovieExportToHandle(_ID(), QTObject.ID(h), QTObject.ID(theMovie), QTObject.ID(theTrack), start, duration));
    return h;
  }
  
/** 
 * Export a QuickTime movie to a data reference.
 *
 * @param dr data reference
 * @param theMovie input movie
 * @param theTrack an input track from which media will be extracted. If null,
 *                 then the media is extracted from all tracks in theMovie.
 * @param start beginning of the media (subset) timeframe. 
 * @param duration end of the media (subset) timeframe. 
 * @throws StdQTException Standard QuickTime error. 
 */  
  public void toDataRef(DataRef dr, Movie theMovie, Track theTrack, int start, int duration) throws StdQTException {
    if (progUPP != null) {
      // The current movie is recorded on the dispatcher. The data reference's type is passed along
      // with its ID.
      progUPP.theCurrentMov = theMovie;
    }
    StdQTException.checkError(MovieExportToDataRef(_ID(), QTObject.ID(dr), dr.getType(), QTObject.ID(theMovie), QTObject.ID(theTrack), start, duration));
  }

/** 
 * Returns the auxiliary data (e.g., dialog data). 
 *
 * @param dh output handle
 * @return the atom type of the element whose information is being retrieved
 * @throws StdQTException Standard QuickTime error. 
 */    
  public int getAuxiliaryData(QTHandle dh) throws StdQTException {
    // One-element array receives the atom type while the data goes into dh.
    int[] a = new int[1];
    StdQTException.checkError(MovieExportGetAuxiliaryData(_ID(), QTObject.ID(dh), a));
    return a[0];
  }

/** 
 * Set a sample description.
 *
 * @param desc sample description
 * @param atomID ID of an atom
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setSampleDescription(SampleDescription desc, int atomID) throws StdQTException {
    StdQTException.checkError(MovieExportSetSampleDescription(_ID(), QTObject.ID(desc), atomID));
  }
  
/** 
 * Display a dialog box to get export parameters from the user.
 *
 * @return true if the user canceled the dialog
 * @throws StdQTException Standard QuickTime error. 
 */
  public boolean doUserDialog(Movie theMovie, Track theTrack, int start, int duration) throws StdQTException {
    // These are final because the anonymous CarbonEventClient can only capture final locals. The
    // canceled array lets the inner call write its result back.
    final byte[] canceled = new byte[1];
    final Movie theMovie_f = theMovie;
    final Track theTrack_f = theTrack;
    final int start_f = start;
    final int duration_f = duration;
    // The exporter ID is read before the inner class runs, so invoke() does not call _ID() itself.
    final int exporterID = _ID();
    int ret = 0;
    // The isCurrentOS(4) check picks the path. Both paths make the same native call under
    // QTNative.globalsLock.
    if (QTSession.isCurrentOS(4)) {
      // run the dialog through the Carbon event client
      ret = ((Integer)CarbonAccess.invokeCarbonEventClient(new CarbonEventClient() {
        public Object invoke() {
          int r = 0;
          synchronized (QTNative.globalsLock) {
            r = MovieExportDoUserDialog(exporterID, QTObject.ID(theMovie_f), QTObject.ID(theTrack_f), start_f, duration_f, canceled);
          }
          // invoke() must return an Object, so the status is boxed here and unboxed after the
          // cast.
          return new Integer(r);
        }
      })).intValue();
    } else {
      synchronized (QTNative.globalsLock) {
        ret = MovieExportDoUserDialog(_ID(), QTObject.ID(theMovie), QTObject.ID(theTrack), start, duration, canceled);
      }
    }
    // Errors from either path are checked here, and canceled is read only when no exception was
    // thrown.
    StdQTException.checkError(ret);
    // Any nonzero byte counts as canceled.
    return canceled[0]!=0 ? true : false;
  }

/** 
 * Get the creator type of a saved movie.
 *
 * @throws StdQTException Standard QuickTime error. 
 */
  public int getCreatorType() throws StdQTException {
    int[] type = new int[1];
    StdQTException.checkError(MovieExportGetCreatorType(_ID(), type));
    return type[0];
  }


/** 
 * Validates a component with the export settings on its input movie and track.
 *
 * @throws StdQTException Standard QuickTime error. 
 */
  public boolean validate(Movie theMovie, Track theTrack) throws StdQTException {
    if (progUPP != null) {
      // The current movie is recorded on the dispatcher before validating.
      progUPP.theCurrentMov = theMovie;
    }
    byte[] valid = new byte[1];
    // Starts at 0, so if native leaves it unset the result is false.
    valid[0] = 0;
    StdQTException.checkError(MovieExportValidate(_ID(), QTObject.ID(theMovie), QTObject.ID(theTrack), valid));
    return valid[0]!=0 ? true : false;
  }

/** 
 * Returns an atom container with the current export settings.
 * @throws StdQTException Standard QuickTime error. 
 */    
  public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
    return AtomContainer.fromMovieExporter(this);
  }

/** 
 * Sets the export settings in the movie exporter.
 * @throws StdQTException Standard QuickTime error. 
 */    
  public void setExportSettingsFromAtomContainer(AtomContainer ac) throws StdQTException {
    StdQTException.checkError(MovieExportSetSettingsFromAtomContainer(_ID(), QTObject.ID(ac)));
  }
  
/** 
 * Returns an appropriate file name extension to reflect the current export settings.
 * @throws StdQTException Standard QuickTime error. 
 */    
  public final int getExportFileNameExtension() throws StdQTException {
    int[] a = new int[1];
    StdQTException.checkError(MovieExportGetFileNameExtension(_ID(), a));
    return a[0];
  }

/** 
 * Returns a short description of the exported file based on the current export settings.
 * @throws StdQTException Standard QuickTime error. 
 */
  public final String getExportShortFileTypeString() throws StdQTException {
    // A Pascal string holds one length byte and up to 255 characters, so 256 bytes fits the
    // longest one.
    byte[] s = new byte[256];
    StdQTException.checkError(MovieExportGetShortFileTypeString(_ID(), s));
    // Offset 0 is where the length byte sits.
    return QTUtils.PString2String(s,0);
  }

/** 
 * Gets a description of the media type that should be passed through track references
 * if it is needed for this export.
 * @throws StdQTException Standard QuickTime error. 
 */  
  public final int getExportSourceMediaType() throws StdQTException {
    int[] a = new int[1];
    StdQTException.checkError(MovieExportGetSourceMediaType(_ID(), a));
    return a[0];
  }

  protected void _dispose() throws QTException {
    try {
      synchronized(QTNative.globalsLock) {
        // The native progress proc is cleared first, so native code no longer holds the dispatcher
        // whose closure is cleaned up below.
        MovieExportSetProgressProc(_ID(), 0, 0);
      }
    } catch (QTNullPointerException npe) {}
    
    if (progUPP != null) {
      progUPP.cleanupMethodClosure();
    }
    // Once this is null, toFile, toHandle, toDataRef and validate skip recording the current
    // movie.
    progUPP = null;
  }
  
  private static native int MovieExportToHandle(int inst, int theHandle, int theMovie, int onlyThisTrack, int startTime, int duration);
  private static native int MovieExportToDataRef(int inst, int theDataRef, int dataRefType, int theMovie, int onlyThisTrack, int startTime, int duration);
  private static native int MovieExportGetAuxiliaryData(int inst, int theDataH, int[] atomType);
  private static native int MovieExportSetProgressProc(int inst, int progUPP, int refcon);
  private static native int MovieExportSetSampleDescription(int inst, int theDesc, int descType);
  /**
   * canceled is a one-byte output buffer that doUserDialog turns into a boolean.
   */
  private static native int MovieExportDoUserDialog(int inst, int theMovie, int theTrack, int startTime, int duration, byte[] canceled);
  private static native int MovieExportGetCreatorType(int inst, int[] type);
  private static native int MovieExportValidate(int inst, int theMovie, int onlyThisTrack, byte[] valid);
  private static native int MovieExportSetSettingsFromAtomContainer(int inst, int ac);
  private static native int MovieExportGetFileNameExtension(int inst, int[] type);
  private static native int MovieExportGetShortFileTypeString(int inst, byte[] filetypeName);
  private static native int MovieExportGetSourceMediaType(int inst, int[] mediaType);
  /**
   * fileSpec is the byte form produced by QTFile.getFSSpec.
   */
  private static native int MovieExportToFile(int inst, byte[] fileSpec, int theMovie, int onlyThisTrack, int startTime, int duration);
}
