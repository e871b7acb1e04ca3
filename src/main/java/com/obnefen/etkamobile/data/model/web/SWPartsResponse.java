/*
 * Wraps the positions list of a parts response, which sits under data, and hands each caller its
 * own copy.
 */
package com.obnefen.etkamobile.data.model.web;

import com.obnefen.etkamobile.data.model.catalog.functions.ServiceWearPart;

import java.util.ArrayList;
import java.util.List;

public class SWPartsResponse extends BaseResponse
{
	private Data data;

	public ArrayList<ServiceWearPart> getPositions()
	{
		// A new ArrayList is made on each call, so the caller's edits never reach the stored list;
		// a missing data or positions value throws NullPointerException.
		return new ArrayList<>(this.data.positions);
	}

	public static class Data
	{
		private List<ServiceWearPart> positions;
	}
}
