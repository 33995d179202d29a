package com.elvotia.air.api.models

/**
 * Property names are used as the JSON keys, so access_rights keeps its underscore; each entry is a
 * raw key-value map.
 */
data class DAAStructure (val nfc : DAANFC,
                         val creator : DAACreator,
                         val settings : DAAStructureSettings,
                         val type: String,
                         val image : String,
                         val title: String,
                         val version : Int,
                         val priority : Int,
                         val id : DAASchemaId,
                         val disabled:Boolean,
                         val access_rights:ArrayList<HashMap<String,Object>>)

private const val ACCESS_RIGHTS_CONDITION_KEY="condition"
private const val ACCESS_RIGHTS_CONSTANT_KEY="constant"
