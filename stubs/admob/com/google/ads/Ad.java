// Stand-in for the legacy AdMob SDK (com.google.ads), not the real one: only the members the app calls.
package com.google.ads;

/** An ad, passed to AdListener callbacks. */
public interface Ad {
}
