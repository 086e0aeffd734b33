/*
 * Stand-in for the com.google.ads ad request: the ad service is not rebuilt. It only carries the
 * location the app hands it.
 */
package com.google.ads;

import android.location.Location;

public class AdRequest {
	private Location location = null;

	public void setLocation(Location location) {
		this.location = location;
	}
}
