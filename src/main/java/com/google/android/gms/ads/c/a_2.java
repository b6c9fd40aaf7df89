/*
 * Holds seven fixed integer constants in a nested static class, so other code can refer to each by
 * name.
 */
package com.google.android.gms.ads.c;

public final class a_2
{
  public static final class a_3
  {
    public static final int s1 = 2131558478;
    public static final int s2 = 2131558479;
    public static final int s3 = 2131558480;
    public static final int s4 = 2131558481;
    public static final int s5 = 2131558482;
    public static final int s6 = 2131558483;
    public static final int s7 = 2131558484;
  }
}
