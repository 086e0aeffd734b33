/*
 * Two no-argument callbacks, one for a positive and one for a negative choice.
 */
package com.bravatra.eljay.activity;

public interface IConfirmActivity {
	void doPositiveClick();
	void doNegativeClick();
}
