/*
 * Holds one vehicle's identification: brand, model, vin, order number, year, limitation, market,
 * model code and the epis number. The constructor sets every field. Afterwards, only market,
 * modelId, vin, model, epis and brand can be changed through setters.
 */
package com.obnefen.etkamobile.data.model.catalog.directaccess;

import java.io.Serializable;

public class Vehicle implements Serializable{
    /**
     * These empty-string values never last, since the constructor assigns every field; a null
     * argument leaves its field null.
     */
    private String brandCode = "";
    private String brandName = "";
    private String model = "";
    private String modelCode = "";
    private String vin = "";
    private String orderNumber = "";
    private String limitation = "";
    private int modelId;
    private String year = "";
    private int brand;
    private String market = "";
    private int epis;

    /**
     * Arguments come in a different order from the fields, and epis arrives as text but is stored
     * as an int.
     */
    public Vehicle(String brandCode,
                   int brand,
                   String brandName,
                   int modelId,
                   String model,
                   String vin,
                   String orderNumber,
                   String epis,
                   String year,
                   String limitation,
                   String market,
                   String modelCode) {
        this.brandCode = brandCode;
        this.brand = brand;
        this.modelId = modelId;
        this.model = model;
        this.vin = vin;
        this.orderNumber = orderNumber;
        // Integer.parseInt accepts only an optional sign and digits: "12" gives 12, while " 12",
        // "" or null throw NumberFormatException, and no Vehicle is built.
        this.epis = Integer.parseInt(epis);
        this.year = year;
        this.limitation = limitation;
        this.market = market;
        this.modelCode = modelCode;
        this.brandName = brandName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getLimitation() {
        return limitation;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }

    public String getYear() {
        return year;
    }


    public String getModelCode() {
        return modelCode;
    }


    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getEpis() {
        return epis;
    }

    public void setEpis(int epis) {
        this.epis = epis;
    }

    public String getBrandCode() {
        return brandCode;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public String getOrderNumber() {
        return orderNumber;
    }
}
