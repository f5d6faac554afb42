/*
 * Holds the 16-byte signature the scan callback compares against advertisement bytes 9 to 24; only
 * hexIds takes part in the match.
 */
package fr.talvavio.extradrive;

public class PastilleSignature
{
    public static int[] unsignedIds = { 80, 67, 250, 8, 172, 174, 73, 164, 188, 46, 248, 63, 68, 13, 64, 94 };
    public static int[] signedIds = { -176, -189, -6, -248, -84, -82, -183, -92, -68, -210, -8, -193, -188, -243, -192, -162 };
    public static String[] hexIds = { "50", "43", "FA", "08", "AC", "AE", "49", "A4", "BC", "2E", "F8", "3F", "44", "0D", "40", "5E" };
}
