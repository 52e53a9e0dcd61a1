package quicktime.std.qtcomponents;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTCallbackManagement;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.util.QTUtils;

/** Forwards a movie exporter's progress calls to the caller's MovieProgress (or the default one). */
final class QTCompDispatcher {
  /**
   * Not set in this class. Whatever it holds is passed to mp as the movie being exported.
   */
  Movie theCurrentMov;
  private final MovieProgress mp;

  QTCompDispatcher(MovieProgress mp) {
    this.mp = mp;
  }

  /** The default progress of an exporter: lets the export run to its end. */
  QTCompDispatcher(MovieExporter exporter) {
    // exporter is unused. With mp null, movieProgress always returns 0, so the export runs to its
    // end.
    this.mp = null;
  }

  private short movieProgress(int theMovie, short message, short whatHappened, int percentDone, int refcon) {
    if (mp == null)
      return 0;
    // percentDone arrives as 16.16 Fixed: 0x00008000 becomes 0.5.
    return (short) mp.execute(theCurrentMov, message, whatHappened, QTUtils.Fix2X(percentDone));
  }

  int ID() {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        QTCallbackManagement.registerForCallback(QTCompDispatcher.this, "movieProgress", "(ISSII)S");
        return null;
      }
    });
    // The hash code is the callback ID handed to native code, and registration must come before
    // it.
    return hashCode();
  }

  /**
   * Undoes the registration made by ID().
   */
  void cleanupMethodClosure() {
    AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        QTCallbackManagement.unregisterForCallback(QTCompDispatcher.this);
        return null;
      }
    });
  }
}
