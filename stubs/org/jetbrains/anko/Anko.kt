// Stand-in for Anko commons (org.jetbrains.anko): the few Context/View extensions the app uses, on the framework API.
package org.jetbrains.anko

import android.accounts.AccountManager
import android.content.Context
import android.support.v4.content.ContextCompat
import android.widget.ImageView
import android.widget.TextView

val Context.accountManager: AccountManager
    get() = getSystemService(Context.ACCOUNT_SERVICE) as AccountManager

var ImageView.imageResource: Int
    /**
     * Reading this throws UnsupportedOperationException here, where Anko throws its own
     * AnkoException.
     */
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) = setImageResource(value)

var TextView.textResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) = setText(value)

@JvmName("setTextResourceTo")
fun TextView.setTextResource(textResource: Int) = setText(textResource)

var TextView.textColorResource: Int
    @Deprecated("Property does not have a getter", level = DeprecationLevel.ERROR)
    get() = throw UnsupportedOperationException("Property does not have a getter")
    set(value) = setTextColor(ContextCompat.getColor(context, value))
