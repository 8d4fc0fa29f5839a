// Stand-in for the Crashlytics kit of the Fabric crash-reporting service (see Fabric).
package com.crashlytics.android;

public class Crashlytics {
}
