// Stand-in for Firebase's Kotlin entry point: the receiver of the remoteConfig extension.
package com.google.firebase.ktx

object Firebase
