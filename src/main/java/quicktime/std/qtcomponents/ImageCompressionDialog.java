package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenFile;
import quicktime.jdirect.QTNative;
import quicktime.qd.ColorTable;
import quicktime.qd.Pict;
import quicktime.qd.PixMap;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.image.QTImage;
import quicktime.util.QTHandle;

/**
 * Provides support for common functions used by clients 
 * that want to display the standard image compression dialog box.
 * 
 * The functions in this class provide the most common functionality 
 * for applications that want to let users set  image, sequence, or 
 * movie compression parameters. For example, the functions provide 
 * your basic image compression in the defaultPixMapSettings(), 
 * defaultPictSettings(), and defaultPictFileSettings() functions. 
 * And the requestSettings() and requestSequenceSettings() functions 
 * provide the user interface elements that let the user specify 
 * compression settings. The standard compressImage() and compressPicture() 
 * functions provide basic compression functionality, while 
 * compressSequenceBegin() gives you more control over compressing 
 * a sequence of frames. 
 * 
 * The standard compression dialog box will allow users to select 
 * intra-only compression, temporal compression, or both for sequences.
 * 
 */
public final class ImageCompressionDialog extends CompressionDialog {
  /**
   * This runs QTSession.apriori() when the class is initialized, which is before any constructor
   * or static native method of this class can run.
   */
  private static boolean apriori = QTSession.apriori();

/** Creates a new ImageCompressionDialog instance */  
  public ImageCompressionDialog() throws QTException {
    // component subtype 'imag'
    super(1768776039);
  }
  
/**
 * Retrieves the default pixel map compression settings. 
 * This function sets the dialog box’s image settings to the settings used for the specified PixMap data. 
 * The userCanChange parameter determines whether the user can request adjustment 
 * of the compression settings. 
 *
 * @param src the pixel map data used for defaults
 * @param userCanChange The flag value should be set to true if the user can suggest 
 *                      that the settings be changed. The default value of the  
 *                      userCanChange parameter is false (in which case the 
 *                      user cannot override the compression settings as determined 
 *                      from the pixel map). 
 * @throws StdQTException Standard QuickTime error. 
 */
  public void defaultPixMapSettings(PixMap src, boolean userCanChange) throws StdQTException {
    // The native call takes a short flag, so true is sent as 1 and false as 0.
    StdQTException.checkError(SCDefaultPixMapSettings(_ID(), QTObject.ID(src), userCanChange ? (short) 1 : 0));
  }

/**
 * Retrieves the default picture compression settings.
 * This function retrieves compression settings to the image settings used in the  
 * specified picture data. The userCanChange parameter determines whether the user 
 * can request adjustment of the compression settings.
 *
 * @param src the picture used for defaults
 * @param userCanChange The flag value should be set to true if the user can suggest 
 *                      that the settings be changed. The default value of the  
 *                      userCanChange parameter is false (in which case the 
 *                      user cannot override the compression settings as determined 
 *                      from the picture). 
 * @throws StdQTException Standard QuickTime error. 
 */
  public void defaultPictSettings(Pict src, boolean userCanChange) throws StdQTException {
    // Same 1/0 flag encoding as defaultPixMapSettings; the cast is applied to the whole
    // conditional instead.
    StdQTException.checkError(SCDefaultPictHandleSettings(_ID(), QTObject.ID(src), (short)(userCanChange ? 1 : 0)));  
  }

/**
 * Gets the default pict file compression settings.
 * This function retrieves compression settings to the image settings used in the 
 * specified picture file. The function changes the dialog box’s image 
 * settings to the picture file settings. The userCanChange parameter determines 
 * whether the user can request adjustment of the compression settings. 
 *
 * @param src the picture file used for defaults
 * @param userCanChange The flag value should be set to true if the user can suggest 
 *                      that the settings be changed. The default value of the  
 *                      userCanChange parameter is false (in which case the 
 *                      user cannot override the compression settings as determined 
 *                      from the picture file). 
 * @throws StdQTException Standard QuickTime error.
 */
  public void defaultPictFileSettings(OpenFile src, boolean userCanChange) throws StdQTException {
    // The native call takes the file reference as a short, so the OpenFile ID is narrowed to 16
    // bits.
    StdQTException.checkError(SCDefaultPictFileSettings(_ID(), (short)QTObject.ID(src), (short)(userCanChange ? 1 : 0)));
  }
  
/**
 * Requests settings for single-frame compression. 
 * This function displays or activates a configuration or preferences dialog 
 * box for choosing single-frame compression settings. Until you call this function, 
 * compression will occur using default settings.
 *
 * @throws StdQTException Standard QuickTime error. 
 */
  public void requestImageSettings() throws StdQTException {
    // This adds no image-specific native call. It uses the inherited requestSettings, so image and
    // generic requests behave the same.
    requestSettings();
  }

/**
 * Requests settings for multiple-frame compression. 
 * This function asks the user about the compression settings for a sequence, 
 * using either a configuration dialog box or session preferences. Until you call 
 * this function, compression will occur using default settings. 
 *
 * @throws StdQTException Standard QuickTime error. 
 */
  public void requestSequenceSettings() throws StdQTException {
    // This serializes the dialog request with every other native call that locks
    // QTNative.globalsLock.
    synchronized(QTNative.globalsLock) {
      int ret = SCRequestSequenceSettings(_ID());
      // A cancel comes back as result 1. It is raised as StdQTException(-128), so callers must
      // catch that exception to tell a cancel apart from other failures.
      if (ret == 1) {
        // user canceled the dialog
        throw new StdQTException(-128);
      }
      // Every other result, including success, goes through the standard error check inside the
      // lock.
      StdQTException.checkError(ret);
    }
  }

/**
 * Compresses an image. 
 * This function compresses the image data in a graphics world, using 
 * the currently specified compression settings. You must request image settings 
 * before you call this function. The data must be in a format supported by the compressor.
 *
 * @param srcG The GWorld information includes a two-dimensional array of image 
 *             data and a reference to a corresponding color table. If the 
 *             graphics world is deep and uses direct color data, the Image 
 *             Compression Manager may use the array without converting it.
 * @param srcRect The source rectangle defines the boundaries of a subimage within 
 *                the source graphics world. If you set srcRect to null, the 
 *                bounding rectangle of the source graphics world is 
 *                used.
 * @throws QTException Standard QuickTime error. 
 */
  public QTImage compressImage(QDGraphics srcG, QDRect srcRect) throws QTException {
    // ImageDescription does the compression with this dialog's current settings, so request the
    // image settings first.
    return ImageDescription.fromImageCompressionDialog(this, srcG, srcRect);
  }
  
/**
 * Compresses a picture. 
 * This function compresses a picture using the current compression settings.
 *
 * @param srcPict The picture data to compress. 
 */
  public Pict compressPicture(Pict srcPict) throws QTException {
    // Pict does the compression with this dialog's current settings.
    return Pict.fromImageCompressionDialog(this, srcPict);
  }
  
/**
 * Compress picture file.
 * This function compresses the image in a picture file and writes the 
 * result to the destination picture file.
 *
 * @param originalPictFile The original picture file. 
 * @param dstPictFile The destination picture file. 
 * @throws QTException Standard QuickTime error. 
 */
  public void compressPictureFile(OpenFile originalPictFile,  OpenFile dstPictFile) throws QTException {
    // Both file references are narrowed to short for the native call, as in
    // defaultPictFileSettings.
    StdQTException.checkError(SCCompressPictureFile(_ID(), (short)QTObject.ID(originalPictFile), (short)QTObject.ID(dstPictFile)));
  }
  
/**
 * Begin a compressed sequence of frames.
 * This function prepares for compression of a sequence of frames. The function 
 * call allocates a data structure as well as private space for use by the Image 
 * Compression Manager. It uses default compression specifications that you have 
 * set. You can also use SCSequence class to specify a unique compression 
 * specification for this sequence only.
 *
 * @param srcG The GWorld may contain many frames. Specify the frame to 
 *             be compressed by setting the graphics world’s defaultPort.
 * @param srcRect The size and dimensions of the image to be compressed.
 * @throws QTException Standard QuickTime error. 
 */
  public SCSequence compressSequenceBegin(QDGraphics srcG, QDRect srcRect) throws QTException {
    // The sequence is bound to this dialog and uses its current settings when it begins.
    return new SCSequence(this, srcG, srcRect);
  }

/**
 * Set spatial settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setInfoSpatialSettings(SpatialSettings settings) throws StdQTException {
    // getBytes picks the byte[] overload of SCSetInfo, so the settings travel as raw bytes under
    // the 'sptl' selector.
    StdQTException.checkError(SCSetInfo(_ID(), 1936749676 /* 'sptl' */, settings.getBytes()));
  }

/**
 * Get spatial settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public SpatialSettings getInfoSpatialSettings() throws StdQTException {
    // A new SpatialSettings serves as the destination for SCGetInfo. On a nonzero error the
    // exception is thrown and the object is never returned.
    SpatialSettings ss = new SpatialSettings();
    StdQTException.checkError(SCGetInfo(_ID(), 1936749676 /* 'sptl' */, ss.getBytes()));
    return ss;
  }

/**
 * Set temporal settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setInfoTemporalSettings(TemporalSettings temp) throws StdQTException {
    // getBytes picks the byte[] overload, as for the spatial settings.
    StdQTException.checkError(SCSetInfo(_ID(), 1953526380 /* 'tprl' */, temp.getBytes()));
  }

/**
 * Get temporal settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public TemporalSettings getInfoTemporalSettings() throws StdQTException {
    // A new TemporalSettings receives the bytes written by SCGetInfo.
    TemporalSettings temp = new TemporalSettings();
    StdQTException.checkError(SCGetInfo(_ID(), 1953526380 /* 'tprl' */, temp.getBytes()));
    return temp;
  }

/**
 * Set data rate settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setInfoDataRateSettings(DataRateSettings drs) throws StdQTException {
    // getBytes picks the byte[] overload, as for the spatial and temporal settings.
    StdQTException.checkError(SCSetInfo(_ID(), 1685217652 /* 'drat' */, drs.getBytes()));
  }
  
/**
 * Get data rate settings for compression.
 * @throws StdQTException Standard QuickTime error. 
 */
  public DataRateSettings getInfoDataRateSettings() throws StdQTException {
    // A new DataRateSettings receives the bytes written by SCGetInfo.
    DataRateSettings drs = new DataRateSettings();
    StdQTException.checkError(SCGetInfo(_ID(), 1685217652 /* 'drat' */, drs.getBytes()));
    return drs;
  }

/**
 * Sets the colortable for this image compressor
 * @throws StdQTException Standard QuickTime error. 
 */  
  public void setInfoColorTable(ColorTable ct) throws StdQTException {
    // The color table is passed by ID in a one-element int array, which selects the int[] overload
    // of SCSetInfo rather than the plain int one.
    int[] a = new int[1];
    a[0] = QTObject.ID(ct);
    StdQTException.checkError(SCSetInfo(_ID(), 1668052340 /* 'clut' */, a));
  }

/**
 * Gets the colortable for this image compressor
 * @throws QTException Standard QuickTime error. 
 */  
  public ColorTable getInfoColorTable() throws QTException {
    // ColorTable builds the result from this dialog; no native call is made here.
    return ColorTable.fromCompressionDialog(this);
  }

/**
 * Sets a test image in an image compression dialog for a compressor with
 * picture - scPreviewImageType type.
 *
 * This function changes the test image in an image compression dialog box 
 * for a compressor with scPreviewImageType type (scPreviewImageType) where 
 * the dialog provides the “before and after” comparison of the test image, 
 * with and without compression. Call this function before calling SCRequestImageSettings.
 *
 * @param p a picture of the test image. 
 * @param srcRect he source rectangle defines the boundaries of a subimage within 
 *                the source graphics world. If you set srcRect to null, the 
 *                bounding rectangle of the source graphics world is 
 *                used.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setTestImagePict(Pict p, QDRect srcRect, int ditherFlag) throws StdQTException {
    // A null srcRect is passed to native as a null array, which per the doc above means the whole
    // source bounds. ditherFlag is narrowed to short.
    StdQTException.checkError(SCSetTestImagePictHandle(_ID(), QTObject.ID(p), srcRect != null ? srcRect.getRect() : null , (short)ditherFlag));
  }
  
/**
 * Set a test image in the picture file.
 * When the picture file is compressed, the view of the before and after picture 
 * is filled with image from the specified pane of the picture file.
 *
 * @param fref reference number of the picture file opened through OpenFile class
 * @param srcRect he source rectangle defines the boundaries of a subimage within 
 *                the source graphics world. If you set srcRect to null, the 
 *                bounding rectangle of the source graphics world is 
 *                used.
 * @param ditherFlag Set the ditherFlag to dither the test image.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setTestImagePictFile(OpenFile fref, QDRect srcRect, int ditherFlag) throws StdQTException {
    // The file reference and ditherFlag are both narrowed to short. A null srcRect becomes a null
    // array.
    StdQTException.checkError(SCSetTestImagePictFile(_ID(), (short)QTObject.ID(fref), srcRect != null ? srcRect.getRect() : null, (short)ditherFlag));
  }

/**
 * Sets a test image in an image compression dialog for a compressor with
 * picture - scPreviewImageType type.
 *
 * This function changes the test image in an image compression dialog box 
 * for a compressor with scPreviewImageType type (scPreviewImageType) where 
 * the dialog provides the “before and after” comparison of the test image, 
 * with and without compression. Call this function before calling SCRequestImageSettings.
 *
 * @param p a pixMap of the test image.
 * @param srcRect he source rectangle defines the boundaries of a subimage within 
 *                the source graphics world. If you set srcRect to null, the 
 *                bounding rectangle of the source graphics world is 
 *                used.
 * @param ditherFlag Set the ditherFlag to dither the test image.
 * @throws StdQTException Standard QuickTime error. 
 */
  public void setTestImagePixMap(PixMap p, QDRect srcRect, int ditherFlag) throws StdQTException {
    // A null srcRect becomes a null array, and ditherFlag is narrowed to short, as in
    // setTestImagePict.
    StdQTException.checkError(SCSetTestImagePixMap(_ID(), QTObject.ID(p), srcRect != null ? srcRect.getRect() : null, (short)ditherFlag));
  }
  
/**
 * Creates a new QDGraphics.
 *
 * @param bounds boundary rectangle of a GWorld
 * @param flags the flags corresponding to the call of QDGraphics
 * @throws QTException Standard QuickTime error. 
 */
  public QDGraphics newGWorld(QDRect bounds, int flags) throws QTException {
    // The QDGraphics is created through this dialog, not through a plain GWorld constructor.
    return new QDGraphics(this, bounds, flags);  
  }

/**
 * Sets the new set of compression flags.  
 * @throws StdQTException Standard QuickTime error. 
 */  
  public void setCompressFlags(int flags) throws StdQTException {
    StdQTException.checkError(SCSetCompressFlags(_ID(), flags));
  }
  
/**
 * Gets the current compression flags.  
 * @throws StdQTException Standard QuickTime error. 
 */  
  public int getCompressFlags() throws StdQTException {
    // One-element array used as the output parameter for the flags.
    int[] a = new int[1];
    StdQTException.checkError(SCGetCompressFlags(_ID(), a));
    return a[0];
  }
  
/**
 * Returns the preferred idType of calls from this component
 * @throws StdQTException Standard QuickTime error. 
 */  
  public int getSequenceIDType() throws StdQTException {
    int[] a = new int[1];
    // 'sequ' is read through the int[] overload, so the value is 32 bits.
    StdQTException.checkError(SCGetInfo(_ID(), 1936028021 /* 'sequ' */, a));
    return a[0];
  }
           
/**
 * Returns an integer that describes what type of procedure to use for initializing
 * a sequence with this component.  
 * @throws StdQTException Standard QuickTime error. 
 */  
  public short getCodecFlagsType() throws StdQTException {
    // 'cflg' is read through the short[] overload, so the value is 16 bits wide.
    short[] a = new short[1];
    StdQTException.checkError(SCGetInfo(_ID(), 1667656807 /* 'cflg' */, a));
    return a[0];
  }
  
/**
 * Specifies an integer that describes what type of procedure to use for initializing
 * a sequence with this component.  
 * @throws StdQTException Standard QuickTime error. 
 */  
  public void setCodecFlagsType(int type) throws StdQTException {
    // Only the low 16 bits of type are stored, so 65537 is sent as 1.
    short[] a = new short[1];
    a[0] = (short)type;
    StdQTException.checkError(SCSetInfo(_ID(), 1667656807 /* 'cflg' */, a));
  }

/**
 * Gets the TempQTHandle (codec-specific parameters)
 * @throws StdQTException Standard QuickTime error. 
 */  
  public QTHandle getCodecSettingsType() throws StdQTException {
    // QTHandle builds the result from this dialog.
    return QTHandle.fromImageCompressionDialog(this);
  }
  
/**
 * Returns the codecManufacturer: an ostype of the manufacturer of the preferred
 * codec
 * @throws StdQTException Standard QuickTime error. 
 */  
  public int getCodecManufacturerType() throws StdQTException{
    // 'cmfr' is read through the int[] overload as a 32-bit value.
    int[] a = new int[1];
    StdQTException.checkError(SCGetInfo(_ID(), 1668114034 /* 'cmfr' */, a));
    return a[0];
  }
  
  private static native int SCDefaultPixMapSettings(int dialogRef, int srcPixMap, short userCanChange); 
  private static native int SCDefaultPictHandleSettings(int dialogRef, int srcP, short userCanChange);
  private static native int SCDefaultPictFileSettings(int dialogRef, short f, short userCanChange);
  private static native int SCRequestSequenceSettings(int id);
  private static native int SCCompressPictureFile(int dialogRef, short f, short dstF);

  /**
   * SCGetInfo and SCSetInfo are overloaded by buffer type, and the Java array type sets the native
   * width. The callers above pair 'cflg' with short[], 'sequ', 'cmfr' and 'clut' with int[], and
   * the settings objects with byte[].
   */
  private static native int SCGetInfo(int dialogID, int type, int[] info);
  private static native int SCSetInfo(int dialogID, int sType, int val);

  private static native int SCSetInfo(int dialogID, int type, int[] info);
  private static native int SCGetInfo(int dialogID, int type, short[] info);

  private static native int SCSetInfo(int dialogID, int type, short[] info);
  private static native int SCGetInfo(int dialogID, int type, byte[] info);
  
  private static native int SCSetInfo(int dialogID, int type, byte[] info);
  private static native int SCSetTestImagePictHandle(int dialogID, int p, byte[] srcRect, short ditherFlag);        
  private static native int SCSetTestImagePictFile(int dialogID, short f, byte[] srcRect, short ditherFlag);

  private static native int SCSetTestImagePixMap(int dialogID, int srcPixMap, byte[] srcRect, short ditherFlag);
  private static native int SCSetCompressFlags(int dialogID, int flags);        
  private static native int SCGetCompressFlags(int dialogID, int[] flags);
}
