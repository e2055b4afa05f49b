package cc.dornetix.proj.jntinf

import java.io.{ByteArrayOutputStream, File, PrintStream}
import org.junit.Test
import org.junit.Assert._
import cc.dornetix.proj.jntinf.data.ACELoader

object SmallMainsTest {
  /** Runs body and returns what it printed, through Console and System.out. */
  def out(body: => Unit): String = {
    val bytes = new ByteArrayOutputStream
    val ps = new PrintStream(bytes, true)
    val old = System.out
    System.setOut(ps)
    try Console.withOut(ps)(body) finally System.setOut(old)
    bytes.toString
  }
}

/** The entry points without data options: App, chunk.Chunk, coref.CorefModel, data.Lexicons. */
class SmallMainsTest {
  import SmallMainsTest.out

  @Test def appIgnoresArgs(): Unit = assertEquals("", out(App.main(Array("ignored", "--x=1"))))

  @Test def chunkPrintsTagAndToken(): Unit = {
    val dir = "src/test/resources/ace/set1"
    val lines = out(chunk.Chunk.main(Array(dir))).split("\n").filterNot(_.startsWith("loading"))
    // the first APF file the folder lists, every token with its chunk tag
    val first = new File(dir).listFiles.filter(_.getName.endsWith(".apf.xml")).head
    val tokens = ACELoader.fromApf(first.getAbsolutePath).tokens.map(_.string)
    assertEquals(tokens, lines.map(_.split(" ", 2)(1)).toSeq)
    for (l <- lines) assertTrue(l, l.matches("(O|[BI]-[A-Z]+) \\S+"))
    assertTrue(lines.exists(_.startsWith("B-NP ")) && lines.exists(_.startsWith("B-VP ")))
  }

  @Test def corefModelSetsDefWeights(): Unit = {
    val lines = out(coref.CorefModel.main(Array())).split("\n")
    assertEquals(2, lines.length)
    def values(l: String) = "\\(\\d+,(-?[0-9.E-]+)\\)".r.findAllMatchIn(l).map(_.group(1).toDouble).toSeq
    assertTrue(lines(0), values(lines(0)).forall(_ == 0.0))
    val after = values(lines(1))
    // the statistic keeps the lower of the two labels and whether they match: 7 weights a default value, the rest zero
    assertEquals(Map(0.001 -> 7, -0.001 -> 7), after.filter(_ != 0.0).groupBy(identity).mapValues(_.size).toMap)
  }

  @Test def lexiconsUsageAndMemberships(): Unit = {
    assertEquals("should provide a single directory of OWPL lexicons", out(data.Lexicons.main(Array())).trim)
    val lines = out(data.Lexicons.main(Array("models/lexicons"))).split("\n")
    assertEquals("loading lexicons..DONE", lines(0))
    assertTrue(lines(1), lines(1).matches("mapping size: [1-9]\\d*"))
    assertTrue(lines(2), lines(2).contains("person-first-names"))
  }
}
