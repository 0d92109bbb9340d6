/*
 * Holds one shared string constant, built by concatenating single-letter literals.
 */
package it.mm.android.securememo;

public class AppConstants {
  public static final String defaultName = "f"+"i"+"o"+"r"+"e"+"l"+"l"+"a";
}
