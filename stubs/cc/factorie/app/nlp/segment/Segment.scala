// Stand-in written from this project's callers: regex tokenization and sentence segmentation of a document's text.
package cc.factorie.app.nlp.segment

import cc.factorie.app.nlp.{Document, Sentence, Token}

/** Adds a token for each abbreviation (U.S., Mr.), number (3.5, 1,000), word (with inner ' or -) and punctuation mark (runs of . or -). */
object Tokenizer {
  val abbreviation = """(?:\p{Lu}\.){2,}|\p{Lu}\.(?=\s+\p{Lu})|(?:Mr|Mrs|Ms|Dr|Prof|Sr|Jr|St|Gen|Gov|Sen|Rep|Inc|Corp|Co|Ltd|Jan|Feb|Mar|Apr|Aug|Sept|Sep|Oct|Nov|Dec)\."""
  val number = """\d+(?:[.,:/]\d+)+"""
  val word = """[\p{L}\p{N}]+(?:['’\-][\p{L}\p{N}]+)*"""
  val punctuation = """\.{2,}|-{2,}|[^\s\p{L}\p{N}]"""
  val regex = ("(?:" + abbreviation + ")(?![\\p{L}\\p{N}])|" + number + "|" + word + "|" + punctuation).r
  def process(doc: Document): Document = {
    for (m <- regex.findAllMatchIn(doc.string)) new Token(doc, m.start, m.end - m.start)
    doc
  }
}

/** Ends a sentence after a token of . ! ? (with the closing quotes or brackets right after it), at a blank line,
 *  and at the end of the document. */
object SentenceSegmenter {
  private val closers = Set("\"", "'", "''", ")", "]", "}", "’", "”")
  def process(doc: Document): Document = {
    var start = 0
    var i = 0
    while (i < doc.length) {
      var end = -1
      if (doc(i).string.matches("[.!?]+")) {
        end = i
        while (end + 1 < doc.length && closers(doc(end + 1).string) && doc(end + 1).stringStart == doc(end).stringEnd) end += 1
      } else if (i + 1 < doc.length && doc.string.substring(doc(i).stringEnd, doc(i + 1).stringStart).count(_ == '\n') >= 2) end = i
      else if (i + 1 == doc.length) end = i
      if (end >= 0) { new Sentence(doc, start, end - start + 1); start = end + 1; i = end }
      i += 1
    }
    doc
  }
}
