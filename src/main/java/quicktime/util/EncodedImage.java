package quicktime.util;

/** Image data in some encoding, as a RawEncodedImage holds it. */
public interface EncodedImage {
}
