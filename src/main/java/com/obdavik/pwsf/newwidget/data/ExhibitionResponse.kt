package com.obdavik.pwsf.newwidget.data

import com.google.gson.annotations.SerializedName

/**
 * API响应包装类
 */
data class ExhibitionResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("data") val data: ExhibitionData?,
    @SerializedName("message") val message: String
)
