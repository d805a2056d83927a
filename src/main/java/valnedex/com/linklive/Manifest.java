/*
 * Holds custom permission names as string constants, grouped in a nested permission class so code
 * can refer to them without repeating the literal names.
 */
package valnedex.com.linklive;

public final class Manifest {
  public static final class permission {
    public static final String linklive = "getui.permission.GetuiService.valnedex.com.linklive";
    public static final String MESSAGE = "valnedex.com.linklive.push.permission.MESSAGE";
    public static final String MIPUSH_RECEIVE = "valnedex.com.linklive.permission.MIPUSH_RECEIVE";
    public static final String TOPPUSH_RECEIVE = "valnedex.com.linklive.permission.TOPPUSH_RECEIVE";
  }
}
