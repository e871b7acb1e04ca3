/*
 * Cart line built from a catalog Position plus the VIN it was chosen for, the ordered quantity, a
 * free-text comment and the id of its database row. ShoppingCartModel reads and persists these
 * fields through its database handler.
 */
package com.obnefen.etkamobile.data.model.cart;

import com.obnefen.etkamobile.data.model.catalog.illustration.Position;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ShoppingCartEntry extends Position implements Serializable {

	private String vin = "";

	private int quantityInCart;
	private String comment;
	/**
	 * Row id; ShoppingCartModel narrows it with Utils.safeLongToInt before it fetches an entry by
	 * id.
	 */
	private long dataBaseID;

	public ShoppingCartEntry(ShoppingCartEntry shoppingCartEntry) {
		super(shoppingCartEntry);
		this.quantityInCart = shoppingCartEntry.getQuantityInCart();
		this.comment = shoppingCartEntry.getComment();
		this.vin = shoppingCartEntry.getVin();
	}	
	
	/**
	 * VIN, quantity and comment are stored as given; the database id stays 0 until setDataBaseID
	 * is called.
	 */
	public ShoppingCartEntry(Position position,String vin, int quantityInCart, String comment) {
		super(position);
		this.quantityInCart = quantityInCart;
		this.comment = comment;
		this.vin  = vin;
	}

	public int getQuantityInCart() {
		return quantityInCart;
	}

	public void setQuantityInCart(int quantityInCart) {
		this.quantityInCart = quantityInCart;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getDataBaseID() {
		return dataBaseID;
	}

	public void setDataBaseID(long dataBaseID) {
		this.dataBaseID = dataBaseID;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}
}
