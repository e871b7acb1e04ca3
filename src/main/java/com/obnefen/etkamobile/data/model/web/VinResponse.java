/*
 * Unpacks a VIN lookup response, reading everything through the nested data object: the vehicle,
 * the lists of markets, EPIS types, models, main groups and zones, the identification flag, an
 * info text and an image configuration.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.directaccess.EpisType;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Market;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Model;
import com.obnefen.etkamobile.data.model.catalog.directaccess.Vehicle;
import com.obnefen.etkamobile.data.model.catalog.navigation.ImageConfig;
import com.obnefen.etkamobile.data.model.catalog.navigation.MainGroup;
import com.obnefen.etkamobile.data.model.catalog.navigation.Zone;

import java.util.List;

public class VinResponse extends BaseResponse
{
	public Data data;

	/**
	 * Writes the given VIN into the stored vehicle before returning it, so every call returns the
	 * same Vehicle object and it keeps the VIN of the most recent call; a null data or vehicle
	 * throws NullPointerException.
	 */
	public Vehicle getVehicle(String vin)
	{
		this.data.vehicle.setVin(vin);
		return this.data.vehicle;
	}

	public List<Market> getMarkets()
	{
		return this.data.markets;
	}

	public List<EpisType> getEpisTypes()
	{
		return this.data.episTypes;
	}

	public List<Model> getModels()
	{
		return this.data.models;
	}

	/**
	 * The field is a primitive boolean, so it reads false when the response gave no value for it.
	 */
	public boolean isVehicleIdentified()
	{
		return this.data.vehicleIdentified;
	}

	public String getInfotext()
	{
		return this.data.infotext;
	}

	public List<MainGroup> getMainGroups()
	{
		return this.data.mainGroups;
	}

	public List<Zone> getZones()
	{
		return this.data.zones;
	}

	/**
	 * Returns the field imageConfigs, which holds a single ImageConfig rather than a list.
	 */
	public ImageConfig getImageConfig()
	{
		return this.data.imageConfigs;
	}

	static class Data
	{
		public Vehicle vehicle;
		List<EpisType> episTypes;
		List<Market> markets;
		List<Model> models;
		List<MainGroup> mainGroups;
		List<Zone> zones;
		boolean vehicleIdentified;
		String infotext;
		ImageConfig imageConfigs;
	}
}
