package com.jalvedex.pay;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;

/** A list that holds its items weakly: get gives null for an item that was collected. */
public final class WeakList<T> extends AbstractList<T>
{
  private final ArrayList<WeakReference<T>> items;

  public WeakList(int capacity) {
    this.items = new ArrayList<WeakReference<T>>(capacity);
  }

  public final T get(int index) {
    return this.items.get(index).get();
  }

  public final int size() {
    return this.items.size();
  }

  public final void add(int index, T item) {
    this.items.add(index, new WeakReference<T>(item));
  }

  public final T remove(int index) {
    return this.items.remove(index).get();
  }
}
