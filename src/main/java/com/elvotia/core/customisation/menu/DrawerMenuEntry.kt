/*
 * Drawer menu item holding an icon name, a title, a parsed app link and an optional item count,
 * and passing on the link's action, path and parameters.
 */
package com.elvotia.core.customisation.menu

import android.text.TextUtils
import com.elvotia.core.customisation.IAction
import com.elvotia.core.customisation.model.ElvotiaURI
import org.koin.standalone.KoinComponent

class DrawerMenuEntry(faIconName: String, val title: String?, private val uri: ElvotiaURI, private val itemCount: Int?) : KoinComponent {

    val faIcon = if(TextUtils.isEmpty(faIconName)) "{fa-question}" else "{$faIconName}"

    fun getAction(): IAction = uri.action

    fun getActionPath() = uri.actionPath

    /**
     * A null or negative count shows no counter and zero shows " - ". For example, 5 gives "5".
     */
    fun getCounterText(): CharSequence? = when (itemCount) {
        null -> null
        0 -> " - "
        else -> if (itemCount > 0) itemCount.toString() else null
    }

    fun getParamsAction() = uri.parameters
}
