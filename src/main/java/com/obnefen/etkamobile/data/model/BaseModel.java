/*
 * Generic, serializable holder of an item list plus public fields for an identified vehicle, a few
 * flags and a locale. The list is a CopyOnWriteArrayList, so iterating it never throws
 * ConcurrentModificationException, and each write copies the array. Adding skips items already
 * present by equals, and index lookups also go by equals.
 */
package com.obnefen.etkamobile.data.model;

import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("serial")
public abstract class BaseModel<T> implements Serializable {

	public Vehicle identifiedVehicle;
	public boolean loginCancelled;
	public boolean isThemeDark = false;
	public boolean hasDrawer = false;
	public Locale currentLocale;	
	protected List<T> collection = new CopyOnWriteArrayList<>();
	
	
	//Handle list------------------------------------------
	public int addItem(T item) {
		if(!collection.contains(item)) {
			collection.add(item);
		}
		return getItemIndex(item);
	}
	
	public int addItem(int index, T item) {
		if(!collection.contains(item)) {
			collection.add(index,item);
		}
		return getItemIndex(item);
	}

	protected void removeItem(T item) {
		collection.remove(item);
	}
	
	T removeItem(int index) {
		return collection.remove(index);
	}	
	
	public void removeAll(List<T> items) {
		collection.removeAll(items);
	}
	
	/**
	 * Replaces the element equal to item, so item must already be present; otherwise getItemIndex
	 * gives -1 and set rejects that index.
	 */
	public void updateItem(T item) {
		int index = getItemIndex(item);
        getItems().set(index, item);
	}
	
	public int getItemIndex(T item) {
		return collection.indexOf(item);
	}
	
	/**
	 * Returns null on an empty list; on a non-empty list an out-of-range index still throws.
	 */
	public T getItem(int index) {
		if(collection != null && !collection.isEmpty()) {
			return collection.get(index);
		} else {
			return null;
		}
	}	
	
	public int getSize() {
		return collection.size();
	}
	
	public List<T> getItems() {
		return collection;
	}
	
	/**
	 * Clear and addAll are two separate writes, so a concurrent reader can see the empty list
	 * between them.
	 */
	public void setItems(List<T> itemList) {
		collection.clear();
		collection.addAll(itemList);
	}
	
	public void clearCollection() {
		collection.clear();
	}
	
	public boolean contains(T item) {
		return collection.contains(item);
	}	
	
	public boolean isEmpty() {
		return collection.isEmpty();
	}

	/**
	 * Resets only the list and the vehicle; flags and locale keep their values.
	 */
	public void cleanUp() {
		clearCollection();
		identifiedVehicle = null;
	}
	
	public boolean isThemeDark() {
		return isThemeDark;
	}
	
}
