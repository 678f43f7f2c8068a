/*
 * Maps a JSON object's "Answer" array to IPModel records.
 */
package com.velrenix.network.model

import com.google.gson.annotations.SerializedName

class DoHModel {
    /**
     * Stays null when the JSON has no "Answer" key.
     */
    @SerializedName("Answer")
    var answer: List<IPModel>? = null
}
