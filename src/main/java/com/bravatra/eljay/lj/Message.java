/*
 * Declares an empty message type with no fields or behaviour.
 */
package com.bravatra.eljay.lj;

public class Message {
}
