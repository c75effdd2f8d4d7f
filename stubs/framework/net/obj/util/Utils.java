// Stand-in for the maker's utilities: small helpers.
package net.obj.util;

public class Utils {

  public static <T> T coalesce(T value, T defaultValue) {
    return value != null ? value : defaultValue;
  }

}
