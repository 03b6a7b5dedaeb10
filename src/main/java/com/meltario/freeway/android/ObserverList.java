/*
 * Keeps observers in registration order and hands each event to every one of them through the
 * subclass's dispatch.
 */
package com.meltario.freeway.android;

import java.util.ArrayList;
import java.util.List;

public abstract class ObserverList<T, K> {

	private final List<T> observers = new ArrayList<T>();

	public void addObserver(T object) {
		// Uses equals, so an equal observer is not added twice.
		if (!observers.contains(object)) {
			observers.add(object);
		}
	}
	
	public void removeObserver(T object) {
		observers.remove(object);
	}
	
	public void notifyObservers(K event) {
		for (final T object : observers) {
			dispatch(object, event);
		}
	}
	
	abstract void dispatch(T object, K event);
	
}
