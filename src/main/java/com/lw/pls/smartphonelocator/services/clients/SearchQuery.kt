/*
 * Search request body; Gson writes the field name query_string as the JSON key.
 */
package com.lw.pls.smartphonelocator.services.clients

import com.lw.pls.smartphonelocator.services.shared.QueryString

data class SearchQuery(
    val query_string: QueryString
)
