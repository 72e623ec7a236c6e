/*
 * Keeps the game activity it is built with and defines nothing else.
 */
package com.bravador.robosocketsPaid.util;

import com.bravador.robosocketsPaid.RoboSockets;

public class FacebookUtils
{
	private RoboSockets activity;
	
	public FacebookUtils(RoboSockets activity) {
		this.activity = activity;
	}
}
