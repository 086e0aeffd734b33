/*
 * A single callback an activity implements to hear that progress was cancelled.
 */
package com.bravatra.eljay.activity;

public interface IProgressActivity {
	void doProgressCancel();
}
