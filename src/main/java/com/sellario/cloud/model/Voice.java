/*
 * Holds a byte array and an int time as public fields; id is private and has no accessor.
 */
package com.sellario.cloud.model;

public class Voice {
	
	private int id;
	
	public byte[] bytes;
	
	public int time;
}
