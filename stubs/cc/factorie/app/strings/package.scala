// Stand-in written from this project's callers: string helpers for word features.
package cc.factorie.app

package object strings {
  /** Every digit becomes '0'. */
  def simplifyDigits(s: String): String = s.map(c => if (Character.isDigit(c)) '0' else c)
  /** Upper-case letters become 'A', lower-case 'a', digits '0', other characters stay; a run of one symbol is cut to maxRepeat. */
  def stringShape(word: String, maxRepeat: Int): String = {
    val sb = new StringBuilder
    var prev = '\u0000'
    var repeat = 0
    for (c <- word) {
      val s = if (Character.isUpperCase(c)) 'A' else if (Character.isLowerCase(c)) 'a' else if (Character.isDigit(c)) '0' else c
      repeat = if (s == prev) repeat + 1 else 1
      prev = s
      if (repeat <= maxRepeat) sb += s
    }
    sb.toString
  }
}
