/*
 * Runs the Stats and PreProcess entry points with the model and resource options in P and checks
 * their printed output, captured through SmallMainsTest.out.
 */
package cc.dornetix.proj.jntinf.data

import org.junit.Test
import org.junit.Assert._
import cc.dornetix.proj.jntinf.SmallMainsTest.out

/** data.Stats and data.PreProcess main on the sample data. */
class DataMainsTest {
  val P = Array("--parseModel=models/parse/ParserModel", "--posModel=models/pos/pos-model",
    "--bergsmaDir=resources/bergsma", "--demonymFile=resources/demonyms.txt", "--extJWNLPropFile=resources/extjwnl_properties.xml")

  @Test def statsPrintsSixBlocks(): Unit = {
    val lines = out(Stats.main(Array("--dataDir=src/test/resources/ace", "--lexiconDir=models/lexicons",
      "--trainSplit=0.3333333333333333") ++ P)).split("\n").toSeq
    val heads = Seq("Doc", "Sen", "Tok", "Mention", "Coref", "RE").map("-- " + _ + " stats --")
    val at = heads.map(lines.indexOf(_))
    // indexOf gives -1 for a missing heading, which fails at.head > 0; p._1 + 1 < p._2 needs the
    // headings in order with at least one line between each.
    assertTrue(at.toString, at.head > 0 && at.zip(at.tail).forall(p => p._1 + 1 < p._2))
    // At least one line must follow the last heading.
    assertTrue(lines.size > at.last + 1)
    // six documents: two train, four test/dev
    assertTrue(lines(at(0) + 1), lines(at(0) + 1).matches(".*\\b2\\b.*\\b4\\b.*"))
  }

  @Test def preProcessReAceFolder(): Unit = {
    val dir = java.nio.file.Files.createTempDirectory("pre").toFile
    val printed = out(PreProcess.main(Array("--inputDir=src/test/resources/reace/set1", "--outputDir=" + dir) ++ P))
    // One progress line per document, numbered 1 to 3 out of 3.
    assertEquals(Seq(1, 2, 3).map("Processing document %d/3".format(_)), printed.split("\n").filter(_.startsWith("Processing")).toSeq)
    assertEquals(3, cc.dornetix.proj.jntinf.persist.Serialization.deserialize(dir, -1).size) // written to outputDir
  }
}
