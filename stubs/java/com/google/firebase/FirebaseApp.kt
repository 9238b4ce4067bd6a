// Stand-in for Firebase (firebase-common): only the members this app calls; initializing hands back one app object per process and connects to nothing.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {

    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? {
            // Never null here, even without Firebase options.
            if (app == null) app = FirebaseApp()
            return app
        }
    }
}
