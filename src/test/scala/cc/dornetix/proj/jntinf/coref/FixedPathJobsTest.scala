/*
 * Copies the sample ACE data and the resources into absolute folders before the class runs, then
 * calls jobs whose main methods read those folders with no arguments. setup runs each shell
 * command through bash and fails on any non-zero exit code. The tests run in name order: head
 * matching, then the coref variables job, then the feature cache and its check. d_loadFromAceCache
 * serializes a preprocessed cache under J/cache before loadFromAceCache reads it back.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.File
import scala.sys.process._
import org.junit.{BeforeClass, FixMethodOrder, Test}
import org.junit.Assert._
import org.junit.runners.MethodSorters
import cc.dornetix.proj.jntinf.SmallMainsTest.out
import cc.dornetix.proj.jntinf.persist.PreProcessAndSerializeACE

object FixedPathJobsTest {
  /**
   * J is the root, E the English ACE training folder under it, and H a separate nwire folder that
   * gets one copy of nw01 under another file name.
   */
  val J = "/iesl/canvas/jdoe/jntinf"
  val E = J + "/data/ACE2004-train/data/English"
  val H = "/Users/asmith/Work/data/LDC2005T09/data/English/nwire"

  /** the README's setup block: the sample data at the fixed paths */
  @BeforeClass def setup(): Unit = {
    def sh(c: String) = assertEquals(c, 0, Seq("bash", "-c", c).!)
    // rm -rf first so each run starts from empty folders; the two treebank folders are created
    // empty.
    sh(s"rm -rf $J $H && mkdir -p $E/arabic_treebank $E/chinese_treebank $J/resources/corefFeatureCache $H")
    sh(s"cp -r src/test/resources/ace/set1 $E/nwire && cp -r src/test/resources/ace/set2 $E/bnews")
    sh(s"cp src/test/resources/ace/set1/nw01.sgm $H/NYT20001230.1309.0093.sgm && cp src/test/resources/ace/set1/nw01.apf.xml $H/NYT20001230.1309.0093.apf.xml")
    sh(s"cp -r resources/* $J/resources/")
  }
}

/** The jobs that read fixed paths; the cache loader turns POS off, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FixedPathJobsTest {
  import FixedPathJobsTest._

  @Test def a_testHeadMatching(): Unit = {
    val lines = out(TestHeadMatching.main(Array())).split("\n")
    val spans = lines.filter(_.startsWith("NerSpan("))
    // Fourteen spans, each followed by one separator line, as checked below.
    assertEquals(14, spans.size)
    assertEquals("NerSpan(0, 2): string: Maria Alvarez head: Alvarez", spans(0))
    assertTrue(spans.contains("NerSpan(3, 6): string: the chief executive of Norvale Foods head: executive"))
    assertEquals(14, lines.count(_ == "-------------------------------"))
  }

  @Test def b_corefVariablesMain(): Unit = CorefVariables.main(Array())

  @Test def c_cacheAndTestCachedFeatures(): Unit = {
    val dir = J + "/resources/corefFeatureCache"
    CacheCorefFeatures.main(Array(dir))
    val files = new File(dir).listFiles.map(_.getName).sorted.toSeq
    // One cache file per sample document across both sets, six in all, listed by name.
    assertEquals(Seq("bn01", "bn02", "bn03", "nw01", "nw02", "nw03").map(_ + ".apf.xml"), files)
    val first = scala.io.Source.fromFile(dir + "/nw01.apf.xml").getLines.take(2).toSeq
    // The first line is "## " followed by two mention ids; the next line holds several
    // "|"-separated fields.
    assertTrue(first(0), first(0).matches("## nw01-E\\d+-\\d+ nw01-E\\d+-\\d+"))
    assertTrue(first(1), first(1).split("\\|").size > 1)
    assertEquals("matched", out(TestCachedCorefFeatures.main(Array(E + "/nwire/nw01.apf.xml"))).split("\n").last)
  }

  @Test def d_loadFromAceCache(): Unit = {
    PreProcessAndSerializeACE.main(Array(J + "/cache", "models/pos/pos-model", "models/parse/ParserModel",
      "src/test/resources/ace/set1", "src/test/resources/ace/set2"))
    val (train, test) = CorefVariables.loadFromAceCache
    assertEquals(Seq("nw01", "nw02", "nw03", "bn01", "bn02", "bn03"), (train ++ test).map(_.name.split("/").last.split("\\.")(0)))
    for (d <- train ++ test) {
      val n = d.spansOfClass[cc.factorie.app.nlp.coref.PairwiseMention].size
      // Every unordered mention pair gets one CorefVar: n mentions give n(n-1)/2, so 14 mentions
      // give 91.
      assertEquals(n * (n - 1) / 2, d.attr[CorefVariables.CorefVars].size)
    }
  }
}
