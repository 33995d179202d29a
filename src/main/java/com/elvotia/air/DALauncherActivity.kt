/*
 * Forwards straight to DCLoginActivity, passing R.drawable.da_icon under the LOGIN_ICON extra key,
 * then finishes itself.
 */
package com.elvotia.air

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.elvotia.core.login.DCLoginActivity

class DALauncherActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Intent(this, DCLoginActivity::class.java).apply {
            putExtra("com.elvotia.air.core.LOGIN_ICON", R.drawable.da_icon)
            startActivity(this)
        }
        // Finishing right after the start means Back won't return to this screen.
        finish()
    }
}
