/* Stand-in for the Fetch download library (not served by any registry): why an observer is called. This stand-in
 * calls no observer, so it names no reason. */
package com.tonyodev.fetch2core;

public enum Reason {
}
