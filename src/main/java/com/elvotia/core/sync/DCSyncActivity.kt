/*
 * Sync screen: onCreate runs the base activity setup, then inflates activity_sync.
 */
package com.elvotia.core.sync

import android.os.Bundle
import com.elvotia.core.R
import com.elvotia.core.common.BaseActivity

class DCSyncActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync)
    }
}
