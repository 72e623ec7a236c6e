/*
 * An immutable award: a name and an amount, both fixed by the constructor.
 */
package com.jalvedex.social;

public final class PPYSocialAward
{
  private final String name;
  private final int amount;

  public PPYSocialAward(String name, int amount) {
    this.name = name;
    this.amount = amount;
  }

  public final String getName() {
    return this.name;
  }

  public final int getAmount() {
    return this.amount;
  }
}
