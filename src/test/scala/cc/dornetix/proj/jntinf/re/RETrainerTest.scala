/*
 * Trains the relation extractor on the sample ACE data once per option. `train` runs
 * `RETrainer.main` into a model directory and output file named after the test, checks both, and
 * returns the output text. `checkREOutput` then checks that text's score lines and the plot and
 * `.ww` files written next to the output for each split. The opposite mode prints accuracy instead
 * of the MAP block, so `e_opposite` checks only that. `f_predNER` first trains an NER model inside
 * the same test, because each test instance has its own `tmp`.
 */
package cc.dornetix.proj.jntinf.re

import java.io.File
import java.nio.file.Files
import org.junit.{FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.dornetix.proj.jntinf.SmallMainsTest
import cc.dornetix.proj.jntinf.ner.NERTrainer

/** re.RETrainer plain and its branch options, one L-BFGS iteration each. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class RETrainerTest {
  val tmp = Files.createTempDirectory("re").toFile
  /**
   * Every run uses the same parser, POS model and train share; `extra` options come after these.
   */
  val P = Array("--parseModel=models/parse/ParserModel", "--posModel=models/pos/pos-model", "--trainSplit=0.3333333333333333")

  def train(name: String, extra: String*): String = {
    val o = new File(tmp, name + ".out")
    RETrainer.main(Array("--dataDir=src/test/resources/ace", "--modelDir=" + tmp + "/" + name, "--outputFile=" + o, "--iterations=1") ++ P ++ extra)
    // At least one non-empty file must appear in the model directory.
    assertTrue(new File(tmp, name).listFiles.exists(_.length > 0))
    val text = scala.io.Source.fromFile(o).mkString
    val i = Seq("--- TRAIN ---", "--- DEV ---", "--- TEST ---").map(text.indexOf(_))
    // A missing header gives `indexOf` -1, which breaks the chain; `i(0) == 0` also requires the
    // output to begin with the TRAIN header.
    assertTrue(text, i(0) == 0 && i(0) < i(1) && i(1) < i(2))
    text
  }

  def checkREOutput(name: String, text: String): Unit = {
    // `(?m)` makes `^` and `$` match at line ends, so exactly three lines consisting only of "MAP"
    // are allowed, one per split.
    assertEquals(3, "(?m)^MAP$".r.findAllIn(text).size)
    assertTrue("(?m)^MICRO P: [0-9.]+, R: [0-9.]+, F1: [0-9.]+, acc: [0-9.]+$".r.findAllIn(text).size >= 3)
    assertEquals(3, "(?m)^BEST MICRO THRESHOLD\t+[0-9.]+$".r.findAllIn(text).size)
    // The per-split prefix is `<outputFile>.<split>`, for example `tmp/plain.out.train`.
    for (split <- Seq("train", "dev", "test"); p = tmp + "/" + name + ".out." + split) {
      for (c <- Seq("micro", "macro")) {
        assertTrue(scala.io.Source.fromFile(p + ".plot.re." + c + ".data").getLines.next == "# threshold, p, r, f1")
        for (k <- Seq("curve", "lines"))
          // Reading as ISO-8859-1 decodes any binary byte without error, so only the "%PDF" header
          // is checked.
          assertTrue(scala.io.Source.fromFile(p + ".plot.re." + c + "." + k + ".pdf", "ISO-8859-1").mkString.startsWith("%PDF"))
      }
      for (g <- Seq("guess", "gold")) assertTrue(new File(p + ".re." + g + ".ww").length > 0)
    }
  }

  @Test def a_plain(): Unit = {
    // a takeOnly above the train share (one document a dataset) leaves test and dev out of training
    val printed = SmallMainsTest.out(checkREOutput("plain", train("plain", "--takeOnly=2")))
    // The trainer's console output is captured by `out` around the whole call, which is why this
    // line can be checked.
    assertTrue(printed.contains("num train : 2, "))
  }
  @Test def b_normalizeFeats(): Unit = checkREOutput("norm", train("norm", "--normalizeFeats"))
  @Test def c_supFeats(): Unit = checkREOutput("sup", train("sup", "--supFeats"))
  @Test def d_joint(): Unit = checkREOutput("joint", train("joint", "--joint"))

  @Test def e_opposite(): Unit = {
    val text = train("opposite", "--opposite")
    assertEquals(3, "(?m)^accuracy : [0-9.]+$".r.findAllIn(text).size)
  }

  @Test def f_predNER(): Unit = {
    // The NER model must exist before `--predNER` reads it from `tmp/ner`.
    NERTrainer.main(Array("--dataDir=src/test/resources/ace", "--modelDir=" + tmp + "/ner", "--outputFile=" + tmp + "/ner.out",
      "--iterations=1") ++ P)
    checkREOutput("pred", train("pred", "--predNER", "--nerModelDir=" + tmp + "/ner"))
  }
}
