package cc.dornetix.proj.jntinf.data

import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import scala.collection.mutable.HashMap
import scala.io.Source
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.{Entity, PairwiseMention}
import cc.factorie.app.nlp.segment.{SentenceSegmenter, Tokenizer}

/** Reads ACE documents: NAME.sgm (the text, once its tags are removed) and NAME.apf.xml (the annotations). */
object ACELoader extends Loader {

  def fromApf(path: String): Document = {
    val sgm = path.replaceAll("\\.apf\\.xml$", ".sgm")
    val doc = new Document(new File(sgm).getName.stripSuffix(".sgm"), Source.fromFile(sgm, "UTF-8").mkString.replaceAll("<[^>]*>", ""))
    Tokenizer.process(doc)
    SentenceSegmenter.process(doc)
    fromApf(path, doc)
  }

  // Adds the APF annotations to an already tokenized document (fresh, or read back from a cache).
  def fromApf(path: String, doc: Document): Document = {
    def elems(e: Element, tag: String) = { val l = e.getElementsByTagName(tag); (0 until l.getLength).map(l.item(_).asInstanceOf[Element]) }
    // START and END are inclusive character offsets
    def charseq(e: Element, tag: String) = { val c = elems(elems(e, tag).head, "charseq").head; (c.getAttribute("START").toInt, c.getAttribute("END").toInt) }
    val factory = DocumentBuilderFactory.newInstance
    // APF files name a DTD that need not be at hand
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val root = factory.newDocumentBuilder.parse(new File(path)).getDocumentElement
    // ACE documents carry ACE identifiers, which PreProcess and the variables read in this mode
    PreProcess.useReAce = false
    if (!doc.attr.contains[ACEFileIdentifier]) doc.attr += new ACEFileIdentifier(path)
    def entity(ent: Element) = { val e = new Entity(); e.attr += new ACEEntityIdentifiers(ent.getAttribute("ID"), ent.getAttribute("TYPE"), ent.getAttribute("SUBTYPE")); e }
    val ems = for (ent <- elems(root, "entity"); e = entity(ent); em <- elems(ent, "entity_mention")) yield (em, e, charseq(em, "extent"))
    val mentions = HashMap[String, PairwiseMention]()
    // mentions are added in document order (outer before nested), each sharing its entity
    for ((em, entity, (start, end)) <- ems.sortBy(x => (x._3._1, -x._3._2))) {
      val toks = doc.tokens.filter(t => t.stringStart <= end && t.stringEnd > start)
      val m = new PairwiseMention(doc, toks.head.position, toks.length)
      val headEnd = charseq(em, "head")._2
      m._head = toks.find(t => t.stringStart <= headEnd && headEnd < t.stringEnd).getOrElse(m.last)
      m.attr += new ACEMentionIdentifiers(em.getAttribute("ID"), em.getAttribute("LDCTYPE"))
      m.parentEntity = entity
      entity.mentions += m
      mentions(em.getAttribute("ID")) = m
    }
    val rels = new GoldRelations
    for (r <- elems(root, "relation"); rm <- elems(r, "relation_mention")) {
      val args = elems(rm, "rel_mention_arg").map(a => a.getAttribute("ROLE") -> mentions(a.getAttribute("ENTITYMENTIONID"))).toMap
      rels += GoldRelation(rm.getAttribute("ID"), args("Arg-1"), args("Arg-2"), r.getAttribute("TYPE"), r.getAttribute("SUBTYPE"))
    }
    doc.attr += rels
    doc
  }

  // takeOnly < 0 reads every document
  def fromDirectory(dir: String, takeOnly: Int = Int.MaxValue): Seq[Document] =
    files(dir, ".apf.xml", takeOnly).map(fromApf(_))

  def files(dir: String, ext: String, takeOnly: Int): Seq[String] =
    new File(dir).listFiles.filter(_.getName.endsWith(ext)).map(_.getPath).sorted.take(if (takeOnly < 0) Int.MaxValue else takeOnly).toSeq

  /** A folder holding documents itself is one dataset, else each sub-folder holding documents is one, in name order. */
  def datasetDirs(dir: String, ext: String): Seq[String] = {
    def holds(d: File) = d.listFiles.exists(_.getName.endsWith(ext))
    if (holds(new File(dir))) Seq(dir)
    else new File(dir).listFiles.filter(d => d.isDirectory && holds(d)).map(_.getPath).sorted.toSeq
  }

  /** One Seq[Document] a dataset: the sources read and preprocessed, or ("null" cache dir aside) each sub-folder of the cache. */
  def loadDatasets(dataDir: String, ext: String, preProcessCacheDir: String, posModel: String, parseModel: String, takeOnly: Int,
                   read: (String, Int) => Seq[Document], fromCache: (String, Int) => Seq[Document]): Seq[Seq[Document]] = {
    if (preProcessCacheDir == "null") {
      val datasets = datasetDirs(dataDir, ext).map(read(_, takeOnly))
      PreProcess.init(parseModel, posModel)
      datasets.foreach(PreProcess.process(_))
      datasets
    } else new File(preProcessCacheDir).listFiles.filter(_.isDirectory).map(_.getPath).sorted.toSeq.map(fromCache(_, takeOnly))
  }

  def loadAndPreProcess(dataDir: String, preProcessCacheDir: String, posModel: String, parseModel: String, takeOnly: Int = -1): Seq[Seq[Document]] =
    loadDatasets(dataDir, ".apf.xml", preProcessCacheDir, posModel, parseModel, takeOnly, fromDirectory(_, _), PreProcess.loadAceFromCache(_, _))
}
