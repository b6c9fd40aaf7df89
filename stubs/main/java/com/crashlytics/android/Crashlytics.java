// Plain stand-in for the Crashlytics kit, which is not rebuilt here (see Fabric).
package com.crashlytics.android;

public class Crashlytics
{
}
