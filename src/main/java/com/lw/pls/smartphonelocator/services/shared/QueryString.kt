package com.lw.pls.smartphonelocator.services.shared

/**
 * Search terms of a query: Gson sends them as "fields" and "query".
 */
class QueryString {
    private var fields: List<String>? = null
    private var query: String? = null

    fun setFields(fields: List<String>) {
        this.fields = fields
    }

    fun setQuery(query: String) {
        this.query = query
    }
}
