/*
 * Builds one shared CronetEngine with Brotli, HTTP/2 and QUIC turned on, and hands it out through
 * a lazily created singleton held in the companion object.
 */
package com.ralronia.aegis.core.messages

import android.content.Context
import org.chromium.net.CronetEngine

class CronetProvider(context: Context) {

    val engine: CronetEngine

    init {
        engine = CronetEngine.Builder(context)
            .enableBrotli(true)
            .enableHttp2(true)
            .enableQuic(true)
            .build()
    }


        companion object {
            private var instance: CronetProvider? = null

            fun getInstance(context: Context): CronetProvider? {
                synchronized(CronetProvider::class.java) {
                    // The context is used only on the first call, so later callers get the engine
                    // built from that first context.
                    if (instance == null) {
                        instance = CronetProvider(context)
                    }
                }
                return instance
            }
        }
    }
