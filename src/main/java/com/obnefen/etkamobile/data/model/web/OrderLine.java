/*
 * One order line with position, quantity, part number, vehicle details and a comment. Values are
 * set once in the constructor and have no getters here.
 */
package com.obnefen.etkamobile.data.model.web;

/**
 * Container for one order line.
 */
public class OrderLine {
    private String partnumber;
    private int pos;
    private int quantity;
    private String comment, year, vin, modelCode, model;
    @SuppressWarnings("unused")
    private String epis, page, market, pagepos;

    /**
     * Ten of the twelve parameters are Strings, in an order that differs from the field
     * declarations, so a swapped argument, e.g. vin and market, compiles without a warning.
     */
    public OrderLine(final int pos, final int quantity, final String partnumber, final String vin,
                     final String market, final String modelCode, final String model,
                     final String year, final String epis, final String page, final String pagepos,
                     final String comment) {
        this.pos = pos;
        this.quantity = quantity;
        this.partnumber = partnumber;
        this.vin = vin;
        this.market = market;
        this.modelCode = modelCode;
        this.model = model;
        this.year = year;
        this.epis = epis;
        this.page = page;
        this.pagepos = pagepos;
        this.comment = comment;
    }
}
