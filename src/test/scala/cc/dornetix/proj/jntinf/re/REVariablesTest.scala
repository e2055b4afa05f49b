package cc.dornetix.proj.jntinf.re

import java.io.{File, PrintWriter, StringWriter}
import java.nio.file.Files
import javax.xml.parsers.DocumentBuilderFactory

import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.bp.BPUtil
import cc.dornetix.proj.jntinf.data.{ACELoader, ACEMentionIdentifiers, PreProcess}
import cc.dornetix.proj.jntinf.ner.NERVariables
import cc.dornetix.proj.jntinf.re.REVariables._
import org.junit.Assert._
import org.junit.Test

object REVariablesTest {
  def apfFiles(dir: File): Seq[File] = dir.listFiles.toSeq.sortBy(_.getName).flatMap(f =>
    if (f.isDirectory) apfFiles(f) else if (f.getName.endsWith(".apf.xml")) Seq(f) else Nil)

  lazy val apf: File = apfFiles(new File("src/test/resources/ace/set1")).head

  // the first sample document, loaded and preprocessed as the trainers do, with its relation variables
  lazy val doc: Document = {
    PreProcess.useReAce = false
    PreProcess.shouldPOS = true; PreProcess.shouldParse = true; PreProcess.shouldChunk = true
    PreProcess.shouldPredHead = true; PreProcess.shouldMentionProps = false
    REVariables.coarseLabels = false
    val d = ACELoader.fromApf(apf.getPath)
    PreProcess.init("models/parse/ParserModel", "models/pos/en-pos-maxent.bin")
    PreProcess.process(d)
    REVariables.addAllVariables(d)
    d
  }

  // gold relation labels read straight from the APF file: (Arg-1 mention id, Arg-2 mention id) -> TYPE-SUBTYPE
  lazy val apfRelations: Map[(String, String), String] = {
    val xml = DocumentBuilderFactory.newInstance.newDocumentBuilder.parse(apf)
    val rels = xml.getElementsByTagName("relation")
    (for (i <- 0 until rels.getLength; rel = rels.item(i).asInstanceOf[org.w3c.dom.Element];
          rms = rel.getElementsByTagName("relation_mention"); j <- 0 until rms.getLength) yield {
      val args = rms.item(j).asInstanceOf[org.w3c.dom.Element].getElementsByTagName("rel_mention_arg")
      val ids = (0 until args.getLength).map(k => args.item(k).asInstanceOf[org.w3c.dom.Element])
        .map(a => a.getAttribute("ROLE") -> a.getAttribute("ENTITYMENTIONID")).toMap
      (ids("Arg-1"), ids("Arg-2")) -> (rel.getAttribute("TYPE") + "-" + rel.getAttribute("SUBTYPE"))
    }).toMap
  }
}

class REVariablesTest {
  import REVariablesTest._

  def id(m: PairwiseMention) = m.attr[ACEMentionIdentifiers].mId

  @Test def relationPairsAndGoldLabels(): Unit = {
    val mentions = doc.spansOfClass[PairwiseMention]
    val rms = doc.attr[RelationMentions]
    // one relation mention per ordered pair of distinct mentions of one sentence, in mention order
    val expected = for (m1 <- mentions; m2 <- mentions; if (m1 ne m2) && m1.sentence == m2.sentence) yield (m1, m2)
    assertTrue(expected.nonEmpty)
    assertEquals(expected.size, rms.size)
    for (((a1, a2), rm) <- expected.zip(rms)) assertTrue((rm.arg1 eq a1) && (rm.arg2 eq a2))
    // each mention holds the relation mentions it takes part in
    for (m <- mentions)
      assertEquals(rms.filter(rm => (rm.arg1 eq m) || (rm.arg2 eq m)).toSet, m.attr[RelationMentions].value)
    assertEquals(rms.toSet, doc.attr[RelationMentions].value)
    // gold labels as targets: the APF relation of the ordered pair, else NONE
    for (rm <- rms)
      assertEquals(apfRelations.getOrElse((id(rm.arg1), id(rm.arg2)), NoneLabel), rm.label.target.categoryValue)
    val labelled = rms.filter(_.label.target.categoryValue != NoneLabel)
    assertTrue(labelled.nonEmpty)
    // every APF relation between mentions of one sentence is found
    val sameSentence = apfRelations.keys.filter(k => mentions.exists(m1 => id(m1) == k._1 &&
      mentions.exists(m2 => id(m2) == k._2 && m1.sentence == m2.sentence)))
    assertEquals(sameSentence.toSet, labelled.map(rm => (id(rm.arg1), id(rm.arg2))).toSet)
    assertTrue(rms.forall(_.features.activeCategories.contains("BIAS")))
  }

  def mapScores(out: String): (String, String) = {
    val lines = out.split("\n").map(_.trim)
    val i = lines.indexOf("MAP")
    (lines(i + 2), lines(i + 3))
  }

  @Test def evaluateOnLabelsSetByHand(): Unit = {
    // the .ww output reads the mentions' NER labels
    for (m <- doc.spansOfClass[PairwiseMention]; if !m.attr.contains[NERVariables.NERLabel]) m.attr += new NERVariables.NERLabel(m)
    val labels = getVars(doc)
    labels.foreach(rl => {rl.setToTarget(null); rl.setMarginal(BPUtil.deterministicMessage(rl, rl.value))})
    val dir = Files.createTempDirectory("re-eval").toFile
    val prefix = new File(dir, "all").getPath

    val sw = new StringWriter
    evaluate(Seq(doc), new PrintWriter(sw, true), prefix)
    assertEquals(("MICRO P: 1.0000, R: 1.0000, F1: 1.0000, acc: 1.0000", "MACRO P: 1.0000, R: 1.0000, F1: 1.0000, acc: 1.0000"), mapScores(sw.toString))
    for (f <- Seq(".plot.re.micro.data", ".plot.re.macro.data", ".plot.re.micro.curve.pdf", ".re.guess.ww", ".re.gold.ww"))
      assertTrue(f, new File(prefix + f).isFile)

    // one relation predicted NONE (a false negative) and one NONE pair predicted as that relation (a false positive)
    val related = labels.filter(_.target.categoryValue != NoneLabel)
    val n = related.size
    val fn = related.head
    val fp = labels.find(_.target.categoryValue == NoneLabel).get
    fn.setMarginal(BPUtil.deterministicMessage(fn, RelationLabelDomain.getValue(NoneLabel)))
    fp.setMarginal(BPUtil.deterministicMessage(fp, fn.target.value))
    val sw2 = new StringWriter
    evaluate(Seq(doc), new PrintWriter(sw2, true), prefix)
    val micro = mapScores(sw2.toString)._1
    val pr = (n - 1.0) / n
    assertTrue(micro, micro.startsWith("MICRO P: %1.4f, R: %1.4f, F1: %1.4f".format(pr, pr, pr)))
  }
}
