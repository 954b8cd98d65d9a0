/*
 * Pairs a list of items with a separate total count of type Long.
 */
package com.lw.pls.smartphonelocator.services.shared

class CollectionResponse<T>(val total: Long, val items: ArrayList<T>)
