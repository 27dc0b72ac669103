/*
 * Holds one category from the OTT API, filled from the category_id and category_name JSON keys.
 */
package bo.cotel.sipwisemobile.ott

import com.google.gson.annotations.SerializedName

data class OttCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
