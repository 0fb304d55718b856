/*
 * Holds a process-wide ordered list of SpriteAnimation items, reached through getInstance. Index
 * access follows the ArrayList rules, except that removeAt ignores positions out of range.
 */
package com.mivitro.core;

import java.util.ArrayList;
import java.util.List;

public class SpriteRegistry  {

	private static SpriteRegistry sInstance = null;

	/**
	 * Lazily created single instance, guarded by double-checked locking on the class.
	 */
	public static SpriteRegistry getInstance() {
		if (sInstance == null) {
			synchronized (SpriteRegistry.class) {
				if (sInstance == null) {
					sInstance = new SpriteRegistry();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Never reassigned; clear only empties it.
	 */
	private List<SpriteAnimation> items = new ArrayList<>();

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	/**
	 * An out-of-range index is ignored here, whereas get and set throw.
	 */
	public void removeAt(int index) {
		if(index >= 0 && index < items.size()) {
			items.remove(index);
		}
	}

	/**
	 * Returns the live list, so changes to it change the registry.
	 */
	public List<SpriteAnimation> getItems() {
		return items;
	}

	public void add(SpriteAnimation item) {
		items.add(item);
	}

	public void set(int index, SpriteAnimation item) {
		// Replaces in place, so the size is unchanged; an index equal to size throws instead of
		// appending.
		items.set(index, item);
	}

	public SpriteAnimation get(int index) {
		return items.get(index);
	}
}
