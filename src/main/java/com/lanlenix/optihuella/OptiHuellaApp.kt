package com.lanlenix.optihuella

import android.app.Application

/** Arranque del proceso: bloqueo de la app, limpieza de temporales y migración del almacén. */
open class OptiHuellaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Lock.register(this)
        // Las fotos temporales nunca sobreviven al proceso que las creó.
        Temp.wipeAll(this)
        Thread { runCatching { Store.migrate(this) } }.start()
    }
}
