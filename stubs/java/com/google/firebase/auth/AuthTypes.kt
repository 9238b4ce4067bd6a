// Stand-in for Firebase Auth: only the members this app calls; plain holders for the signed-in user, the sign-in result and the bad-code error.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

class FirebaseUser(val phoneNumber: String?)

class AuthResult(val user: FirebaseUser?)

class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseException(message)
