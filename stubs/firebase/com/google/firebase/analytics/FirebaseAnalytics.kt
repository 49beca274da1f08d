// Stand-in for Firebase Analytics (no registry reachable here serves Firebase): the app only keeps
// the instance, so it records and sends nothing.
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
