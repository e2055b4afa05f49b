package cc.dornetix.proj.jntinf.data

import java.io.File
import scala.collection.mutable.HashMap
import scala.io.Source
import cc.factorie.app.nlp.{Document, Sentence, Token}
import cc.factorie.app.nlp.coref.{Entity, PairwiseMention}
import cc.dornetix.proj.jntinf.pos.POS

/** Reads ReACE documents: NAME.ttt (one sentence a line, tokens split by spaces) and NAME.nrm (M and R lines). */
object ReACELoader extends Loader {

  def fromTtt(path: String): Document = {
    val text = Source.fromFile(path, "UTF-8").mkString
    val doc = new Document(new File(path).getName.stripSuffix(".ttt"), text)
    var offset = 0
    for (line <- text.split("\n")) {
      val start = doc.tokens.length
      "\\S+".r.findAllMatchIn(line).foreach(w => new Token(doc, offset + w.start, w.end - w.start))
      if (doc.tokens.length > start) new Sentence(doc, start, doc.tokens.length - start)
      offset += line.length + 1
    }
    doc.attr += new ACEFileIdentifier(path)
    // tagged here: callers such as CorefVariables.loadFromTtt preprocess ReACE documents with POS tagging off
    POS.process(doc)
    addNrm(doc, path)
  }

  // M mentionId entityId startToken endToken headToken type subtype NAM|NOM|PRO; R relationId arg1 arg2 type subtype
  // (tab-separated, document token indices, ends inclusive, "-" for none)
  def addNrm(doc: Document, fileId: String): Document = {
    def opt(s: String) = if (s == "-") None else Some(s)
    val lines = Source.fromFile(fileId.replaceAll("\\.ttt$", ".nrm"), "UTF-8").getLines.map(_.split("\t")).filter(_.length > 1).toSeq
    val entities = HashMap[String, Entity]()
    val mentions = HashMap[String, PairwiseMention]()
    for (Array("M", mId, eId, start, end, head, mType, mSubType, ldc) <- lines) {
      val m = new PairwiseMention(doc, start.toInt, end.toInt - start.toInt + 1)
      val headEnd = opt(head).map(_.toInt)
      m._head = doc(headEnd.getOrElse(end.toInt))
      m.attr += new ReACEMentionIdentifiers(opt(mId), opt(eId), ldc == "NAM", headEnd, mType, mSubType)
      val entity = opt(eId).map(entities.getOrElseUpdate(_, new Entity())).getOrElse(new Entity())
      m.parentEntity = entity
      entity.mentions += m
      mentions(mId) = m
    }
    val rels = new GoldRelations
    for (Array("R", rId, a1, a2, rType, rSubtype) <- lines) rels += GoldRelation(rId, mentions(a1), mentions(a2), rType, rSubtype)
    doc.attr += rels
    doc
  }

  // takeOnly < 0 reads every document
  def fromDirectory(dir: String, takeOnly: Int = Int.MaxValue): Seq[Document] =
    ACELoader.files(dir, ".ttt", takeOnly).map(fromTtt(_))

  def loadAndPreProcess(dataDir: String, preProcessCacheDir: String, posModel: String, parseModel: String, takeOnly: Int = -1): Seq[Seq[Document]] =
    ACELoader.loadDatasets(dataDir, ".ttt", preProcessCacheDir, posModel, parseModel, takeOnly, fromDirectory(_, _), PreProcess.loadReAceFromCache(_, _))
}
