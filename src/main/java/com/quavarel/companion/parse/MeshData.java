/*
 * Fetches the newest tag_log entry for a tag, filtered by a pointer to a fixed DataType row, and
 * passes it to the caller's callback in the background. Both methods build the same query and
 * differ only in the DataType id.
 */
package com.quavarel.companion.parse;

import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class MeshData {

    public Tag tag;

    public MeshData(Tag tag){
        this.tag = tag;
    }

    public void getLastEnvironmentData(GetCallback<ParseObject> getCallback){
        /**
         * Get the last tag_log reading with DataType "TuepoxTiiN". Mongo ID = TuepoxTiiN
         */

        ParseQuery<ParseObject> envQuery = new ParseQuery<>("tag_log");
        envQuery.whereEqualTo("tag", tag.parseObject);
        // createWithoutData builds a pointer from the id alone, so the filter matches on the
        // reference without fetching the DataType row.
        ParseObject dataType = ParseObject.createWithoutData("DataType", "TuepoxTiiN");
        envQuery.whereEqualTo("type", dataType);
        envQuery.orderByDescending("createdAt");
        envQuery.getFirstInBackground(getCallback);
    }

    public void getLastBattData(GetCallback<ParseObject> getCallback){
        /**
         * Get the last tag_log reading with DataType "sweHawQc13". Mongo ID = sweHawQc13
         */

        ParseQuery<ParseObject> envQuery = new ParseQuery<>("tag_log");
        envQuery.whereEqualTo("tag", tag.parseObject);
        ParseObject dataType = ParseObject.createWithoutData("DataType", "sweHawQc13");
        envQuery.whereEqualTo("type", dataType);
        envQuery.orderByDescending("createdAt");
        envQuery.getFirstInBackground(getCallback);
    }
}
