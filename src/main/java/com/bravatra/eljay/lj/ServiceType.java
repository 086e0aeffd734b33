/*
 * Lists the services ClientFactory can build a client for, matched by upper-cased name.
 */
package com.bravatra.eljay.lj;

public enum ServiceType
{
	LIVEJOURNAL, DEADJOURNAL, INSANEJOURNAL, DREAMWIDTH;
}
