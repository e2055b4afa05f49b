/*
 * Runs coref.CorefTrainer end to end on the sample ACE or ReACE data, once per option set and for
 * one iteration, and checks what it writes. train builds the argument list, runs main, checks that
 * the model folder holds a non-empty file and that the three split headers appear in order, and
 * returns the output text. checkCorefOutput then checks, for each split, the plot data and PDFs,
 * the ww exports and the dcg pairwise and mention dumps. The test methods run in name order;
 * d_jointPredNER trains its own NER model before handing it to the coref trainer.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.File
import java.nio.file.Files
import org.junit.{FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.dornetix.proj.jntinf.ner.NERTrainer

/** coref.CorefTrainer plain and its branch options, one L-BFGS iteration each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CorefTrainerTest {
  /**
   * JUnit 4 builds a new instance for each test method, so each test gets its own temporary
   * directory.
   */
  val tmp = Files.createTempDirectory("coref").toFile
  /**
   * Parser and POS model paths plus a train split of one third, shared by every run.
   */
  val P = Array("--parseModel=models/parse/ParserModel", "--posModel=models/pos/pos-model", "--trainSplit=0.3333333333333333")
  val R = Array("--bergsmaDir=resources/bergsma", "--demonymFile=resources/demonyms.txt", "--extJWNLPropFile=resources/extjwnl_properties.xml")

  /** runs the trainer and returns its output file's text */
  def train(name: String, extra: String*): String = {
    val o = new File(tmp, name + ".out")
    // Only the --reACE option switches to the ReACE folder; every other option set reads the APF
    // folder.
    val data = if (extra.contains("--reACE")) "src/test/resources/reace" else "src/test/resources/ace"
    CorefTrainer.main(Array("--dataDir=" + data, "--modelDir=" + tmp + "/" + name, "--outputFile=" + o, "--iterations=1") ++ P ++ R ++ extra)
    assertTrue(new File(tmp, name).listFiles.exists(_.length > 0))
    val text = scala.io.Source.fromFile(o).mkString
    val i = Seq("--- TRAIN ---", "--- DEV ---", "--- TEST ---").map(text.indexOf(_))
    // TRAIN must open the file at index 0, with DEV and TEST after it; a missing header gives -1
    // and breaks the ordering.
    assertTrue(text, i(0) == 0 && i(0) < i(1) && i(1) < i(2))
    text
  }

  /**
   * ISO-8859-1 maps every byte to a character, so the PDF files below can be read as text without
   * a decoding error.
   */
  def nonEmpty(f: String): String = {
    val file = new File(tmp, f)
    assertTrue(f, file.isFile && file.length > 0)
    scala.io.Source.fromFile(file, "ISO-8859-1").mkString
  }

  def checkCorefOutput(name: String, text: String): Unit = {
    // Each split prints one MAP line and one BEST B3 THRESHOLD line, hence three of each.
    assertEquals(3, "(?m)^MAP$".r.findAllIn(text).size)
    assertEquals(3, "(?m)^BEST B3 THRESHOLD\t+[0-9.]+$".r.findAllIn(text).size)
    for (l <- Seq("PW", "B3", "MUC")) assertTrue(l, text.contains(l))
    for (split <- Seq("train", "dev", "test")) {
      val p = name + ".out." + split
      for (c <- Seq("boolpw", "pw", "b3", "muc")) {
        val data = nonEmpty(p + ".plot." + c + ".data").split("\n")
        assertEquals("# threshold, p, r, f1", data(0))
        // One header line, then exactly 101 data rows.
        assertEquals(101, data.size - 1)
        for (k <- Seq("curve", "lines")) assertTrue(nonEmpty(p + ".plot." + c + "." + k + ".pdf").startsWith("%PDF"))
      }
      for (g <- Seq("guess", "gold")) assertTrue(nonEmpty(p + "." + g + ".coref.ww").startsWith(">>\n>Word\n0\t\""))
      for (g <- Seq("guess", "gold")) assertTrue(new File(tmp, p + "." + g + ".ww").isFile)
      val dcg = new File(tmp, p + ".guess.coref.dcg")
      val pairwise = nonEmpty(dcg.getName + "/pairwise.0").split("\n")
      // Each pairwise line holds two indices, a score that may be -Infinity, and a 0 or 1 label;
      // at least one pair must carry 1.
      for (l <- pairwise) assertTrue(l, l.matches("\\d+ +\\d+ +(-?[0-9.]+|-Infinity) [01]"))
      assertTrue(pairwise.exists(_.endsWith(" 1")))
      for (l <- nonEmpty(dcg.getName + "/mentions.0").split("\n")) assertTrue(l, l.matches("\\d+ MT:[A-Z]+;H: .+"))
    }
  }

  @Test def a_plain(): Unit = checkCorefOutput("plain", train("plain"))

  @Test def b_joint(): Unit = checkCorefOutput("joint", train("joint", "--joint"))

  @Test def c_opposite(): Unit = {
    // the opposite model predicts NER: NER accuracies, no coref curves
    val text = train("opposite", "--opposite")
    assertEquals(3, "(?m)^accuracy : [0-9.]+$".r.findAllIn(text).size)
    // The opposite run writes no coref plot data at all.
    assertFalse(new File(tmp, "opposite.out.train.plot.b3.data").exists)
  }

  @Test def d_jointPredNER(): Unit = {
    // One iteration of NER training into tmp/ner, which the pred run then loads through
    // --nerModelDir.
    NERTrainer.main(Array("--dataDir=src/test/resources/ace", "--modelDir=" + tmp + "/ner", "--outputFile=" + tmp + "/ner.out",
      "--iterations=1") ++ P)
    checkCorefOutput("pred", train("pred", "--joint", "--predNER", "--nerModelDir=" + tmp + "/ner"))
  }

  @Test def e_reACE(): Unit = checkCorefOutput("reace", train("reace", "--reACE"))
}
