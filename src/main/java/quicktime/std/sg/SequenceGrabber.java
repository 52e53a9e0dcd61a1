package quicktime.std.sg;

import java.security.AccessController;
import java.security.PrivilegedAction;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.jdirect.QTNative;
import quicktime.qd.GDevice;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.qd.Region;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.Component;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.UserData;

/**
	A SequenceGrabber exposes QuickTime's sequence grabber component. 
	A sequence grabber is a special sort of component used to record
	a series of images or sound from a video or audio input device, such as a 
	digitizer card or an external video camera. 

	<p>
	Once the SequenceGrabber has been prepared, it can show what the
	incoming data looks like (preview mode), record the incoming data,
	or do both.
	</p>
*/

public final class SequenceGrabber extends Component {
	/**
	 * Evaluated once when the class is loaded, before any constructor runs.
	 */
	private static boolean apriori = QTSession.apriori();
        /**
         * Holds the installed data-proc dispatcher so it stays reachable while the native side has
         * its ID; null when no data proc is set.
         */
        private SGDispatcher upp;
        /**
         * True only after startPreview or startRecord succeeded; stop and initialize reset it, and
         * idle and idleMore skip the native call while it is false.
         */
        private boolean hasStarted;

        /** Creates a new SequenceGrabber with no flags.
	*/
        public SequenceGrabber() throws QTException { this(0); }

        public SequenceGrabber(int flags) throws QTException
	{
	  // 'barg', the sequence grabber component type
	  super(1650553447, flags);
	  initialize();
	}

       	/**
       	 * Opens a component of the given type instead of the fixed 'barg' type, then runs the same
       	 * initialization.
       	 */
       	public SequenceGrabber(int componentType, int flags) throws QTException {
          super(componentType, flags);
          initialize();
        }

        /**
         * Order matters here: the security check comes before any native work, and SGInitialize
         * runs with the scratch graphics world both current and set on the grabber.
         */
        private void initialize() throws QTException {
	  if (QTSession.hasSecurityRestrictions())
	    throw new SecurityException("Only able to capture media with security settings when class is signed");
	  
	  int err = 0;
	  synchronized(QTNative.globalsLock) {
	    int[] getGW = new int[] { 0 };
	    int[] getGD = new int[] { 0 };
	    // save the current GWorld on classic Mac OS and Mac OS X so it can be restored afterwards
	    if (QTSession.isCurrentOS(1)
		|| QTSession.isCurrentOS(4)) {
	      GetGWorld(getGW, getGD);
	    }
	    // Makes the scratch world current before handing it to the grabber and initializing.
	    SetGWorld(QTObject.ID(QDGraphics.scratch), 0);
	    // Passes a null device, so the grabber gets the scratch world with no explicit device.
	    setGWorld(QDGraphics.scratch, null);
	    err = SGInitialize(_ID());
	    if (QTSession.isCurrentOS(1)
		|| QTSession.isCurrentOS(4)) {
	      SetGWorld(getGW[0], getGD[0]);
	    }
	    hasStarted = false;
	  }
	  // On failure this object is finalized first, and any throwable from that is swallowed so the
	  // native error code is the one raised.
	  if (err < 0) {
	    try { finalize(); } catch (Throwable t) {}
	    StdQTException.checkError(err);
          }
	}

        /** Sets the <b>Graphics
          * World</b> and device for the sequence grabber.
          * Throws a paramErr (-50) if the given graphics object is null.
          */
	public void setGWorld(QDGraphics gworld, GDevice dev) throws StdQTException {
		// A null world is rejected before taking the lock or calling native code.
		if (gworld == null) throw(new StdQTException(-50));
		int err = 0;
		synchronized(QTNative.globalsLock) {
		  err = SGSetGWorld(_ID(),QTObject.ID(gworld),QTObject.ID(dev));
		}
		StdQTException.checkError(err);
	}

	/**
           Uses the QuickTime SequenceGrabber sequenceGrabber to get the current GWorld
           as QDGraphics type */
	public QDGraphics getGWorld() throws StdQTException {
		return QDGraphics.fromSequenceGrabber(this);
	}

	/**
           Uses the {@link quicktime.std.sg.SequenceGrabber SequenceGrabber sequenceGrabber} to get the current GWorld
           as {@link quicktime.qd.GDevice GDevice} */
	public GDevice getGWorldDevice() throws StdQTException {
	  // PrivilegedAction.run cannot throw a checked exception, so a failure is captured in this
	  // array and rethrown after doPrivileged returns.
	  final StdQTException[] failed = { null };
	  GDevice device = (GDevice)AccessController.doPrivileged(new PrivilegedAction() {
	      public Object run() {
		try {
		  return GDevice.fromSequenceGrabber(SequenceGrabber.this);
		} catch (StdQTException e) { failed[0] = e; return null; }
	      }
	    });
	  if (failed[0] != null) throw failed[0];
	  return device;
	}


    /**
       Disposes a channel.
       @param channel the channel to be disposed
    */
    public void disposeChannel(SGChannel channel) throws StdQTException {
      channel.disposeChannel(this);
    }

	/** Creates a new SGOutput for the given data reference.
	    @param ref the DataRef the new SGOutput is created for
	    @param flags flags for the new output
         */
	public SGOutput newOutput(DataRef ref, int flags) throws StdQTException {
		return new SGOutput(this, QTObject.ID(ref), ref.getType(), flags);
	}
	public void disposeOutput(SGOutput out) throws QTException {
		out.disposeQTObject();
	}

	boolean isValid() {
	    return stillValid();
	}
	/**
	    Writes extended movie data for a channel to a specific SGOutput.
	    @param offset the offset passed to the native call as an 8 byte value
	    @param out the SGOutput the data is written to
	*/
	public void writeExtendedMovieData(SGChannel channel, int dataPtr, int chunkSize
					   , long offset, SGOutput out)
	  throws StdQTException {
	  // The 64-bit offset reaches native code as an 8-byte array rather than as a long argument.
	  byte[] tb = new byte[8];
	  setLongInArray(tb, 0, offset);

	  StdQTException.checkError(
				    SGWriteExtendedMovieData(_ID(), QTObject.ID(channel),
							     dataPtr, chunkSize, tb, QTObject.ID(out)));

	}

	/**
	    Starts the sequence grabber in preview mode.
	*/
	public void startPreview() throws StdQTException {
		int err = 0;
		synchronized(QTNative.globalsLock) {
		  err = SGStartPreview(_ID());
		  // hasStarted is set only on success, so a failed start leaves idle a no-op.
		  if (err == 0) hasStarted = true;
		}
		StdQTException.checkError(err);
	}

	 /** Start to record data from the <code>SequenceGrabber</code>. The SequenceGrabber should be
           prepared with <code>prepare</code> first.
         */
	public void startRecord() throws StdQTException {
	  synchronized(QTNative.globalsLock) {
	    StdQTException.checkError(SGStartRecord(_ID()));
	    // Reached only if checkError did not throw, so a failed record start leaves hasStarted
	    // false.
	    hasStarted = true;
	  }
	}

	/** 
           Gives the sequence grabber time to do its work. Does nothing until
           preview or recording has been started.
	*/
	public void idle() throws StdQTException {
		int err = 0;
		int[] getGW = new int[] { 0 };
		int[] getGD = new int[] { 0 };
		// Before a start, err stays 0 and the call returns without touching native code.
		if (hasStarted) {
		  synchronized(QTNative.globalsLock) {
		    if (QTSession.isCurrentOS(1)
			|| QTSession.isCurrentOS(4)) {
		      GetGWorld(getGW, getGD);
		    }
		    err = SGIdle(_ID());
		    if (QTSession.isCurrentOS(1)
			|| QTSession.isCurrentOS(4)) {
		      SetGWorld(getGW[0], getGD[0]);
		    }
		  }
		}
		StdQTException.checkError(err);
	}

	/**
	    Idles the sequence grabber; returns false when the idle call
	    reports grabTimeComplete (-9401), true otherwise.
	*/
	public boolean idleMore() throws StdQTException {
		int err = 0;
		int[] getGW = new int[] { 0 };
		int[] getGD = new int[] { 0 };
		// When not started, err stays 0 and the method reports true.
		if (hasStarted) {
		  synchronized(QTNative.globalsLock) {
		    if (QTSession.isCurrentOS(1)
			|| QTSession.isCurrentOS(4)) {
		      GetGWorld(getGW, getGD);
		    }
		    err = SGIdle(_ID());
		    if (QTSession.isCurrentOS(1)
			|| QTSession.isCurrentOS(4)) {
		      SetGWorld(getGW[0], getGD[0]);
		    }
		  }
		}
		// Reaching the time limit is treated as normal completion, not an exception.
		if (err == -9401)
		  return false;
		
		StdQTException.checkError(err);
		return true;
	}

	/*
	    Asks the sequence grabber to update the given region.
	*/
	public void update(Region updateRgn) throws StdQTException {
	int err = 0;
		int[] getGW = new int[] { 0 };
		int[] getGD = new int[] { 0 };
		synchronized(QTNative.globalsLock) {
		  if (QTSession.isCurrentOS(1)
		      || QTSession.isCurrentOS(4)) {
		    GetGWorld(getGW, getGD);
		  }
		  err = SGUpdate(_ID(), QTObject.ID(updateRgn));
		  if (QTSession.isCurrentOS(1)
		      || QTSession.isCurrentOS(4)) {
		    SetGWorld(getGW[0], getGD[0]);
		  }
		}
		StdQTException.checkError(err);
	}
	
	/** Stops the SequenceGrabber. */
	public void stop() throws StdQTException {
		int err = 0;
		getGWorld();
		// Cleared before SGStop is called, so idle stops calling SGIdle even if SGStop fails.
		hasStarted = false;
		synchronized(QTNative.globalsLock) {
		  err = SGStop(_ID());
		}
		StdQTException.checkError(err);
	}

	/**
           
	    Pauses a <code>SequenceGrabber</code>.
	    @param nowpaused the <code>Pause</code> allows to stop or resume
	*/
	public void pause(int nowpaused) throws StdQTException {
		int err = 0;
		synchronized(QTNative.globalsLock) {
		  // Only the low 8 bits are kept, for example 256 becomes 0 and 257 becomes 1.
		  err = SGPause(_ID(),(byte)nowpaused);
		}
		StdQTException.checkError(err); 
	}

	/** Returns the current pause state.
	*/
	public int getPause() throws StdQTException {
		byte[] isPaused = new byte[1];
		int err = SGGetPause(_ID(), isPaused);
		StdQTException.checkError(err); 
		// The native byte is widened with sign, so a stored 0xFF comes back as -1.
		return isPaused[0];
	}

	/** Prepares the grabber to do whatever its supposed to.
	    @param doPreview if the Sequence Grabber should display what it sees.
	    @param doRecord if the SequenceGrabber should capture and save or pass the data it sees.
	*/
	public void prepare(boolean doPreview, boolean doRecord) throws StdQTException {
		int err = 0;
		// Booleans travel to native code as 1 or 0 bytes.
		byte prepPreview = (byte)(doPreview ? 1 : 0);
		byte prepRecord = (byte)(doRecord ? 1 : 0);
		synchronized(QTNative.globalsLock) {
		  err = SGPrepare(_ID(),prepPreview,prepRecord);
		}
		StdQTException.checkError(err); 
	}

	/** Releases a prepared SequenceGrabber.	
	*/
	public void release() throws StdQTException {
		int err = 0;
		synchronized(QTNative.globalsLock) {
		  err = SGRelease(_ID()); 
		}
		StdQTException.checkError(err); 
	}

	/** Gets the <code>Movie</code> object of this
	    <code>SequenceGrabber</code>.
	*/
	public Movie getMovie() {
		return Movie.fromSequenceGrabber(this);
	}

	/** Applies the settings stored in the given <code>UserData</code> to the SequenceGrabber.
	 */
	public void setSettings(UserData userData) throws StdQTException {
		int err = SGSetSettings(_ID(),QTObject.ID(userData), 0);
		StdQTException.checkError(err); 
	}

	/** Retrieves a <code>SequenceGrabber</code> object's settings as a <code>UserData</code> instance.
	*/
	public UserData getSettings() throws StdQTException {
		return UserData.fromSequenceGrabber(this);
	}
	public Pict grabPict(QDRect bounds, int offscreenDepth, int grabPictFlags) throws QTException {
		return Pict.fromSequenceGrabber(this, bounds, offscreenDepth, grabPictFlags);
	}
        /**
	   Sets the <code>QTFile</code> the <code>Sequence Grabber</code> writes to, with the given flags.
	   With flags seqGrabDontMakeMovie (32) a null file is allowed.
	   */
	public void setDataOutput(QTFile file, int flags) throws QTException {
		int err = 0; 
		// Only the exact flags value 32 together with a null file takes this branch; any other
		// combination goes through file.getFSSpec.
		if (flags == 32 && file == null)
		  synchronized(QTNative.globalsLock) {
		    err = SGSetDataOutput(_ID(), null, flags);
		  }
		else
		  synchronized(QTNative.globalsLock) {
		    err = SGSetDataOutput(_ID(), file.getFSSpec(false,256), flags);
		  }
		StdQTException.checkError(err); 
	}

	/**
	   Gets a <code>QTFile</code> used by a <code>Sequence Grabber</code> object.
	 */
	public QTFile getDataOutputFile() throws QTException {
		return QTFile.fromSequenceGrabber(this);
	}

	/**
	   Gets the data output flags of the sequence grabber.
	*/
	public int getDataOutputFlags() throws QTException {
	        // This buffer only receives the file spec and is discarded; only the flags are
	        // returned.
	        byte[] fileSpec;
		// the file spec buffer is 70 bytes on classic Mac OS and Mac OS X, 262 bytes elsewhere
		if (QTSession.isCurrentOS(1) || QTSession.isCurrentOS(4))
		  fileSpec = new byte[70];
		else
		  fileSpec = new byte[262];
		int[] flags = new int[] { 0 };
		int err = SGGetDataOutput(_ID(),fileSpec,flags);
		StdQTException.checkError(err); 
		return flags[0];
	}

	/**
	   Sets the <code>DataRef</code> the sequence grabber writes to; null clears it.
	 */
	public void setDataRef(DataRef dataRef, int flags) throws StdQTException {
		int err = 0;
		if (dataRef != null) {
		  synchronized(QTNative.globalsLock) {
		    err = SGSetDataRef(_ID(), QTObject.ID(dataRef), dataRef.getType(), flags);
		  }
		} else {
		  synchronized(QTNative.globalsLock) {
		    // A null dataRef is sent as reference 0 and type 0.
		    err = SGSetDataRef(_ID(), 0, 0, flags);
		  }
		}
		StdQTException.checkError(err); 
	}
	public DataRef getDataRef() throws StdQTException {
		return DataRef.fromSequenceGrabber(this);
	}
	/** Gets the flags associated with a Data Ref.
	    @see quicktime.std.StdQTConstants StdQTConstants
	*/
	public int getDataRefFlags() throws StdQTException {
		// The reference and type results are discarded; only the flags are returned.
		int[] refh = new int[1];
		int[] refType = new int[1];
		int[] flags = new int[1];
		int err = SGGetDataRef(_ID(), refh, refType, flags);
		StdQTException.checkError(err); 
		return flags[0];
	}

	/** Sets the maximum time that a Sequence Grabber will record data.  */  
	public void setMaximumRecordTime(int maximumTime) throws StdQTException {
		int err = SGSetMaximumRecordTime(_ID(),maximumTime);
		StdQTException.checkError(err); 
	}

	/** Returns the maximum time that a Sequence Grabber will record data.  
	 */
	public int getMaximumRecordTime() throws StdQTException {
		int[] maximumTime = new int[1];
		int err = SGGetMaximumRecordTime(_ID(),maximumTime);
		StdQTException.checkError(err); 
		return maximumTime[0];
	}

	/** Retrieves the amount of storage space left on the disk associated with the Sequence Grabber.
	 */
	public int getStorageSpaceRemaining() throws StdQTException {
		int[] remaining = new int[1];
		int err = SGGetStorageSpaceRemaining(_ID(), remaining);
		StdQTException.checkError(err); 
		return remaining[0];
	}

	/** Gets the amount of recording time remaining.
	 */
	public int getTimeRemaining() throws StdQTException {
		int[] remaining = new int[1];
		int err = SGGetTimeRemaining(_ID(), remaining);
		StdQTException.checkError(err); 
		return remaining[0];
	}

	/** Answers whether a sequence grabber is in
             preview mode. 
         */
	public boolean isPreviewMode() throws StdQTException {
		byte[] previewMode = new byte[1];
		byte[] recordMode = new byte[1];
		int err = SGGetMode(_ID(), previewMode, recordMode);
		StdQTException.checkError(err); 
		return (previewMode[0] != 0);
	}

	/** Answers whether a sequence grabber is in
            record mode. 
	 */
	public boolean isRecordMode() throws StdQTException {
		byte[] previewMode = new byte[1];
		byte[] recordMode = new byte[1];
		int err = SGGetMode(_ID(), previewMode, recordMode);
		StdQTException.checkError(err); 
		return (recordMode[0] != 0);
	}

	/**
           Gets the <code>TimeBase</code> of a <code>SequenceGrabber</code> object.
	 */
	public TimeBase getTimeBase() throws StdQTException {
		return TimeBase.fromSequenceGrabber(this);
	}  

	/**
	   Gets the type of the channel at the given position.
	 */
	public int getIndChannelType(int index) throws StdQTException {
		int[] chantype = new int[1];
		// Uses the overload that takes an int channel argument with 0, so only the type is read
		// back. The index is cast to short, so 65537 becomes 1.
		int err = SGGetIndChannel(_ID(), (short) index,0,chantype);
		StdQTException.checkError(err);
		return chantype[0];
	}

        /**
	   Gets one of the channels used by a sequence grabber.
	   @param index the position of the channel to get.
	 */
	public SGChannel getIndChannel(int index) throws QTException {
	  int[] chan = new int[1];
	  int[] chanType = new int[1];
	  int err = SGGetIndChannel(_ID(), (short) index, chan, chanType);
	  StdQTException.checkError(err);
	  // Only the four listed channel types are wrapped; any other type raises a QTException
	  // instead of returning null.
	  switch (chanType[0]) {
	  case 1936684398: // 'soun'
	    return new SGSoundChannel(chan[0], this);
	  case 1986618469: // 'vide'
	    return new SGVideoChannel(chan[0], this);
	  case 1952807028: // 'text'
	    return new SGTextChannel(chan[0], this);
	  case 1836413801: // 'musi'
	    return new SGMusicChannel(chan[0], this);
	  default:
	    throw new QTException("Unknown SGChannel - please report bug");
	  }
	}

	public void setDataProc(SGDataProc proc) throws StdQTException {
	  int err = 0;
	  // A null proc removes any installed proc and returns without installing anything.
	  if (proc == null) {
	    removeDataProc();
	    return;
	  }
	  // An existing dispatcher is removed and cleaned up before a new one replaces it in upp.
	  if (upp != null)
	    removeDataProc();
	  upp = new SGDispatcher(this, proc);
	  synchronized(QTNative.globalsLock) {
	    err = SGSetDataProc(_ID(), upp.ID(), 0);
	  }
	  StdQTException.checkError(err);
	}

	public void removeDataProc() throws StdQTException {
	  int err = 0;
	  synchronized(QTNative.globalsLock) {
	    // The native data proc is unset before the dispatcher is cleaned up. If that call fails,
	    // checkError throws and upp is kept.
	    err = SGSetDataProc(_ID(), 0, 0);
	  }
	  StdQTException.checkError(err);
	  if (upp != null) {
	    upp.cleanup();
	    upp = null;
	  }
	}

	private static native int SGInitialize(int seqId);
	private static native int SGSetGWorld(int seqId, int gworldId, int deviceId);
	private static native int SGWriteExtendedMovieData(int id, int cId, int dataPtr, int chunkSize, byte[] tb, int oId);
	private static native int SGStartPreview(int id);
	private static native int SGStartRecord(int id);
	private static native int SGIdle(int id);
	private static native int SGUpdate(int id, int updRgn);
	private static native int SGStop(int id);
	private static native int SGPause(int id, byte onoff);
	private static native int SGGetPause(int id, byte[] onoff);
	private static native int SGPrepare(int id, byte preview, byte record);
	private static native int SGRelease(int id);
	private static native int SGSetSettings(int id, int userdata, int flags);
	private static native int SGSetDataOutput(int id, byte[] file, int flags);
	private static native int SGGetDataOutput(int id, byte[] fileSpec, int[] flags);
	private static native int SGSetDataRef(int id, int ref, int type, int flags);
	private static native int SGGetDataRef(int id, int[] ref, int[] type, int[] flags);
	private static native int SGSetMaximumRecordTime(int id, int max);
	private static native int SGGetMaximumRecordTime(int id, int[] max);
  	private static native int SGGetStorageSpaceRemaining(int sequenceGrabberId, int[] remaining);
  	private static native int SGGetTimeRemaining(int sequenceGrabberId, int[] remaining);
  	private static native int SGGetMode(int id, byte[] previewMode, byte[] recordMode);
	private static native void GetGWorld(int[] mgw, int[] md);
	private static native void SetGWorld(int gw, int d);
 	private static native int SGGetGWorld(int sequenceGrabberID, int[] gworldIdArray, 
			int[] deviceIdArray);
	private static native int SGGrabPict(int id, int[] pictId, byte[] rect, short dm, int flags);
	/**
	 * This overload takes an int in place of the channel array and is used when only the type is
	 * wanted.
	 */
	private static native int SGGetIndChannel(int id, short ci, int c, int[] ct);
	private static native int SGGetIndChannel(int id, short ci, 
			int[] sgidarr, int[] sgtypearr);
	private static native int SGSetDataProc(int sequenceGrabberId, int sgDataProc, int refCon);
	private static native void setLongInArray(byte[] array, int index, long theLong);
}
