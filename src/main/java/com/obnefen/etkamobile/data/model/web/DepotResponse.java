/*
 * Depot response listing availability per part number.
 */
package com.obnefen.etkamobile.data.model.web;

import java.util.HashMap;
import java.util.List;

public class DepotResponse extends BaseResponse {
    public List<Data> data;

    /**
     * Precondition: data is non-null. A repeated part number keeps its last value, e.g.
     * [(A,1),(A,3)] gives {A=3}.
     */
    public HashMap<String, Integer> getDataAsMap() {
        final HashMap<String, Integer> output = new HashMap<>();
        for(final Data data : this.data) {
            output.put(data.partNr, data.availability);
        }
        return output;
    }

    public static class Data {
        public String partNr;
        public int availability;
    }
}
