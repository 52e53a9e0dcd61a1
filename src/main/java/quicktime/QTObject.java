package quicktime;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.Vector;

import quicktime.jdirect.QTNative;
import quicktime.std.clocks.QTCallBack;
import quicktime.std.movies.media.Media;

/**
    * This is the lowest level object in the QTJava package.  It wraps a native QT Integer pointer or
    * handle. It helps to manage things like disposal, equality, security, and exceptions.  It also keeps
    * a session "barrier", so that objects from a previous QTSession are rejected.
*/
public abstract class QTObject
{
	private static boolean apriori = QTSession.apriori();
	static boolean qtIsNOTInitialized = true;

	/**
	 * Unlike _ID(), this does no validity check and maps null to 0.
	 */
	public static final int ID(QTObject obj)
	{
		return obj==null?0:obj.nativeRep;
	}
	
	protected QTObject(int id, Object owner)
	{
		this(id, owner, 0);
	}

	/**
	 * With an owner, the object is not registered and id 0 is accepted; finalize() also skips
	 * disposal because ref is non-null. Without an owner, id must be non-zero. An id that is
	 * already registered keeps its first entry.
	 */
	protected QTObject(int id, Object owner, int subType) // for multiple sub-type jobs, you must pass in non-zero subType....prevents ambiguity of native ID with mixed types
	{	
			// The security check runs before any field is set, so a rejected subclass never holds
			// a native id.
			_doSC();
			nativeRep = id;
			ref = owner;
						
			if (owner == null)
			{
				if (id == 0)
					throw new QTNullPointerException("The QT native object represented by this QTJava object is not valid:" + getClass().getName());
				else
					QTObjectManagement.add(this, nativeRep, subType);
			}
	}
	
	protected QTObject(int id)
	{
		this(id, 0);		
	}
		
	/**
	 * Always registers the id; a non-zero subType is stored with the type name and read back when
	 * the table disposes the object.
	 */
	protected QTObject(int id, int subType) // for multiple sub-type jobs, you must pass in non-zero subType....prevents ambiguity of native ID with mixed types
	{				
		if (id == 0)
			throw new QTNullPointerException("The QT native object represented by this QTJava object is not valid:" + getClass().getName());

		_doSC();
		nativeRep = id;
					
		QTObjectManagement.add(this, nativeRep, subType);
	}

	/**The unique identifiers for this object.*/
	private transient int nativeRep = 0;
	
	/**The physical memory for the object.*/
	private transient Object ref = null;
	
	/**The QTSession in which this object was allocated.*/
	protected final transient int sessionAllocated = QTSession.sessionID;

	/**
	 * Returns, if possible, the native representation for a ptr or handle.
	 * Throws a QTNullPointerException if QuickTime isn't initialized, if the object
	 * isn't valid, or if it is from an older session.
	 */
	protected final int _ID()	
	{	
		if ((qtIsNOTInitialized) || (nativeRep==0) || (sessionAllocated != QTSession.sessionID))
		{
			String msg;
		
			String className = getClass().getName();					
			// An uninitialized QuickTime is reported before a zero id or a stale session.
			if (qtIsNOTInitialized)
				throw new QTNullPointerException("QuickTime MUST be initialized:" + className);
			
			if (nativeRep == 0)
				msg = "The QT native object represented by this QTJava object is no longer valid:".concat(className);
			else
				msg = "This QTJava object was allocated in a previous QTSession and is no longer valid:".concat(className);
		
			throw new QTNullPointerException(msg);	
		}
						
		return nativeRep;
	}

	protected boolean stillValid()
	{
		// Validity here comes from table membership, so an object built with an owner is never
		// reported as still valid.
		return QTObjectManagement.isMember(nativeRep) && sessionAllocated == QTSession.sessionID;
	}
		
	protected final void finalize() throws Throwable
	{
		try
		{
			synchronized (QTSession.terminationLock()) {
				// Basic tests to exclude garbage
				if (QTSession.isInitialized() && // valid session
					nativeRep != 0 && // valid object
					ref == null && // handles logic
					sessionAllocated == QTSession.sessionID) // valid session for the object
				{
					// A registered object gets both its own _dispose() and the table's disposer
					// chosen by type name; an unregistered one gets only _dispose().
					if (QTObjectManagement.isMember(nativeRep)) { // still a member of a collection.
						_dispose(); // call my qt native and dispose of the related native resources.
						synchronized (QTNative.globalsLock) {
							QTObjectManagement.remove(nativeRep, this);
						}
					}
					else
						_dispose(); // call my qt native and dispose of the related native resources.					
				}						
			}
		} finally {
			// Zeroing in finally makes a second finalize() or disposeQTObject() skip disposal, and
			// makes _ID() throw afterwards.
			nativeRep = 0;
			super.finalize();
		}
	}

	/**
	 * Any Throwable from disposal is rethrown as a QTException carrying only its text.
	 */
	public void disposeQTObject() throws quicktime.QTException
	{
		try
		{
			finalize();			
		} catch (Throwable t)
		{
			throw new QTException(t.toString());
		}
	}
	
	/**
	 * This method is intended to be overriden by inheritors who:
     * are using <code>_ID</code> to reference native objects, and
     * want to automatically dispose of them via overrides to _dispose
     * during <code>finalize</code>.
     * Default version is empty.
     * @see #finalize()
	 */
	protected void _dispose() throws quicktime.QTException
	{
	}

	/**
	 * Is the passed in object, equal to this.
	 * @param obj The object in question.
	 * @return Returns true if the objects are the "same" object, otherwise false.
	 */
	@Override
	public boolean equals(Object obj)
	{
	 	if (this == obj)
			return true;
			
		if (obj == null || !(obj instanceof QTObject))
			return false;
		
		// Equality is by native id alone, so two wrappers of the same native object are equal even
		// when their classes differ.
		return nativeRep == QTObject.ID((QTObject) obj);
	}


	@Override
	public String toString()
	{
		return getClass().getName() + "@" + Integer.toHexString(nativeRep);
	}

	/*----------------------------------------------------------------------------------------
		Security check:
			The idea here is that QTObject blocks on invocations of subclass object ctor with 
			all the *unapproved* usages I know of.  The approved cases are with trusted class 
			loaders being loded by quicktime.* package objects.
	  ----------------------------------------------------------------------------------------*/
	private final void _doSC()
	{
		if (QTSession.hasSecurityRestrictions())	
		{
			// QTCallBack and Media subclasses are exempt from the class loader checks.
			if (this instanceof QTCallBack == false && this instanceof Media == false)	
			{
				// Classes from the bootstrap loader are rejected.
				if (getClass().getClassLoader() == null)
				{
					reallyLeakObject(this);
					throw new SecurityException(getClass().getName() + " cannot be constructed with current Security settings");
				}
				else
				{
					if (getClass().getName().startsWith("quicktime.") == false)
					{
						reallyLeakObject(this);
						throw new SecurityException(getClass().getName() + " cannot be constructed with current Security settings");
					}					
					else 
					{
						try {
							// A quicktime.* class must also come from the same loader as QTObject.
							if (getClass().getClassLoader() != Class.forName("quicktime.QTObject").getClassLoader()) {
								reallyLeakObject(this);
								throw new SecurityException(getClass().getName() + " cannot be constructed with current Security settings");
							}
						}
						catch (ClassNotFoundException cnf){
							reallyLeakObject(this);
							throw new SecurityException(getClass().getName() + " cannot be constructed with current Security settings");
						}
					}
				}		
			}
		}
	}
	
	// Objects rejected by the security check are kept reachable here so they are never finalized.
	private static Vector leakedObjects = new Vector(0);
	private static final void reallyLeakObject(Object obj)
	{
		// Retries until the add succeeds; any Throwable from add() just loops again.
		while(true) 
		{
			try 
			{
				if (leakedObjects.add(obj))
					break;
			} catch (Throwable se){}
		}
	}
	
	/**
	 * Do not allow objects to be deserialised.
	 */
	private void readObjectNoData() throws ObjectStreamException {
 		throw new InvalidObjectException("This object cannot be deserialised with current security settings");
 	}  	


}
