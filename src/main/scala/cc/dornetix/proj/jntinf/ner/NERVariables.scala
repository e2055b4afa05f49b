/*
 * Builds one entity-type label variable per PairwiseMention in a document and fills each with
 * binary string features taken from the mention's words, part-of-speech tags, lexicons, a
 * gazetteer, the dependency parse and token positions. addAllVariables must run on a document
 * before getVars or evaluate, because both read the NERLabel stored in each mention's attributes.
 * Each label's gold string is read from ACE or ReACE identifiers when it is built. evaluate sets
 * each label from its marginal and reports fine and coarse accuracy. All labels share one global
 * categorical domain, and all features share another.
 */
package cc.dornetix.proj.jntinf.ner

import java.io.PrintWriter

import cc.factorie._
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.app.nlp.parse.ParseTree
import cc.factorie.app.nlp.{Document, Token}
import cc.factorie.app.strings
import cc.factorie.bp.Marginal
import cc.dornetix.proj.jntinf.coref.CorefGazetteers
import cc.dornetix.proj.jntinf.data._
import cc.dornetix.proj.jntinf.pos.PosTag
import cc.dornetix.proj.jntinf.re.REVariables

import scala.collection.mutable.ArrayBuffer

object NERVariables {

  /**
   * The auxiliary NERLabel constructor reads this flag when each label is built, so it must be set
   * before addAllVariables runs.
   */
  var coarseLabels = false

  object NERLabelDomain extends CategoricalDomain[String]

  class NERLabel(val mention: PairwiseMention, labelStr: String) extends LabelVariable(labelStr) with Marginal {
    def domain = NERLabelDomain

    val features = new Features(mention)

    def computeFeatures: Unit = {
      features.compute
    }

    def this(mention: PairwiseMention) {
      // The gold value comes from getNERLabel, e.g. "PER-Individual", or just "PER" when coarse
      // labels are on.
      this(mention, NERVariables.getNERLabel(mention, coarseLabels))
    }
  }

  object NERFeaturesDomain extends CategoricalDomain[String]

  class Features(val mention: PairwiseMention) extends BinaryFeatureVectorVariable[String] {
    def domain = NERFeaturesDomain

    def compute: Unit = {
      this += "BIAS"
      this += "MTYPE-" + PreProcess.getMentionType(mention)

      mention.attr.get[ACEMentionIdentifiers] match {
        case Some(id) => this += "LDCTYPE-" + id.ldcType
        case None =>
      }

      // gazetteer info
      if (CorefGazetteers.usStates.contains(mention.string.trim.toLowerCase))
        this += "US-STATE"

      // Whitespace runs are collapsed to single spaces so that multiword phrases can match lexicon
      // entries.
      val phrase = mention.phrase.replaceAll("\\s+", " ")
      Lexicons.getMemberships(phrase.toLowerCase).foreach(lex => this += ("PHRASE-LEX-" + lex))

      // head word features
      this ++= computeTokenFeatures(mention.headToken, "HEAD")

      // bigrams of the mention
      this ++= computeBigrams(mention.map(_.string.replaceAll("\\s+", " "))).map("BI-" + _)

      // verbs in the sentence and in the mention
      this ++= mention.sentence.filter(t => verbs.contains(t.attr[PosTag].value))
        .map(t => t.string.replaceAll("\\s+", " ").take(5)).map("SENTENCE-VB-" + _)

      this ++= mention.filter(t => verbs.contains(t.attr[PosTag].value))
        .map(t => t.string.replaceAll("\\s+", " ").take(5)).map("PHRASE-VB-" + _)

      // parent in dep parse
      try {
        // Climbs the parse from the head token until it reaches a verb tag or a token whose
        // parentIndex is negative, so with no verb above it the root token is used. Any exception,
        // such as a missing parse, skips both HD-VB features.
        var t = mention.headToken
        val tree = mention.sentence.attr[ParseTree]
        while (tree.parentIndex(t.sentencePosition) >= 0 && !verbs.contains(t.attr[PosTag].value)) {
          t = tree.parent(t)
        }
        this += "HD-VB-" + t.string.replaceAll("\\s+", " ")
        this += "HD-VB-STEM-" + t.string.replaceAll("\\s+", " ").take(5)
      } catch {
        case _: Throwable => println("!!!!!!! skipping parse features for NER due to incorrect sentence segmentation")
      }

      this ++= mention.flatMap(t => computeTokenFeatures(t, ""))
      // First and last token features are added only for mentions longer than two tokens.
      if (mention.size > 2) {
        this ++= computeTokenFeatures(mention.head, "FIRST-TOK-")
        this ++= computeTokenFeatures(mention.last, "LAST-TOK-")
      }
      if (mention.head.hasPrev)
        this ++= computeTokenFeatures(mention.head.prev, "TOK-BEFORE-")

      this += "MENTION-LENGTH-" + REVariables.bin(mention.length, Seq(0, 1, 2, 4, 6, 8, 10, 16, 25, 50, 100))
      this += "MENTION-START-FROM-BEG-" + REVariables.bin(mention.start, Seq(0, 1, 2, 4, 8, 16, 32, 64))
      this += "MENTION-START-FROM-END-" + REVariables.bin(mention.sentence.length - mention.start, Seq(0, 1, 2, 4, 8, 16, 32, 64))
      this += "MENTION-END-FROM-BEG-" + REVariables.bin(mention.end, Seq(0, 1, 2, 4, 8, 16, 32, 64))
      this += "MENTION-END-FROM-END-" + REVariables.bin(mention.sentence.length - mention.end, Seq(0, 1, 2, 4, 8, 16, 32, 64))
    }
  }

  def getNERLabel(mention: PairwiseMention, coarseLabels: Boolean = false): String = {
    var typeStr = ""
    var subTypeStr = ""
    // The ReACE path reads type and subtype from the mention itself; otherwise they come from the
    // mention's parent entity.
    if (PreProcess.useReAce) {
      typeStr = mention.attr[ReACEMentionIdentifiers].mType
      subTypeStr = mention.attr[ReACEMentionIdentifiers].mSubType
    } else {
      typeStr = mention.parentEntity.attr[ACEEntityIdentifiers].eType
      subTypeStr = mention.parentEntity.attr[ACEEntityIdentifiers].eSubtype
    }
    if (coarseLabels) typeStr
    else "%s-%s".format(typeStr, subTypeStr)
  }

  /**
   * Pairs each token with the next one, so ["New","York","City"] gives "New-x-York" and
   * "York-x-City". A sequence of fewer than two strings gives no bigrams.
   */
  def computeBigrams(xs: Seq[String]): Seq[String] = xs.dropRight(1).zip(xs.drop(1)).map({ case (a, b) => a + "-x-" + b })

  /**
   * Every feature gets the prefix. Callers pass "" for the per-token pass over the mention, so
   * those features carry no position tag.
   */
  def computeTokenFeatures(t: Token, prefix: String): Seq[String] = {
    val fs = new ArrayBuffer[String]()
    val rawWord = t.string.replaceAll("\\s+", " ")
    fs.append("STEM_" + strings.simplifyDigits(rawWord).take(5))
    fs.append("SHAPE2=" + strings.stringShape(rawWord, 2))
    fs.append("SHAPE=" + strings.stringShape(rawWord, Int.MaxValue))
    fs.append("POS=" + t.attr[PosTag].value)
    if (t.containsDigit) fs.append("CONTAINS_DIGIT")
    if (t.isPunctuation) fs.append("PUNC")
    // word lexicons
    Lexicons.getMemberships(rawWord.toLowerCase).foreach(lex => fs.append("LEX-" + lex))
    fs.toSeq.map(prefix + _)
  }

  val verbs = Set("VB", "VBZ", "VBG", "VBD", "VBN", "VBP");

  def getVars(doc: Document): Seq[NERLabel] = {
    doc.spansOfClass[PairwiseMention].map(m => m.attr[NERVariables.NERLabel])
  }

  /**
   * Features are computed before the label is attached, so getVars only ever sees labels that
   * already have features.
   */
  def addAllVariables(doc: Document) = {
    for (m <- doc.spansOfClass[PairwiseMention]) {
      val nl = new NERVariables.NERLabel(m)
      nl.computeFeatures
      m.attr += nl
    }
  }

  def evaluate(docs: Seq[Document], writer: PrintWriter): Unit = {
    val eval = new LabelEvaluation(NERVariables.NERLabelDomain)
    var coarseNumCorrect = 0.0
    var coarseTotalLabels = 0.0
    for (doc <- docs) {
      for (nl <- NERVariables.getVars(doc)) {
        // When the marginal is uniform there is no preferred value, so a random value is chosen
        // instead of the marginal's map value.
        if (nl.marginal.isUniform) nl.setRandomly()
        else nl.set(nl.marginal.map, null)
        eval += nl
        // A label counts as coarse-correct when the first three characters match, so
        // "PER-Individual" against a gold "PER-Group" counts.
        if (nl.categoryValue.take(3) == nl.target.categoryValue.take(3))
          coarseNumCorrect += 1
        coarseTotalLabels += 1
      }
    }
    println(eval.toString)
    println("accuracy : %f".format(eval.accuracy))
    // If there are no labels, 0.0 / 0.0 prints NaN.
    println("coarse accuracy : %f".format(coarseNumCorrect / coarseTotalLabels))

    writer.println(eval.toString)
    writer.println("correct : %d\ttotal : %d".format(coarseNumCorrect.toInt, coarseTotalLabels.toInt))
    writer.println("accuracy : %f".format(eval.accuracy))
    writer.println("coarse accuracy : %f".format(coarseNumCorrect / coarseTotalLabels))

  }

}
