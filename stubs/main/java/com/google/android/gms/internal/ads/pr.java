// Plain stand-in for the ads service's marker annotation on its views.
package com.google.android.gms.internal.ads;

public @interface pr
{
}
