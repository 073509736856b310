/*
 * Pairs account and property ids with a generated user id.
 */
package app.config

import app.core.UniqueIdGenerator

data class Customer(val accountId: Long, val propertyId: Long) {
    /**
     * Being outside the constructor, this is ignored by equals, hashCode and copy, and copy runs
     * the generator again.
     */
    var userId: String = UniqueIdGenerator.generate()
}
