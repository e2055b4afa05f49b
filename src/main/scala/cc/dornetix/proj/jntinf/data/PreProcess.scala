/*
 * Runs a preprocessing pipeline over coreference documents: optional POS tagging, chunking and
 * parsing, then a head token for each mention, then numbering of sentences and tokens, with every
 * step switched by mutable flags on this shared object. Heads come either from stored head-end
 * offsets or from a parse heuristic that picks the filtered token whose parse parent lies outside
 * the mention, with ties broken by subtree coverage. Both entry points call init, which loads the
 * POS model and sets the parser model path, before any process call. The cache loaders deserialize
 * documents, reattach annotations, switch POS and parsing off and then process. A second entry
 * point measures how often the heuristic head differs from the stored one.
 */
package cc.dornetix.proj.jntinf.data

import java.io.File

import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.app.nlp.{Document, Token}
import cc.factorie.util.{CmdOptions, DefaultCmdOptions}
import cc.dornetix.proj.jntinf.chunk.Chunk
import cc.dornetix.proj.jntinf.coref.MentionProperties
import cc.dornetix.proj.jntinf.parse.TigerParser
import cc.dornetix.proj.jntinf.persist.Serialization
import cc.dornetix.proj.jntinf.pos.{POS, PosTag}

object PreProcess {
  /**
   * These flags are read on every call to init and process; the cache loaders set shouldParse and
   * shouldPOS to false, and nothing here sets them back.
   */
  var useReAce = true
  var shouldParse = true
  var shouldPOS = true
  var shouldChunk = true
  var shouldPredHead = true
  var shouldMentionProps = false

  /**
   * Filled by process with 0-based positions within each document; entries from all processed
   * documents accumulate, since nothing here clears them.
   */
  val sentenceID = collection.mutable.Map[cc.factorie.app.nlp.Sentence, Int]()
  val tokenID = collection.mutable.Map[Token, Int]()

  def initPOS(posModel: String) = {
    if (shouldPOS) {
      POS.load(posModel)
    }
  }

  /**
   * With ReACE data only "NAM" or "NOM" can come back, chosen by a boolean; otherwise the stored
   * LDC type string is returned unchanged.
   */
  def getMentionType(mention: PairwiseMention):String = {
    if (useReAce) {
      if (mention.attr[ReACEMentionIdentifiers].nam) "NAM" else "NOM"
    } else {
      mention.attr[ACEMentionIdentifiers].ldcType
    }
  }

  def init(parseModel: String, posModel: String): Unit = {
    if (shouldPOS) {
      POS.load(posModel)
    }
    if (shouldParse) TigerParser.parserModel = parseModel
  }

  /**
   * Unlike the two-argument overload, this also loads the mention-property resources, whatever
   * shouldMentionProps is.
   */
  def init(parseModel: String = "models/parse/ParserModel",
           posModel: String = "models/pos/pos-model",
           bergsmaDir: String = "resources/bergsma",
           demonym: String = "resources/demonyms.txt",
           extjwnl: String = "resources/extjwnl_properties.xml") {
    init(parseModel, posModel)
    MentionProperties.initResources(bergsmaDir, demonym, extjwnl)
  }

  // returns the parsetree indices of all my children, and all my descendants
  def leafChildren(tokenIdx: Int, tree: cc.factorie.app.nlp.parse.ParseTree): Set[Int] = {
    // Breadth-first walk: the queue starts with tokenIdx, and each head taken is added to the
    // result while its children's positions join the queue. For example, token 2 with children 1
    // and 3, where 3 has child 4, yields {2, 1, 3, 4}; tokenIdx itself is always included.
    var tokensIdxsToExamine = Seq[Int](tokenIdx)
    var subTree = Seq[Int]()
    while (!tokensIdxsToExamine.isEmpty) {
      subTree = subTree ++ Seq(tokensIdxsToExamine.head)
      tokensIdxsToExamine ++= tree.children(tokensIdxsToExamine.head).map(_.sentencePosition)
      tokensIdxsToExamine = tokensIdxsToExamine.drop(1)
    }
    subTree.toSet
  }

  // go through each token in candidates, see which covers the most tokens in allTokens
  def largestCoveringSubtree(candidates: Seq[Token], allTokens: Seq[Token]): Token = {
    // Reads candidates.head, so callers must pass a non-empty sequence; with no sentence the last
    // candidate is returned.
    if(candidates.head.sentence == null) {
      System.err.println("mention.sentence is null, in doc: " + candidates.head.document.name)
      System.err.println("The first token string is: " + candidates.head.string)
      System.err.println("The mention is: " + candidates)
      return candidates.last
    }
    val mentionIdxs = candidates.map(_.sentencePosition)
    val leafChildrenSets = mentionIdxs.map(i => (i, leafChildren(i, candidates.head.sentence.attr[cc.factorie.app.nlp.parse.ParseTree])))
    // The first candidate always passes the 0 <= test, so the result is always a candidate
    // position.
    var maxMatchIdx = 0
    var maxMatches = 0
    for ((idx, children) <- leafChildrenSets) {
      // Counts how many of allTokens fall inside this candidate's subtree.
      val numMatches = allTokens.map(_.sentencePosition).filter(children.contains(_)).size
      // Using <= lets a later candidate win a tie: candidates at 4 and 6 that each cover 3 tokens
      // yield 6.
      if (maxMatches <= numMatches) {
        maxMatches = numMatches
        maxMatchIdx = idx
      }
    }
    candidates.head.sentence(maxMatchIdx)
  }

  /**
   * Narrows the mention step by step: one token is its own head; otherwise adverbs, punctuation
   * and "P" tags are dropped, then tokens whose parent is inside the mention, and a single
   * survivor wins. An empty result at either stage falls back to the last token.
   */
  def outgoingEdgeHeadMatching(mention: PairwiseMention): Token = {
    if(mention.sentence == null) {
      System.err.println("mention.sentence is null, in doc: " + mention.document.name)
      System.err.println("The first token string is: " + mention.head.string)
      System.err.println("The mention string is: " + mention.phrase)
      return mention.last
    }
    val candidates = mention.toSeq
    if (candidates.length == 1) {
      return candidates.head
    }
    // Reads the PosTag and, further down, the parse, so POS tagging and parsing must have run on
    // this document first.
    val filtered = candidates.filterNot(t => t.attr[PosTag].value == "ADV" || t.isPunctuation || t.attr[PosTag].value == "P")
    if (filtered.length == 1) {
      return filtered.head
    }
    if (filtered.length == 0) {
      return mention.last
    }
    val outsideEdgeTokens = filtered.filter(t => {
      val parIdx = t.sentence.parse.parentIndex(t.sentencePosition);
      // Keeps tokens whose parse parent lies outside start..end, both taken as sentence positions.
      // A negative parent index also counts as outside.
      parIdx < mention.start - t.sentence.start || mention.end - t.sentence.start < parIdx
    })
    if (outsideEdgeTokens.length == 1) {
      return outsideEdgeTokens.head
    }
    if (outsideEdgeTokens.length == 0) {
      return mention.last
    }
    // Several tokens point outside the mention, so the one whose subtree covers most mention
    // tokens is chosen.
    largestCoveringSubtree(outsideEdgeTokens, mention)
  }

  /**
   * Counts the mentions whose headToken differs from the heuristic head.
   */
  def numPredictedHeadsThatDontMatch(doc: Document): Int = {
    doc.spansOfClass[PairwiseMention].filter(m => {
      m.headToken != outgoingEdgeHeadMatching(m)
    }).size
  }

  def process(doc: Document): Unit = {
    // first do all preprocessing which is necessary
    if (shouldPOS) POS.process(doc)
    if (shouldChunk) Chunk.process(doc)
    if (shouldParse) TigerParser.process(doc)
    // Head prediction comes after POS tagging and parsing because the heuristic path reads both.
    if (shouldPredHead) {
      if (useReAce) {
        // Option.get throws if a mention has no headEnd; the offset indexes tokens across the
        // whole document.
        doc.spansOfClass[PairwiseMention].foreach(m => m._head = doc(m.attr[ReACEMentionIdentifiers].headEnd.get))
      } else {
        doc.spansOfClass[PairwiseMention].foreach(m => m._head = outgoingEdgeHeadMatching(m))
      }
    }
    // Numbering happens after the annotators and before MentionProperties, which is built from the
    // sentence and token numbers of each mention's first token.
    var i = -1
    for (s <- doc.sentences) { i += 1; sentenceID(s) = i}
    i = -1
    for (t <- doc) {i += 1; tokenID(t) = i}
    if (shouldMentionProps) {
      doc.spansOfClass[PairwiseMention].foreach(m => {
        m.attr += new MentionProperties(m, sentenceID(m(0).sentence), tokenID(m(0)))
      })
    }
  }
  /**
   * Progress is printed 1-based, for example "Processing document 1/3".
   */
  def process(docs: Seq[Document]): Unit = {
    // first do all preprocessing which is necessary
    for ((d, i) <- docs.zipWithIndex) {
      println("Processing document %d/%d".format(i + 1, docs.size))
      process(d)
    }
  }

  def loadAceFromCache(dir: String, takeOnly: Int = -1): Seq[Document] = {
    val docs = Serialization.deserialize(new File(dir), takeOnly).toSeq
    // add ACE metadata back in
    for (d <- docs) ACELoader.fromApf(d.attr[ACEFileIdentifier].fileId, d)
    // Switching these off makes this and every later process call skip POS tagging and parsing.
    shouldParse = false
    shouldPOS = false
    process(docs)
    docs
  }

  def loadReAceFromCache(dir: String, takeOnly: Int = -1): Seq[Document] = {
    val docs = Serialization.deserialize(new File(dir), takeOnly).toSeq
    // add ACE metadata back in
    for (d <- docs) ReACELoader.addNrm(d, d.attr[ACEFileIdentifier].fileId)
    shouldParse = false
    shouldPOS = false
    process(docs)
    docs
  }

  /**
   * Chooses the loader by useReAce; takeOnly is passed through unchanged.
   */
  def loadAndPreProcess(dataDir: String, preProcessCacheDir: String, posModel: String, parseModel: String, takeOnly: Int = -1): Seq[Seq[Document]] = {
    if (useReAce) ReACELoader.loadAndPreProcess(dataDir, preProcessCacheDir, posModel, parseModel, takeOnly)
    else ACELoader.loadAndPreProcess(dataDir, preProcessCacheDir, posModel, parseModel, takeOnly)
  }

  /**
   * Uses the default flags, so POS, chunking, parsing and head prediction run but mention
   * properties do not; nothing is written when outputDir is empty.
   */
  def main(args: Array[String]): Unit = {
    object opts extends CmdOptions with DefaultCmdOptions {
      val parseModel = new CmdOption[String]("parseModel", "models/parse/ParserModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption[String]("posModel", "models/pos/pos-model", "data.preprocess.posModel", "Model for POS labeling")
      val inputDir = new CmdOption[String]("inputDir", "", "data.preprocess.input", "Directory to read ACE files")
      val outputDir = new CmdOption[String]("outputDir", "", "data.preprocess.output", "Directory to write serialized files")
      val bergsmaDir = new CmdOption[String]("bergsmaDir", "resources/bergsma", "data.preprocess.bergsmaDir", "Directory to load Bergsma number and gender data")
      val demonymFile = new CmdOption[String]("demonymFile", "resources/demonyms.txt", "data.preprocess.demonymFile", "Wikipedia demonym list file")
      val extjwnlPropFile = new CmdOption[String]("extJWNLPropFile", "resources/extjwnl_properties.xml", "data.preprocess.extJWNLPropFIle", "extJWNL Properties File")
    }
    opts.parse(args)

    PreProcess.init(opts.parseModel.value, opts.posModel.value,
      opts.bergsmaDir.value, opts.demonymFile.value, opts.extjwnlPropFile.value)
    val docs = ReACELoader.fromDirectory(opts.inputDir.value)
    process(docs)
    if (opts.outputDir.value != "") Serialization.serialize(docs, new File(opts.outputDir.value))
  }
}

/**
 * Loads a ReACE cache with the default resources and prints the share of mentions whose heuristic
 * head matches the stored one; zero mentions gives 0.0 / 0, which prints NaN.
 */
object TestReAceHeadMatching {
  def main(args: Array[String]): Unit = {
    object opts extends CmdOptions with DefaultCmdOptions {
      val cacheDir = new CmdOption[String]("cacheDir", "", "data.preprocess.input", "Directory to read ACE files")
    }
    opts.parse(args)
    PreProcess.init()
    val docs = PreProcess.loadReAceFromCache(opts.cacheDir.value)
    val numMispredicted: Int = docs.map(PreProcess.numPredictedHeadsThatDontMatch(_)).sum
    val total: Int = docs.flatMap(_.spansOfClass[PairwiseMention]).size
    println("total misses: " + numMispredicted)
    println("total: " + total)
    println("percCorr: " + (total - numMispredicted).toDouble / total)
  }
}
