/*
 * Assigns each token an OpenNLP POS tag, kept as a PosTag on the token, using one shared tagger
 * that load sets or process loads lazily.
 */
package cc.dornetix.proj.jntinf.pos

import java.io.FileInputStream

import cc.factorie.app.nlp.Document
import opennlp.tools.postag.{POSModel, POSTaggerME}

class PosTag(val value: String)

object POS {

  var tagger: POSTaggerME = null

  def load(file: String = "models/pos/en-pos-maxent.bin") {
    tagger = new POSTaggerME(new POSModel(new FileInputStream(file)))
  }

  def process(document: Document): Unit = {
    // Loads the default model on first call, so callers may skip load().
    if (tagger == null) {
      println("loading POS model...")
      load()
    }
    // Empty sentences are skipped; tags come back one per token, in order.
    for (sentence <- document.sentences if sentence.length > 0) {
      val tags = tagger.tag(sentence.map(token => token.string).toArray)
      for ((token, tag) <- sentence.zip(tags)) token.attr += new PosTag(tag)
    }
  }
}
