/*
 * Keeps a table from each registered native QuickTime id to a type name, and disposes of those
 * objects with the matching native call, either one at a time through remove or all together
 * through removeAll. add turns the object's Java class into a name, sometimes with a subtype
 * suffix that later supplies an owner id for disposal. isMember and removeAll share a busy flag,
 * so lookups yield while the session-wide sweep runs. removeAll disposes of objects in a fixed
 * order: device lists, note channels, sprite worlds and sequences first, then the rest, then
 * movies, then graphics worlds.
 */
package quicktime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import quicktime.qd.ColorTable;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.Polygon;
import quicktime.qd.Region;
import quicktime.sound.SPBDevice;
import quicktime.sound.SndChannel;
import quicktime.std.anim.SpriteWorld;
import quicktime.std.clocks.TimeBase;
import quicktime.std.comp.Component;
import quicktime.std.image.CSequence;
import quicktime.std.image.DSequence;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.MovieEditState;
import quicktime.std.movies.TrackEditState;
import quicktime.std.movies.media.UserData;
import quicktime.std.music.NoteChannel;
import quicktime.std.sg.SGDeviceList;
import quicktime.streaming.Presentation;
import quicktime.streaming.Stream;
import quicktime.util.QTHandleRef;
import quicktime.util.QTPointerRef;

/* Keeps track of the native QuickTime objects created through QTObject, keyed by their
 * native id and tagged with a type name, so that objects not disposed by their owners
 * can be disposed together when the session ends.
 */		
final class QTObjectManagement
{
	static final boolean debug = false; 
	static final boolean addDebug = false;
	static final boolean removeDebug = false;
	private QTObjectManagement() {}
	
	static int addCount = 0; // TESTINGONLY	
	static int removeCount = 0; // TESTINGONLY

	/**
	 * Set by removeAll for the length of its sweep; isMember spins with yield while it is true.
	 */
	private static boolean lock = false;

	
	/**
	 * Maps an Integer native id to its type name, for example "NoteChannel_1234" for a note
	 * channel added with subtype 1234. add creates it on first use and removeAll sets it to null,
	 * so a later add starts a fresh table.
	 */
	private static Hashtable qtObjs;

	// Type names stored in the table for each native id
	private static final String atomContainerName = "AtomContainer";
	private static final String componentName = "Component";
	/**
	 * Shared by DSequence and CSequence, which both end through CDSequenceEnd.
	 */
	private static final String cdSequence = "CDSequence"; 

	private static final String codecNameListName = "CodecNameList";
	private static final String colorTableName = "ColorTable";
	private static final String qtHandleRefName = "QTHandleRef";
	private static final String movieName = "Movie";
	private static final String movieEditStateName = "MovieEditState";
	private static final String movieControllerName = "MovieController";
	private static final String noteChannelName = "NoteChannel";
	private static final String pictName = "Pict";
	private static final String pixMapName = "PixMap";
	private static final String presentationName = "Presentation";
	private static final String qtPointerRefName = "QTPointerRef";
	private static final String qdGraphics = "QDGraphics"; // QTPointerRef subtype
	private static final String regionName = "Region";
	private static final String polygonName = "Polygon";
	private static final String sndChannelName = "SndChannel";
	private static final String spbDeviceName = "SPBDevice";
	private static final String sgDeviceListName = "SGDeviceList";
	private static final String spriteWorldName = "SpriteWorld";
	private static final String streamName = "Stream";
	private static final String timeBaseName = "TimeBase";
	private static final String trackEditStateName = "TrackEditState";
	private static final String userDataName = "UserData";

	
	/**
	 * Returns false both before the first add and after removeAll, so every id counts as
	 * unregistered then.
	 */
	static boolean isMember(int id)
	{
		while (lock) Thread.currentThread().yield(); // if something else is doing something, wait.
		
		if (qtObjs==null)
			return false;
			
		Integer iid = new Integer(id);
		return qtObjs.containsKey(iid);
	}
			
	/**
	 * Returns true only when a new entry is stored. A null object, a zero id, an id already
	 * present, or a class that matches no branch below returns false and leaves the table
	 * unchanged, so a duplicate id keeps its first type name.
	 */
	static boolean add(QTObject obj, int id, int subType)
	{
		if (obj == null || id == 0)
			return false;
			
		if (qtObjs==null)
			qtObjs = new Hashtable();
			
		Integer iid = new Integer(id);
		if (qtObjs.containsKey(iid)) 
		{
			return false;
		}
		
		String objType = null;
		// Subclasses are tested before their parents; without the inner check a MovieController
		// would be stored as a plain Component and closed with CloseComponent.
		if (obj instanceof Component)
		{
			if (obj instanceof MovieController)
				objType = movieControllerName;					
			else
				objType = componentName;
		} 
		else if (obj instanceof QTHandleRef)
		{
			// Each specific handle class is named first; any other QTHandleRef gets the generic
			// name and is freed with DisposeHandle.
			if (obj instanceof Region)
				objType = regionName;
			else if (obj instanceof Polygon)
				objType  = polygonName;
			else if (obj instanceof Pict)
				objType  = pictName;
			else if (obj instanceof AtomContainer) 
				objType  = atomContainerName;
			else if (obj instanceof ColorTable) 
				objType = colorTableName;
			else if (obj instanceof PixMap) 
				objType  = pixMapName;
			else if (obj instanceof SGDeviceList) 
				objType = sgDeviceListName;							
			else // any other handle type
				objType = qtHandleRefName;				
		} 
		else if (obj instanceof QTPointerRef)
		{
			// Pointer types are told apart by class-name suffix: a class whose name ends in
			// QDGraphics is stored as "QDGraphics" and later freed with DisposeGWorld instead of
			// DisposePtr.
			String className = obj.getClass().getName();
			if (className.endsWith(qdGraphics))
				objType = qdGraphics;
			else if (className.endsWith(codecNameListName)) 
				objType = codecNameListName;
			else // any other pointer type
				objType = qtPointerRefName;					
		} 
		else if (obj instanceof DSequence || obj instanceof CSequence) 
			objType = cdSequence;
		else if (obj instanceof Movie)
			objType = movieName;
		else if (obj instanceof SpriteWorld)
			objType = spriteWorldName;
		else if (obj instanceof MovieEditState) 
			objType  = movieEditStateName;
		else if (obj instanceof SPBDevice)
			objType = spbDeviceName;
		else if (obj instanceof SndChannel) 
			objType = sndChannelName;
		else if (obj instanceof TimeBase)
			objType = timeBaseName;
		else if (obj instanceof TrackEditState)
			objType = trackEditStateName;
		else if (obj instanceof UserData)
			objType = userDataName;
		else if (obj instanceof NoteChannel)
			objType = noteChannelName;
		else if ( 
			QTSession.hasSecurityRestrictions() == false
			&&
			QTSession.isCurrentOS(2) == false 
			) {
			// Reached only when there are no security restrictions and isCurrentOS(2) is false;
			// otherwise these objects keep a null type and are not tracked.
			if (obj instanceof Presentation) // QuickTime streaming
				objType  = presentationName;
			else if (obj instanceof Stream) // QuickTime streaming
				objType = streamName;
		}
		
		if (objType == null)
			return false;
		
		// For example, a NoteChannel added with subType 7 is stored as "NoteChannel_7", and
		// pullIDFromName later returns 7 as its owner.
		if (subType != 0) // append the subtype so it can be read back at disposal
			objType += "_" + Integer.toString(subType);
			
		qtObjs.put(iid, objType); // finally put the ID on the list		
		return true;
	}

	/**
	 * Disposes of the native object registered under the given id and drops it from the table.
	 * Returns false if the id is not registered.
	 */
	static boolean remove(int oid, QTObject qtjObj) throws QTException
	{
		// QTObject.finalize calls this only after isMember has returned true for the id.
		Integer iid = new Integer(oid);
		String objType;
		if (qtObjs.containsKey(iid))
		{
			try 
			{
				objType = (String) qtObjs.get(iid);
				disposeSessionObject(oid, objType, qtjObj);
			} catch (QTException qte) {
				throw qte;
			} finally { 
				// The entry is dropped even when disposal throws, so a later removeAll does not
				// retry a failed dispose.
				qtObjs.remove(iid);
			}
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Disposal errors are printed and skipped, so one failing object does not stop the sweep.
	 */
	static void removeAll() {
		if (qtObjs==null) return;
		
		while (lock) Thread.currentThread().yield(); // if something else is doing something, wait.
		lock = true; // lock the table
		
		Integer iid; // an index key for the hash
		String objType;

		// Dispose of device lists, note channels, sprite worlds and sequences first
		for (Enumeration e = qtObjs.keys() ; e.hasMoreElements() ;)
		{
			iid = (Integer) e.nextElement();
			objType = (String) qtObjs.get(iid);
			// Device lists and note channels pass the full stored name because their disposal
			// reads the owner id from the suffix; sprite worlds and sequences pass the bare name
			// since they need none.
			if (objType.startsWith(sgDeviceListName))  {
				try {disposeSessionObject(iid.intValue(), objType);}catch (QTException qte) {qte.printStackTrace();}
			}
			if (objType.startsWith(noteChannelName))  {
				try {disposeSessionObject(iid.intValue(), objType);}catch (QTException qte) {qte.printStackTrace();}
			}
			if (objType.startsWith(spriteWorldName))  {
				try {disposeSessionObject(iid.intValue(), spriteWorldName);}catch (QTException qte) {qte.printStackTrace();}
			}

			if (objType.startsWith(cdSequence))
			try {disposeSessionObject(iid.intValue(), cdSequence);}catch (QTException qte) {qte.printStackTrace();}
		}

		// Now peel off everything else.
		// NOTE that Movies disposal is handled before the QDGraphics.
		Enumeration e = qtObjs.keys();
		// Movies and graphics worlds are only collected in this pass, so they are disposed of
		// after everything else, graphics worlds last.
		Vector movies = new Vector();
		Vector gWorlds = new Vector();
		// Entries disposed of in the first loop are still in the table, so this loop skips them to
		// avoid disposing of them twice.
		while (e.hasMoreElements())
		{
			iid = (Integer) e.nextElement();
			objType = (String) qtObjs.get(iid);

			// MovieController and MovieEditState names also start with "Movie", so they are
			// excluded here and go to the default branch.
			if (objType.startsWith(movieName) && !objType.startsWith(movieControllerName) && !objType.startsWith(movieEditStateName))  // peel movies
				movies.addElement(iid);


			else if (objType.startsWith(qdGraphics)) //  peel graphics worlds
				gWorlds.addElement(iid);
			else if (objType.startsWith(sgDeviceListName) || objType.startsWith(noteChannelName) || objType.startsWith(spriteWorldName) || objType.startsWith(cdSequence))
			{
					//Skip because those were disposed of in the first loop
			} else // default: just do it
				try {disposeSessionObject(iid.intValue(), objType);}catch (QTException qte) {qte.printStackTrace();}
		}

		// Movies go second to last
		e = movies.elements();
		while (e.hasMoreElements() ) // Peal off Movies.
		{
			iid = (Integer) e.nextElement();
			try {disposeSessionObject(iid.intValue(), movieName);} catch (QTException qte) {qte.printStackTrace();}
		}	
		e = gWorlds.elements();
		while (e.hasMoreElements()) // Peal off GWorlds.
		{
			iid = (Integer) e.nextElement();
			try {disposeSessionObject(iid.intValue(), qdGraphics);} catch (QTException qte) {qte.printStackTrace();}
		}
		// After clearing and nulling the table, isMember returns false for every old id and the
		// next add builds a new table.
		qtObjs.clear();
		lock = false; // unlock
		qtObjs = null;
		movies.removeAllElements();
		gWorlds.removeAllElements();
	}

	// The subtype is appended to the type name as "_<id>"; returns it, or 0 if there is none.
	private static int pullIDFromName(String strip)
	{
		// Type names contain no underscore, so the last one is the separator add appended; for
		// "SGDeviceList_42", x is 12 and 42 is returned.
		int x = strip.lastIndexOf("_");
		if (x != -1)
		{
			strip = strip.substring(x + 1);
			// The suffix came from Integer.toString in add, so it parses back to the same int.
			return new Integer(strip);

		} else
		return 0;
	}
	
	/**
	 * Used by remove. A SndChannel is disposed of with its own isQuietNow state passed as 1 or 0,
	 * while any other or null object goes through the two-argument dispatch, which always disposes
	 * of sound channels quietly.
	 */
	private static void disposeSessionObject(int nativeRep, String objType, Object disposeThis) throws QTException
	{
		if (disposeThis == null) 
		disposeSessionObject(nativeRep, objType);
		
		else if (disposeThis instanceof SndChannel)
			{
		QTException.checkError(SndDisposeChannel(nativeRep, (byte) (((SndChannel) disposeThis).isQuietNow() ? 1 : 0)));
		}
		else
		disposeSessionObject(nativeRep, objType);		
	}
		
	/**
	 * Matches the type name with startsWith so a "_subtype" suffix does not block the match.
	 * movieEditStateName and movieControllerName are tested before movieName because both start
	 * with "Movie".
	 */
	private static void disposeSessionObject(int nativeRep, String objType) throws QTException
	{
		// Only natives that return a status assign value; after a void call it stays 0, and that
		// is what reaches checkError.
		int value = 0;
		int owner = 0;
		if (objType.startsWith(atomContainerName))
			value = QTDisposeAtomContainer(nativeRep);
			
		else if (objType.startsWith(componentName))
			value = CloseComponent(nativeRep);

		else if (objType.startsWith(cdSequence))
			value = CDSequenceEnd(nativeRep);

		else if (objType.startsWith(codecNameListName))
			value = DisposeCodecNameList(nativeRep);

		else if (objType.startsWith(colorTableName))
			DisposeCTable(nativeRep);

		else if (objType.startsWith(qdGraphics))
			DisposeGWorld(nativeRep);

		else if (objType.startsWith(qtHandleRefName))
			DisposeHandle(nativeRep);

		else if (objType.startsWith(movieEditStateName))
			value = DisposeMovieEditState(nativeRep);

		else if (objType.startsWith(movieControllerName))
			DisposeMovieController(nativeRep);

		else if (objType.startsWith(movieName))
			DisposeMovie(nativeRep);

		else if (objType.startsWith(noteChannelName)) // requires subtype
		{
			// A note channel stored without a subtype yields owner 0, so no dispose call is made
			// and value stays 0.
			owner = pullIDFromName(objType);
			if (owner != 0)
			{
				value = NADisposeNoteChannel(owner, nativeRep);
			}
		}
		else if (objType.startsWith(pictName))
			KillPicture(nativeRep);

		else if (objType.startsWith(pixMapName)) 
			DisposeMatte(nativeRep);

		else if (objType.startsWith(qtPointerRefName))
			DisposePtr(nativeRep);

		else if (objType.startsWith(regionName))
			DisposeRgn(nativeRep);

		else if (objType.startsWith(polygonName))
			KillPoly(nativeRep);
		
		else if (objType.startsWith(presentationName)) // QuickTime streaming
			value = QTSDisposePresentation(nativeRep, 0);
			
		else if (objType.startsWith(sndChannelName))
			value = SndDisposeChannel(nativeRep,(byte)1);  //call with "quiet"
			

		else if (objType.startsWith(spbDeviceName))
			SPBCloseDevice(nativeRep);
			
		else if (objType.startsWith(sgDeviceListName)) // requires subtype
		{
			// As with note channels, the suffix supplies the first argument to
			// SGDisposeDeviceList, and without one nothing is disposed of.
			owner = pullIDFromName(objType);
			if (owner != 0)
			{
				value = SGDisposeDeviceList(owner, nativeRep);
			}
		}
		else if (objType.startsWith(spriteWorldName))
			DisposeSpriteWorld(nativeRep);
		else if (objType.startsWith(streamName))  // QuickTime streaming
			value = QTSDisposeStream(nativeRep, 0);


		else if (objType.startsWith(timeBaseName))
			DisposeTimeBase(nativeRep);

		else if (objType.startsWith(trackEditStateName))
			value = DisposeTrackEditState(nativeRep);

		else if (objType.startsWith(userDataName))
			value = DisposeUserData(nativeRep);
			
		QTException.checkError(value);
	}
	
	private static native short QTDisposeAtomContainer(int container);

	private static native void DisposeCTable(int cTable);
	
	private static native void DisposeHandle(int handle);
	
	private static native void DisposeRgn(int region);

	private static native short DisposeCodecNameList(int codecNameList);

	private static native void DisposeMatte(int matte);

	private static native void DisposePtr(int ptr);

	private static native short DisposeMovieEditState(int edits);

	private static native void DisposeTimeBase(int timer);

	private static native short DisposeTrackEditState(int edits);
	
	private static native short DisposeUserData(int user);

	private static native void DisposeMovieController(int mc);

	private static native void DisposeMovie(int movie);

	private static native short CloseComponent(int index);
	
	private static native short CDSequenceEnd(int seq);
		
	private static native void DisposeSpriteWorld(int sw);

	private static native void KillPicture(int picture);

	private static native void KillPoly(int poly);
	
	private static native void DisposeGWorld(int gw);
	
	private static native short SPBCloseDevice(int deviceRefNum);
	
	private static native short SndDisposeChannel(int channel, byte quiet);

	private static native int NADisposeNoteChannel(int na, int nc);
		
	private static native int SGDisposeDeviceList(int c, int l);

	private static native short QTSDisposePresentation(int p, int f);
	private static native short QTSDisposeStream(int s, int f);


}
