// Part of the stand-in for the Parse LiveQuery Android client (see ParseLiveQueryClient.kt), not
// that library: reads a ParseQuery's "where" constraints through Parse 1.17.3's package-private
// query state, which Kotlin cannot reach.
package com.parse;

import org.json.JSONObject;

final class LiveQueryWhere {
    private LiveQueryWhere() {
    }

    static JSONObject of(ParseQuery<?> query) {
        JSONObject where = query.getBuilder().build().toJSON(PointerEncoder.get()).optJSONObject("where");
        return where != null ? where : new JSONObject();
    }
}
