// Stand-in for Firebase Authentication: the Firebase.auth accessor of the local sign-in state; not the real SDK.
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()
