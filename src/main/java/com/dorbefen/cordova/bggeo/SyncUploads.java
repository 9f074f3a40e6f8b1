/*
 * Represents one queued upload row and builds the JSON body to post by adding its bookkeeping
 * fields to the parsed data text.
 */
package com.dorbefen.cordova.bggeo;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncUploads {
    public Integer id, ref_id;
    public String remote_id, type, data, table_name, record_status;

    public SyncUploads() {
    }

    /**
     * Returns null when data is not JSON object text. Keys in data with the same names as the
     * added fields are overwritten by these puts.
     */
    public JSONObject getDataForPost(){
        JSONObject returnJSON = null;
        try {
            returnJSON =  new JSONObject(this.data);
            returnJSON.put("primary_key", id);
            returnJSON.put("table_name", this.table_name);
            returnJSON.put("remote_id", this.remote_id);
            returnJSON.put("type", this.type);
            returnJSON.put("record_type", AppConstants.RECORD_TYPE_OLD);
        } catch (JSONException e){
            TSLog.logger.debug("Error getDataAsJSONObject: " + e.getMessage());
        }
        return returnJSON;
    }
}
