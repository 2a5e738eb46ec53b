package com.obdavik.pwsf.newwidget.data

import com.google.gson.annotations.SerializedName

/**
 * 展览数据
 */
data class ExhibitionData(
    @SerializedName("records") val records: List<ExhibitionModel>,
    @SerializedName("total") val total: String,
    @SerializedName("size") val size: String,
    @SerializedName("current") val current: String,
    @SerializedName("pages") val pages: String
)
