// Stand-in for Koin 1.x (org.koin.log): Koin's logger interface and the silent logger.
package org.koin.log

interface Logger {
    fun log(msg: String)
    fun debug(msg: String)
    fun err(msg: String)
}

/** Logs nothing. */
class EmptyLogger : Logger {
    override fun log(msg: String) {}
    override fun debug(msg: String) {}
    override fun err(msg: String) {}
}
