// Stand-in for Firebase (firebase-common): only the members this app calls; the exception types the auth stand-in reports.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseTooManyRequestsException(message: String) : FirebaseException(message)
