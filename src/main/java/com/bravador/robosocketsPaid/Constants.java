package com.bravador.robosocketsPaid;

public interface Constants
{
	/** Social achievement ids, indexed by the native achievement index. */
	int[] ppyAchievementIDs = { 101, 102, 103, 104, 105 };
	
	String SOCIAL_API_KEY = "YOUR_SOCIAL_API_KEY";
}
