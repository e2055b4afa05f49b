/*
 * Abstract loader that reads up to docLimit documents from a directory into FACTORIE Documents.
 */
package cc.dornetix.proj.jntinf.data

import cc.factorie.app.nlp.Document

abstract class Loader {
  def fromDirectory(dir: String, docLimit: Int = Int.MaxValue): Seq[Document]
}
