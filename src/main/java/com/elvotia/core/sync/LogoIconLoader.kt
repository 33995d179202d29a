/*
 * Fetches a structure field's image and, in the callback, sets the returned name as the logo's
 * fileName and creates or updates the logo. Being private, it is callable only within this file.
 */
package com.elvotia.core.sync

import com.elvotia.air.api.models.DAAStructureField
import com.elvotia.core.data.ApiDataRepository
import com.elvotia.core.data.dao.LogoDAO
import com.elvotia.core.data.model.Logo
import com.elvotia.core.data.model.Structure

suspend private fun LogoIconLoader(logo: Logo, structure: Structure, field: DAAStructureField) {
    ApiDataRepository.getStructureIcon(structure, field.image) {
        logo.fileName = it
        LogoDAO.getInstance().createOrUpdate(logo)
    }
}
