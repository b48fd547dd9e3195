// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): platform initialisation.
package org.matrix.rustsdk

import android.content.Context

object Android {
  fun initialize(context: Context) {}
}
