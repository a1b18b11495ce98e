/*
 * Holds a user's first and last name, each exposed to Gson under the matching JSON key.
 */
package com.cyderel.smalloffice.retrofit.retrofitModel

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Neither name has a default, so both must be passed.
 */
data class UserDetails(

	@Expose
	@SerializedName("firstName")
	var firstName: String,

	@Expose
	@SerializedName("lastName")
	var lastName: String
)
