/*
 * Static string helpers: MD5 hex digests, lowercase hex encoding, choosing among three Russian
 * plural forms, and joining values with a separator.
 */
package ru.solnonix.shared;

import java.security.MessageDigest;
import java.util.Collection;

/**
 * Набор служебных методов для работы со строками 
 */
public final class StringUtils {

  /**
   * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes; null or empty input, or any
   * exception, gives null.
   */
  public static String getHashFromString(String source) {
    if ((source == null) || (source.length() == 0))
      return null;
   
    String result = null;
    try {
      MessageDigest m = MessageDigest.getInstance("MD5");
      byte[] bytes = source.getBytes("UTF-8");
      m.update(bytes, 0, bytes.length);
      byte[] hash = m.digest();
      result = bytesToHexString(hash);
    } catch (Exception ex) {
    }

    return result;
  }

  public static String bytesToHexString(byte[] source) {
    if ((source == null) || (source.length == 0))
      return null;

    StringBuilder stringBuilder = new StringBuilder();

    for (final byte aSource : source) {
      // Each byte yields its high nibble then its low one, so 0xA3 becomes "a3"; masking after >>>
      // drops the sign extension of negative bytes.
      int halfbyte = (aSource >>> 4) & 0x0F;
      int two_halfs = 0;
      do {
        if ((0 <= halfbyte) && (halfbyte <= 9))
          stringBuilder.append((char) ('0' + halfbyte));
        else
          stringBuilder.append((char) ('a' + (halfbyte - 10)));
        halfbyte = aSource & 0x0F;
      } while (two_halfs++ < 1);
    }

    return stringBuilder.toString();
  }
  
  public static String selectRussianPlural(
      int number, String one, String two, String many) {
    String result = many;
    
    // Only 11 to 19 skip the last-digit rule: 21 picks one, 3 and 22 pick two, 12 and 25 pick
    // many.
    if ((number <= 10) || (number > 19)) {
      switch (number % 10) {
      case 1:
        result = one;
        break;
      case 2: case 3: case 4:
        result = two;
        break;
        
      default:
        result = many;
        break;
      }
    }
    
    return result;
  }
  
  public static <T> String joinStrings(String separator, Collection<T> e) {
    StringBuilder builder = new StringBuilder();
    int count = 0;
    
    for (T i : e) {
      // The separator goes before every element but the first, so an empty collection yields an
      // empty string.
      if (count++ != 0)
        builder.append(separator);
      builder.append(i);
    }
    
    return builder.toString();
  }

  public static <T> String joinStrings(String separator, T... e) {
    StringBuilder builder = new StringBuilder();
    int count = 0;
    
    for (T i : e) {
      if (count++ != 0)
        builder.append(separator);
      builder.append(i);
    }
    
    return builder.toString();
  }
  
}
