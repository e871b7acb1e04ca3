/*
 * Serializable base for catalog items that holds a name, a type, an optional image and a selection
 * flag. Equality and hashing use only name and type, so lookups such as contains and indexOf in
 * BaseModel treat two items with the same name and type as one, whatever their image or selection.
 */
package com.obnefen.etkamobile.data.model;

import java.io.Serializable;

public class BaseItem implements Serializable {
	private boolean isSelected;
	private String name = "";
	private String type = "";
	protected byte[] image;
	

	public BaseItem() {
		super();
	}
	
	/**
	 * Copies all four fields from another item; the image comes through getImage, so the new item
	 * gets its own array.
	 */
	protected BaseItem(BaseItem baseItem) {
		super();
		this.name = baseItem.getName();
		this.type = baseItem.getType();
		this.image = baseItem.getImage();
		this.isSelected = baseItem.isSelected();
	}

	public BaseItem(String name, String type, byte[] image, boolean isSelected) {
		super();
		this.name = name;
		this.type = type;
		this.image = image;
		this.isSelected = isSelected;
	}
	
	
	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public byte[] getImage() {
		// Returns a copy, so changing the returned array leaves this item unchanged; null while
		// no image is set.
		return image == null ? null : image.clone();
	}

	/**
	 * Stores a copy so later changes to the caller's array do not reach this item; the argument
	 * must not be null.
	 */
	public void setImage(byte[] image) {
		this.image = image.clone();
	}

	@Override
	public boolean equals(Object o) {
		boolean isEqual = false;
		if (o instanceof BaseItem) {
			BaseItem another = (BaseItem) o;
			String nName = another.name;
			String nType = another.type;
			if (nName.equals(name) && nType.equals(type)) {
				isEqual = true;
			}
		}
		return isEqual;
	}
	
	/**
	 * Combines name and type the way equals compares them; for name "A" and type "B" the result is
	 * 17*37+65 = 694, then 694*37+66 = 25744.
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 37 * result +  name.hashCode();
		result = 37 * result +  type.hashCode();
		return result;
	}
}
