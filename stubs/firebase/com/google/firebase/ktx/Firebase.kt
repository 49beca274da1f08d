// Stand-in for Firebase's Kotlin entry point (no registry reachable here serves Firebase):
// only the receiver that the app's `Firebase.analytics` call needs.
package com.google.firebase.ktx

object Firebase
