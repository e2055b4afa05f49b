/*
 * Checks that NERTrainer.main rejects an unknown option with an IllegalArgumentException whose
 * message names it. It also checks that Lexicons.load reads a folder of one-entry-per-line files,
 * so that getMemberships returns the name of every file listing a word.
 */
package cc.dornetix.proj.jntinf.data

import java.io.{File, PrintWriter}
import java.nio.file.Files

import cc.dornetix.proj.jntinf.ner.NERTrainer
import org.junit.Assert._
import org.junit.Test

class OptionsAndLexiconsTest {
  @Test def unknownOptionIsNamed() {
    try {
      NERTrainer.main(Array("--noSuchOption=1"))
      // fail throws an AssertionError, which the IllegalArgumentException case below does not
      // catch, so an accepted option fails the test.
      fail("an unknown option was accepted")
    } catch {
      case e: IllegalArgumentException => assertTrue(e.getMessage, e.getMessage.contains("noSuchOption"))
    }
  }

  @Test def lexiconMemberships() {
    val dir = Files.createTempDirectory("lex").toFile
    // "zorbville" sits in both files in different case, and " Quaxton " is padded with spaces.
    for ((name, text) <- Seq("qcities" -> "Zorbville\n  Quaxton \n", "qnames" -> "zorbville\nMira\n")) {
      val w = new PrintWriter(new File(dir, name)); w.print(text); w.close()
    }
    Lexicons.load(dir.getPath)
    // Sorted, because the order of the memberships is not part of what is checked.
    assertEquals(Seq("qcities", "qnames"), Lexicons.getMemberships("zorbville").sorted)
    assertEquals(Seq("qcities"), Lexicons.getMemberships("quaxton")) // trimmed and lowercased
    // An unknown word gives an empty Seq, not an error.
    assertEquals(Seq(), Lexicons.getMemberships("unheardofword"))
  }
}
