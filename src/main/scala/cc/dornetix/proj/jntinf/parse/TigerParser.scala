package cc.dornetix.proj.jntinf.parse

import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.parse.ParseTree
import cc.dornetix.proj.jntinf.pos.PosTag
import is2.data.SentenceData09
import is2.parser.Parser

/** Dependency parsing with anna's graph-based parser; labels are those of the model's training file (CoNLL-2008). */
object TigerParser {

  var parserModel = "models/parse/ParserModel"

  var parser: Parser = null
  var loadedModel: String = null

  def process(document: Document): Unit = {
    // Loads the model on first call, and again whenever parserModel has changed since.
    if (parser == null || loadedModel != parserModel) {
      println("loading parser model " + parserModel + "...")
      parser = new Parser(parserModel)
      loadedModel = parserModel
    }
    for (sentence <- document.sentences) {
      val tree = new ParseTree(sentence)
      if (sentence.length > 0) {
        // anna expects a leading root token; its output arrays leave it out, with heads counted from 1.
        val forms = ("<root>" +: sentence.map(token => token.string)).toArray
        val data = new SentenceData09
        data.init(forms)
        data.setLemmas("<root-LEMMA>" +: forms.tail.map(_.toLowerCase))
        data.setPPos(("<root-POS>" +: sentence.map(token => token.attr[PosTag].value)).toArray)
        val parsed = parser.apply(data)
        val heads = parsed.pheads.map(_ - 1)
        val labels = parsed.plabels.clone
        // The decoder may attach several tokens to the artificial root: the one labelled ROOT (else the
        // first) stays the root, the others hang from it, and only the root keeps the label ROOT.
        val roots = heads.indices.filter(i => heads(i) < 0)
        val root = roots.find(i => labels(i) == "ROOT").getOrElse(roots.head)
        for (i <- roots if i != root) heads(i) = root
        for (i <- labels.indices if i != root && labels(i) == "ROOT")
          labels(i) = if (forms(i + 1).exists(_.isLetterOrDigit)) "NMOD" else "P"
        labels(root) = "ROOT"
        for (i <- heads.indices) {
          tree.setParent(i, heads(i))
          tree.label(i).setCategory(labels(i))(null)
        }
      }
      sentence.attr += tree
    }
  }
}
