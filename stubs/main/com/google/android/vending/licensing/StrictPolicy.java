// Stand-in for the Play licensing library's strict policy.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy
{
}
