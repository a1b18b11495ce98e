/*
 * Details object that carries a component status code as its single field "att" in an anti-theft
 * status event.
 */
package com.cyderel.smalloffice.antitheft.functionality

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class AntitheftComponentEventDetails(attStatus:Int) {

    @SerializedName("att")
    @Expose
    var antitheft:Int

    init{
        antitheft = attStatus
    }
}
