/*
 * Trains NER on the sample ACE data and runs NERFeatureGain twice, once from raw folders and once
 * from a serialized cache, checking what they print. a_trainer limits training to two documents
 * and checks that the train accuracy beats always guessing the most frequent label. tables cuts
 * the feature-gain output into blank-line-separated blocks, and checkTables checks that there are
 * three blocks of the expected shapes.
 */
package cc.dornetix.proj.jntinf.ner

import java.io.File
import java.nio.file.Files
import org.junit.{FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.dornetix.proj.jntinf.SmallMainsTest.out
import cc.dornetix.proj.jntinf.data.{ACEEntityIdentifiers, ACELoader}
import cc.dornetix.proj.jntinf.persist.PreProcessAndSerializeACE

/** ner.NERTrainer and ner.NERFeatureGain on the sample data; the cached run goes last (it turns POS off). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class NERJobsTest {
  val P = Array("--parseModel=models/parse/ParserModel", "--posModel=models/pos/pos-model")
  val tmp = Files.createTempDirectory("ner").toFile

  @Test def a_trainer(): Unit = {
    val outFile = new File(tmp, "ner.out")
    // a takeOnly above the train share (one document a dataset) leaves test and dev out of training
    val printed = out(NERTrainer.main(Array("--dataDir=src/test/resources/ace", "--modelDir=" + tmp + "/model", "--outputFile=" + outFile,
      "--trainSplit=0.3333333333333333", "--iterations=2", "--takeOnly=2") ++ P))
    // takeOnly=2 leaves exactly two training documents.
    assertTrue(printed.contains("num train : 2, "))
    assertTrue(new File(tmp, "model").listFiles.exists(_.length > 0))
    val text = scala.io.Source.fromFile(outFile).mkString
    // One accuracy per split; given the header order checked below, acc(0) is the TRAIN accuracy.
    val acc = "(?m)^accuracy : ([0-9.]+)$".r.findAllMatchIn(text).map(_.group(1).toDouble).toSeq
    assertEquals(3, acc.size)
    assertTrue(text.indexOf("--- TRAIN ---") < text.indexOf("--- DEV ---") && text.indexOf("--- DEV ---") < text.indexOf("--- TEST ---"))
    // train documents: the first of each dataset; the most frequent fine label's share
    val labels = Seq("set1/nw01", "set2/bn01").flatMap(d => ACELoader.fromApf("src/test/resources/ace/" + d + ".apf.xml")
      .spansOfClass[PairwiseMention].map(m => m.parentEntity.attr[ACEEntityIdentifiers]).map(e => e.eType + "-" + e.eSubtype))
    // For example, if 30 of 50 mentions are PER-Individual, the share is 0.6, and the train
    // accuracy must beat it.
    val majority = labels.groupBy(identity).values.map(_.size).max.toDouble / labels.size
    assertTrue(acc(0) + " vs " + majority, acc(0) > majority)
  }

  /** the three tables: information gain, per-label information gain, per-label log-odds */
  def tables(printed: String): Seq[Seq[String]] = {
    // Skips through the "loading lexicons" line, drops that line too, and stops at the first
    // "[...] Done" line.
    val lines = printed.split("\n").toSeq.dropWhile(!_.startsWith("loading lexicons")).drop(1).takeWhile(!_.matches("\\[.*\\] Done"))
    // Splits on blank lines, then drops empty lines and empty blocks.
    lines.mkString("\n").split("\n\n").toSeq.map(_.split("\n").toSeq.filter(_.nonEmpty)).filter(_.nonEmpty)
  }

  def checkTables(printed: String): Unit = {
    val t = tables(printed)
    assertEquals(3, t.size)
    assertEquals(1, t(0).size)
    // The first table is one line with 20 (feature,value) pairs.
    assertEquals(20, "\\(([^,()]+),([-0-9.E]+)\\)".r.findAllMatchIn(t(0).head).size)
    // One line per NER label, and the log-odds table lists the labels in the same order.
    assertEquals(NERVariables.NERLabelDomain.size, t(1).size)
    assertEquals(t(1).map(_.split(":")(0)), t(2).map(_.split(":")(0)))
    assertTrue(t(1).exists(_.startsWith("PER-Individual: List((")))
  }

  @Test def b_featureGain(): Unit =
    checkTables(out(NERFeatureGain.main(Array("--trainDir=src/test/resources/ace/set1", "--testDir=src/test/resources/ace/set2") ++ P)))

  @Test def c_featureGainFromCache(): Unit = {
    // Serializes preprocessed documents from both sets into tmp/cache; feature gain then reads
    // only that cache, with no train or test folders.
    PreProcessAndSerializeACE.main(Array(tmp + "/cache", "models/pos/pos-model", "models/parse/ParserModel",
      "src/test/resources/ace/set1", "src/test/resources/ace/set2"))
    checkTables(out(NERFeatureGain.main(Array("--preProcessCacheDir=" + tmp + "/cache") ++ P)))
  }
}
