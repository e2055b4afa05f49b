package cc.dornetix.user.sameer.util

/** Prints progress messages with the seconds elapsed since the last `init`. */
object TimeUtil {
  var start = System.currentTimeMillis

  def init() {
    start = System.currentTimeMillis
  }

  def snapshot(message: String) {
    println("[%.3f s] %s".format((System.currentTimeMillis - start) / 1000.0, message))
  }
}
