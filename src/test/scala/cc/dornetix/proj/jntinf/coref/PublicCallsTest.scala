/*
 * Calls the public entry points directly, once each, on the bundled data. loadFromString is
 * checked for a POS tag on every token and for one root per sentence with dependency labels from a
 * fixed set. The ReACE loaders feed getVars, the LibSVM and ARFF writers and countJointFeatures.
 * The WordNet helpers run after MentionProperties.initResources has loaded the dictionary.
 */
package cc.dornetix.proj.jntinf.coref

import java.io.{ByteArrayOutputStream, File, PrintStream}

import cc.dornetix.proj.jntinf.pos.PosTag
import cc.dornetix.proj.jntinf.util.WordNetTools
import cc.factorie.app.nlp.parse.ParseTree
import net.sf.extjwnl.data.POS
import org.junit.Assert._
import org.junit.Test

/** The public calls that callers use directly, each once, on the sample data. */
class PublicCallsTest {
  /**
   * Resolves a classpath path to a file path; a missing resource makes getResource return null and
   * the call throw.
   */
  def resource(p: String) = new File(getClass.getResource(p).toURI).getPath
  /**
   * Hands f a PrintStream over an in-memory buffer and splits whatever it wrote into lines.
   */
  def printed(f: PrintStream => Unit) = { val b = new ByteArrayOutputStream; f(new PrintStream(b)); b.toString.split("\n").toSeq }

  @Test def loadFromStringTagsAndParses() {
    val doc = CorefVariables.loadFromString("John Smith, the president of Acme, said he left. The company denied it.")
    assertEquals(2, doc.sentences.size)
    assertTrue(doc.tokens.forall(t => t.attr[PosTag] != null && t.attr[PosTag].value.nonEmpty))
    val labels = Set("ROOT", "SBJ", "OBJ", "NMOD", "PMOD", "NAME", "APPO", "PRD", "COORD", "CONJ", "LOC", "ADV", "TMP", "VC", "IM", "P", "SUB", "SUFFIX")
    for (s <- doc.sentences) {
      val tree = s.attr[ParseTree]
      // Exactly one token per sentence has a negative parent index, the root.
      assertEquals(1, s.indices.count(i => tree.parentIndex(i) < 0))
      for (i <- s.indices) assertTrue(tree.label(i).categoryValue, labels(tree.label(i).categoryValue))
    }
  }

  @Test def reAceLoadsAndCorefExports() {
    val doc = CorefVariables.loadFromTtt(resource("/reace/set1/nw01.ttt"), false)
    val n = doc.spansOfClass[cc.factorie.app.nlp.coref.PairwiseMention].size
    // One variable per unordered mention pair: n mentions give n(n-1)/2.
    assertEquals(n * (n - 1) / 2, CorefVariables.getVars(doc).size)
    val docs = CorefVariables.loadReAceFolder(resource("/reace/set2"), false)
    assertEquals(3, docs.size)
    // LibSVM: a label, then 1-based active feature indices; ARFF: one sparse instance a pair
    val svm = printed(CorefVariables.printLibSVM(docs, _))
    assertEquals(docs.map(CorefVariables.getVars(_).size).sum, svm.size)
    for ((line, cv) <- svm.zip(docs.flatMap(CorefVariables.getVars(_)))) {
      assertEquals(if (cv.booleanValue) "1" else "0", line.split(" ")(0))
      // Feature indices are compared as sets after shifting by one, so their order and the values
      // after ':' are ignored.
      assertEquals(cv.features.activeDomain.map(_ + 1).toSet, line.split(" ").drop(1).map(_.takeWhile(_ != ':').toInt).toSet)
    }
    val arff = printed(CorefVariables.printARFF(docs, _))
    assertTrue(arff.exists(_.startsWith("@relation Coref")))
    // After the @data line, each sparse instance starts with "{", one for each pair, matching the
    // LibSVM line count.
    assertEquals(svm.size, arff.dropWhile(_ != "@data").count(_.startsWith("{")))
    // counts: each pair's statistics at the NER targets, once coreferent and once not, so each feature twice
    docs.foreach(cc.dornetix.proj.jntinf.ner.NERVariables.addAllVariables)
    val counts = CorefVariables.countJointFeatures(docs)
    // For example, two pairs with 5 and 3 active features must give counts summing to 16.
    assertEquals(2.0 * docs.flatMap(CorefVariables.getVars(_)).map(_.features.activeDomain.size).sum, counts.activeElements.map(_._2).sum, 1e-9)
  }

  @Test def wordNetWordAndSynsetForms() {
    // initResources must run first, since wndict is read from it on the next line.
    MentionProperties.initResources("resources/bergsma", "resources/demonyms.txt", "resources/extjwnl_properties.xml")
    val dict = MentionProperties.wndict
    assertTrue(WordNetTools.areHypernyms(dict, "dog", "animal", POS.NOUN))
    assertFalse(WordNetTools.areHypernyms(dict, "dog", "idea", POS.NOUN))
    assertTrue(WordNetTools.areAntonyms(dict, "good", "bad", POS.ADJECTIVE))
    assertFalse(WordNetTools.areAntonyms(dict, "nosuchwordxyz", "bad", POS.ADJECTIVE))
    assertTrue(WordNetTools.shareHypernyms(WordNetTools.lookupSynsets(dict, "cat", POS.NOUN), WordNetTools.lookupSynsets(dict, "dog", POS.NOUN)))
    assertTrue(WordNetTools.perSynsets.nonEmpty)
  }
}
