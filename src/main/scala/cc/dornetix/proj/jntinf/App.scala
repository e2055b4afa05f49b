/*
 * Declares the App object, whose main entry point accepts command-line arguments and performs no
 * work.
 */
package cc.dornetix.proj.jntinf

object App {

  def main(args: Array[String]) {
  }
}
