// Stand-in for com.google.firebase.ktx.Firebase, not the Firebase SDK: the receiver of the
// Remote Config extension property (see com.google.firebase.remoteconfig.ktx).
package com.google.firebase.ktx

object Firebase
