/*
 * Plain holder for one country's id, code, name, flag and currency; it does not implement
 * Parcelable.
 */
package com.evmedor.sacred.model

class Country() {
    var countryId: Int? = 0
    var countryCode: String? = ""
    var countryName: String? = ""
    var countryFlag: String? = ""
    var countryCurrency: String? = ""
    /**
     * The constructor never sets this, so it stays 0 until it is changed directly.
     */
    var isSelect: Int? = 0

    constructor(
        countryId: Int,
        countryCode: String,
        countryName: String,
        countryFlag: String,
        countryCurrency: String
    ) : this() {
        this.countryId = countryId
        this.countryCode = countryCode
        this.countryName = countryName
        this.countryFlag = countryFlag
        this.countryCurrency = countryCurrency
    }
}
