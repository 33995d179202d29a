/*
 * Moshi passes this adapter the raw representation JSON: any array yields an empty representation,
 * and an object is read key by key, with each absent key defaulting to an empty string or empty
 * list.
 */
package com.elvotia.air.api.models

import com.squareup.moshi.FromJson

class DAAStructureSettingsRepresentationAdapter{
    @FromJson
    fun fromJson(representation: Any): DAAStructureSettingsRepresentation {

    // an empty JSON array stands for "no representation"
    if(representation is List<*>){
        return  DAAStructureSettingsRepresentation(image = "",value = "", fields = emptyList())
    }
        else{
        // Input that is neither a List nor a Map throws ClassCastException here.
        var repr=representation as Map<*,*>
         return DAAStructureSettingsRepresentation(
                 fields = if(repr.containsKey("fields"))   repr.get("fields") as List<String> else emptyList()  ,
                 image = if(repr.containsKey("image")) repr.get("image")as String else "",
                 value= if (repr.containsKey("value") )  repr.get("value")as String else "",
         )
    }}
}
