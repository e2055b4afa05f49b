/*
 * Runs joint.JointTrainer on the sample ACE data with its SGD, SampleRank and L-BFGS trainers and
 * checks the files it writes. train checks the split headers in TEST, DEV, TRAIN order and one NER
 * accuracy line plus one B3 threshold line per split. b_sr reads the weights that NERModel and
 * REModel hold after training, then reruns from the saved model with zero passes and compares.
 */
package cc.dornetix.proj.jntinf.joint

import java.io.File
import java.nio.file.Files
import org.junit.{FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.dornetix.proj.jntinf.ner.NERModel
import cc.dornetix.proj.jntinf.re.REModel

/** joint.JointTrainer with each of its three trainers. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class JointTrainerTest {
  /**
   * JUnit builds a new instance per test, so each run gets its own temporary directory.
   */
  val tmp = Files.createTempDirectory("joint").toFile
  val P = Array("--parseModel=models/parse/ParserModel", "--posModel=models/pos/pos-model", "--trainSplit=0.3333333333333333",
    "--bergsmaDir=resources/bergsma", "--demonymFile=resources/demonyms.txt", "--extJWNLPropFile=resources/extjwnl_properties.xml", "--initModel=null")

  def train(name: String, extra: String*): String = {
    val o = new File(tmp, name + ".out")
    JointTrainer.main(Array("--dataDir=src/test/resources/ace", "--modelDir=" + tmp + "/" + name, "--outputFile=" + o) ++ P ++ extra)
    assertTrue(new File(tmp, name).listFiles.exists(_.length > 0))
    val text = scala.io.Source.fromFile(o).mkString
    // Here TEST comes first, then DEV, then TRAIN.
    val i = Seq("--- TEST ---", "--- DEV ---", "--- TRAIN ---").map(text.indexOf(_))
    assertTrue(text, i(0) == 0 && i(0) < i(1) && i(1) < i(2))
    // NER accuracy and coreference MAP for each split
    assertEquals(3, "(?m)^accuracy : [0-9.]+$".r.findAllIn(text).size)
    assertEquals(3, "(?m)^BEST B3 THRESHOLD\t+[0-9.]+$".r.findAllIn(text).size)
    text
  }

  /**
   * Counts the MICRO relation score lines; the SGD run needs at least three.
   */
  def reScores(text: String) = "(?m)^MICRO P: [0-9.]+, R: [0-9.]+, F1: [0-9.]+, acc: [0-9.]+$".r.findAllIn(text).size

  @Test def a_sgd(): Unit = {
    assertTrue(reScores(train("sgd", "--trainer=SGD")) >= 3)
    assertTrue(new File(tmp, "sgd.out.test.re.guess.ww").length > 0)
    assertTrue(new File(tmp, "sgd.out.test.guess.coref.ww").length > 0)
  }

  @Test def b_sr(): Unit = {
    train("sr", "--trainer=SR")
    // every weight starts in [-0.00005, 0.00005): SampleRank moves some NER and RE weights out of it
    for (t <- Seq(NERModel.lt, REModel.lt, REModel.nert))
      // The weights are read from the model objects after the run, so they reflect the SR training
      // just done.
      assertTrue(t.getClass.getName, t.weights.activeElements.exists(_._2.abs > 0.0001))
    // started from that model with no pass, the run keeps the loaded weights
    JointTrainer.main(Array("--dataDir=src/test/resources/ace", "--outputFile=" + tmp + "/init.out", "--trainer=SR") ++ P ++
      Array("--srIterations=0", "--initModel=" + tmp + "/sr"))
    // Snapshot of the non-zero NER weights after the zero-pass run; loading the saved model must
    // give back exactly the same map.
    val used = NERModel.lt.weights.activeElements.filter(_._2 != 0.0).toMap
    NERModel.load(tmp + "/sr")
    assertTrue(NERModel.lt.weights.activeElements.filter(_._2 != 0.0).toMap == used)
  }

  @Test def c_lbfgs(): Unit = {
    val text = train("lbfgs", "--trainer=LBFGS", "--runRE=false", "--sgdIterations=1")
    // With --runRE=false there are no MICRO lines and no RE guess file.
    assertEquals(0, reScores(text))
    assertFalse(new File(tmp, "lbfgs.out.test.re.guess.ww").exists)
  }
}
