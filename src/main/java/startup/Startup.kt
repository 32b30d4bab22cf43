package startup

import app.sodium.SodiumLoader

/**
 * Start-up work of the web bridge: loads the native sodium library before the crypto adapter
 * that uses it is built.
 */
class Startup {
    init {
        SodiumLoader.initResult
    }
}
