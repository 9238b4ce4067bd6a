// Stand-in for Google Play services (basement): only the members this app calls; the failure a Google sign-in result carries.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ")
