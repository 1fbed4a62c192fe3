package com.huawei.android.pushagent.datatype.http.server;

import android.content.Context;

import java.util.Locale;

import unnamed.JsonName;

/**
 * Body of a query to the configuration server (TRS). The server answers with the configuration for
 * the device's country.
 */
public class TrsReq {
    @JsonName(name = "belong_id")
    private String belongId;

    @JsonName(name = "country")
    private String country;

    /**
     * Why the query is made: 0 plain, 1 a hidisk token request, 2 a belong id mismatch.
     */
    @JsonName(name = "query_type")
    private int queryType;

    /**
     * Where the query goes; not part of the body.
     */
    private transient String trsUrl;

    public TrsReq(Context context, String belongId, String trsUrl, int queryType) {
        this.belongId = belongId;
        this.trsUrl = trsUrl;
        this.queryType = queryType;
        // The country of the device's locale, e.g. "US".
        this.country = context.getResources().getConfiguration().getLocales().get(0).getCountry()
            .toUpperCase(Locale.ENGLISH);
    }

    public String getTrsUrl() {
        return trsUrl;
    }

    @Override
    public String toString() {
        return "TrsReq {belongId: " + belongId + ", country: " + country + ", queryType: " + queryType + "}";
    }
}
