/*
 * Converts factorie NLP documents to and from a directory-backed BSON collection through facade
 * records for tokens, sentences and documents, and writes plain-text dumps of parses, mentions,
 * relations and coref scores. serialize fills a Doc facade with Doc.load, which calls Token.load
 * and Sentence.load, and appends it to the collection. deserialize reads the records back, and
 * Doc.toFactorie rebuilds tokens first, then sentences with fresh parse trees, then parse parents
 * and labels. The print methods read PairwiseMention spans, relation mentions and coref variables
 * already attached to a document. The entry-point objects preprocess ACE or ReACE train and test
 * sets together and serialize them into separate subdirectories.
 */
package cc.dornetix.proj.jntinf.persist

import org.riedelcastro.mongophony._
import cc.factorie.app.nlp._
import coref.{PairwiseMention, PairwiseLabel}
import parse.ParseTree
import java.io.{PrintStream, File}
import cc.dornetix.proj.jntinf.data.{PreProcess, ReACELoader, ACELoader, ACEFileIdentifier}
import cc.dornetix.proj.jntinf.pos.PosTag
import cc.dornetix.proj.jntinf.re.REVariables
import scala.collection.mutable.{ArrayBuffer}
import cc.dornetix.proj.jntinf.ner.NERVariables
import cc.dornetix.proj.jntinf.coref.{CorefModel, CorefVariables}
import cc.dornetix.proj.jntinf.coref.CorefVariables.CorefVar
import cc.factorie.{TemplateWithDotStatistics4, DiscreteVectorVar, LabelVariable}
import cc.dornetix.proj.jntinf.joint.Templates.{RelationNERWithFeaturesTemplate, CorefNERWithFeaturesTemplate}

object Serialization {

  object Token extends MongoFacade.MongoDef[Token](new Token {})

  trait Token extends MongoFacade {
    val word = new StringAttr("word")
    val charBegin = new IntAttr("charBegin")
    val charEnd = new IntAttr("charEnd")
    val sentencePosition = new IntAttr("sentencePosition")
    val pos = new StringAttr("pos")
    val ner = new StringAttr("ner")
    val head = new IntAttr("head")
    val headLabel = new StringAttr("headLabel")

    /**
     * Copies the surface string, character offsets, POS value and dependency head and label. The
     * head index comes from the sentence parse at this token's sentence position, so the token's
     * sentence must already carry a parse. Returns this so Doc.load can map tokens straight into
     * the list attribute.
     */
    def load(token: cc.factorie.app.nlp.Token): Token = {
      word := token.string
      charBegin := token.stringStart
      charEnd := token.stringEnd
      pos := token.attr[PosTag].value
      head := token.sentence.parse.parentIndex(token.sentencePosition)
      headLabel := token.parseLabel.categoryValue
      this
    }

    /**
     * Builds a token on doc from its stored start offset and a length of charEnd minus charBegin;
     * charBegin 5 and charEnd 9 give a four-character token. Only the POS tag is restored here,
     * because parse heads need sentences, which Doc.toFactorie creates afterwards.
     */
    def toFactorie(doc: Document) = {
      val result = new cc.factorie.app.nlp.Token(doc, charBegin(), charEnd() - charBegin())
      result.attr += new PosTag(pos())
      result
    }
  }

  object Sentence extends MongoFacade.MongoDef[Sentence](new Sentence {})

  trait Sentence extends MongoFacade {
    val tokenStart = new IntAttr("tokenStart")
    val tokenLength = new IntAttr("tokenLength")

    /**
     * The sentence spans tokenLength tokens from index tokenStart, so the document's tokens must
     * already exist when this is called.
     */
    def toFactorie(document: Document) = new cc.factorie.app.nlp.Sentence(document, tokenStart(), tokenLength())

    def load(sentence: cc.factorie.app.nlp.Sentence): this.type = {
      tokenLength := sentence.length
      tokenStart := sentence.start
      this
    }
  }

  object Doc extends MongoFacade.MongoDef[Doc](new Doc {})

  trait Doc extends MongoFacade {
    val source = new StringAttr("source")
    val sentences = new ComplexListAttr("sentences", Sentence)
    val name = new StringAttr("name")
    val tokens = new ComplexListAttr("tokens", Token)
    val fileId = new StringAttr("fileId")

    /**
     * Needs an ACEFileIdentifier attribute on doc and a parse on every sentence, since Token.load
     * reads one for each token.
     */
    def load(doc: Document): this.type = {
      name := doc.name
      source := doc.string
      tokens := doc.tokens.map(t => Token.facade().load(t))
      sentences := doc.sentences.map(s => Sentence.facade().load(s))
      fileId := doc.attr[ACEFileIdentifier].fileId
      this
    }

    /**
     * Order matters: tokens are created first, then sentences, each given a new ParseTree, and
     * only then are parents set, because token1.sentence and its parse exist only after the
     * sentences are rebuilt.
     */
    def toFactorie = {
      val result = new Document(name(), source())
      result.attr += new ACEFileIdentifier(fileId())
      tokens().foreach(_.toFactorie(result))
      sentences().foreach(s => {
        val sentence = s.toFactorie(result)
        sentence.attr += new ParseTree(sentence)
      })
      // Pairs stored token i with rebuilt token i, which relies on tokens being rebuilt in the
      // same order they were saved.
      for ((token, token1) <- tokens().zip(result.tokens)) {
        token1.sentence.parse.setParent(token1.sentencePosition, token.head())
        token1.sentence.parse.label(token1.sentencePosition).setCategory(token.headLabel())(null)
      }
      result
    }
  }

  /**
   * Deletes every file already in dir before writing, so the collection holds only the documents
   * passed in. Each record is created under the document's name.
   */
  def serialize(docs: TraversableOnce[Document], dir: File) {
    dir.mkdirs()
    dir.listFiles.foreach(_.delete())
    val coll = new BSONCollection(Doc, dir, 10)
    for (doc <- docs) {
      val f = Doc.create(doc.name)
      f.load(doc)
      coll += f
    }
  }

  /**
   * A negative takeOnly reads every stored document; otherwise only the first takeOnly. Conversion
   * to factorie documents happens lazily as the iterator is consumed.
   */
  def deserialize(dir: File, takeOnly: Int = -1): Iterator[Document] = {
    val coll = new BSONCollection(Doc, dir, 10)
    if (takeOnly < 0) coll.find().map(_.toFactorie)
    else coll.find().take(takeOnly).map(_.toFactorie)
  }

  /**
   * Trims the string, turns each double quote into two single quotes so the text fits inside the
   * quoted output fields, and drops newlines; the input ` say "hi"` followed by a newline becomes
   * `say ''hi''`.
   */
  def norm(string: String) = string.trim.replaceAll("\"", "''").replaceAll("\n", "")

  /**
   * Row-major flattening that uses the sizes of statistics domains 1 to 3; the size of domain 0 is
   * never needed. With those sizes 3, 2 and 5, indices (1, 2, 1, 4) give 1*30 + 2*10 + 1*5 + 4 =
   * 59.
   */
  def getWeight[N1 <: DiscreteVectorVar, N2 <: DiscreteVectorVar, N3 <: DiscreteVectorVar,
  N4 <: DiscreteVectorVar](temp: TemplateWithDotStatistics4[N1, N2, N3, N4], index0: Int, index1: Int, index2: Int, index3: Int): Double = {
    // flat index into the weights of the four statistics domains
    temp.weights(index0 * temp.statisticsDomains(1).dimensionDomain.size * temp.statisticsDomains(2).dimensionDomain.size * temp.statisticsDomains(3).dimensionDomain.size +
      index1 * temp.statisticsDomains(2).dimensionDomain.size * temp.statisticsDomains(3).dimensionDomain.size +
      index2 * temp.statisticsDomains(3).dimensionDomain.size +
      index3)
  }

  /**
   * Writes one block per sentence, each section headed by a ">" line with tab-separated, quoted
   * fields. useGold chooses target labels over current guesses. Without templates the weight
   * columns of relations and coref pairs stay empty.
   */
  def printToWW(doc: Document, out: PrintStream, useGold: Boolean,
                reTemplate: Option[RelationNERWithFeaturesTemplate] = None,
                corefTemplate: Option[CorefModel.PairwiseTemplate] = None) {
    // Pads name and weights into fixed columns; a missing weight prints as an empty string.
    case class FeatureStat(name:String, trueWeight:Option[Double], falseWeight:Option[Double]) {
      override def toString = "%-20s %-10s %-10s".format(name, trueWeight.getOrElse(""), falseWeight.getOrElse(""))
    }

    // Mentions are grouped by sentence, and relation mentions by the sentence of arg1, so each
    // sentence block lists only its own items.
    val mentionsPerSentence = doc.spansOfClass[PairwiseMention].groupBy(_.sentence)
    val relMentionsPerSentence = doc.attr[REVariables.RelationMentions].value.groupBy(_.arg1.sentence)

    def p(text: String) {
      out.println(text)
    }
    // For each active feature, looks up its weight under the gold relation label and under the
    // guessed one, both conditioned on the two arguments' current NER label indices, and joins the
    // entries with "-BR-".
    def getStatsString(mention:REVariables.RelationMention, rt:Option[RelationNERWithFeaturesTemplate]) = {
      val featureIndices = mention.features.activeDomain.toSeq
      val targetIndex = mention.label.target.intValue
      val guessIndex = mention.label.intValue
      featureIndices.map(fi =>
        FeatureStat(mention.features.domain.dimensionDomain.getCategory(fi),
          rt.map(t => getWeight(t,mention.arg1.attr[NERVariables.NERLabel].intValue, mention.arg2.attr[NERVariables.NERLabel].intValue, targetIndex, fi)),
          rt.map(t => getWeight(t,mention.arg1.attr[NERVariables.NERLabel].intValue, mention.arg2.attr[NERVariables.NERLabel].intValue, guessIndex, fi)))
      ).mkString("-BR-")
    }
    // Same as getStatsString for coref variables, but the template weight is indexed only by the
    // label value and the feature.
    def getStatsStringCoref(cv:CorefVar, ct:Option[CorefModel.PairwiseTemplate]) = {
      val featureIndices = cv.features.activeDomain.toSeq
      val targetIndex = cv.target.intValue
      val guessIndex = cv.intValue
      featureIndices.map(fi =>
        FeatureStat(cv.features.domain.dimensionDomain.getCategory(fi),
          ct.map(t => t.weight(targetIndex, fi)),
          ct.map(t => t.weight(guessIndex, fi)))
      ).mkString("-BR-")
    }
    def label(v: LabelVariable[_], gold: Boolean) = if (gold) v.target.categoryValue else v.categoryValue
    def labelCoref(v: PairwiseLabel, gold: Boolean) =
      if (gold) v.target.categoryValue else v.categoryValue

    for (sentence <- doc.sentences) {
      p(">>")
      p(">word")
      for (token <- sentence) p("%d\t\"%s\"".format(token.sentencePosition, norm(token.string)))
      p(">tag")
      for (token <- sentence) p("%d\t\"%s\"".format(token.sentencePosition, token.attr[PosTag].value))
      p(">chunk")
      for (token <- sentence) p("%d\t\"%s\"".format(token.sentencePosition, token.attr[cc.dornetix.proj.jntinf.chunk.ChunkTag].value))
      p(">dep")
      for (token <- sentence) {
        // Any token whose parent or label lookup throws is left out of the dep section without a
        // message.
        try {
          val head = token.parseParent
          val label = token.parseLabel.categoryValue
          p("%d\t%d\t\"%s\"".format(head.sentencePosition, token.sentencePosition, label))
        } catch {
          case _ =>
        }
      }
      p(">mention")
      for (mention <- mentionsPerSentence.getOrElse(sentence, Seq.empty))
        // Offsets are relative to the sentence; a mention starting at document token 12 in a
        // sentence starting at token 10 prints 2.
        p("%d\t%d\t\"%s\"".format(
          mention.start - sentence.start,
          mention.end - sentence.start,
          label(mention.attr[NERVariables.NERLabel], useGold)))
      p(">head")
      for (mention <- mentionsPerSentence.getOrElse(sentence, Seq.empty))
        p("%d\t%d\t\"%s\"".format(
          mention.headToken.sentencePosition,
          mention.headToken.sentencePosition,
          "head"))
      p(">relation")
      for (mention <- relMentionsPerSentence.getOrElse(sentence, Set.empty)) {
        // Relations whose chosen label equals the none label are not printed.
        if (label(mention.label,useGold) != REVariables.NoneLabel) {
          val statsString = getStatsString(mention,reTemplate)
          p("%d\t%d\t\"%s\"\t\"%s\"".format(
            mention.arg1.headToken.sentencePosition,
            mention.arg2.headToken.sentencePosition,
            label(mention.label, useGold),statsString))
        }
      }
      p(">coref")
      // Each coref edge is printed once, from the mention that is its m1, and only when both
      // mentions share this sentence.
      for (mention <- mentionsPerSentence.getOrElse(sentence, Seq.empty); cv <- mention.edges; if (cv.m1 == mention && cv.m1.sentence == cv.m2.sentence)) {
        val statsString = getStatsStringCoref(cv.asInstanceOf[CorefVar],corefTemplate)
        p("%d\t%d\t\"%s\"\t\"%s\"".format(
          cv.m1.headToken.sentencePosition,
          cv.m2.headToken.sentencePosition,
          labelCoref(cv, useGold),
          statsString))
      }
    }
  }

  /**
   * Writes one file per document, named by its position in docs. Each line holds the two mention
   * indices, the score difference between labelling the pair true and false, and the gold label as
   * 1 or 0.
   */
  def printPairwiseScores(docs:Seq[Document], dir:File, corefTemplate:CorefNERWithFeaturesTemplate) {
    for ((doc,index) <- docs.zipWithIndex) {
      val out = new PrintStream(new File(dir,"pairwise.%d".format(index)))
      // Keyed by Any so the lookup accepts the mentions returned by cv.m1 and cv.m2.
      val mention2index = doc.spansOfClass[PairwiseMention].zipWithIndex.toMap[Any,Int]
      for (cv <- doc.attr[CorefVariables.CorefVars]) {
        val m1 = cv.m1
        val m2 = cv.m2
        val i1 = mention2index(m1)
        val i2 = mention2index(m2)
        val factor = corefTemplate.unroll3(cv).head
        val guess = cv.categoryValue
        // The variable is flipped to true and then false to score both states, then set back to
        // its guess so the document ends unchanged.
        cv.setCategory(true)(null)
        val scoreTrue = corefTemplate.score(factor.statistics)
        cv.setCategory(false)(null)
        val scoreFalse = corefTemplate.score(factor.statistics)
        cv.setCategory(guess)(null)
        // A pair whose defValue is Some(false) gets negative infinity instead of a score
        // difference.
        val score = if (cv.defValue == Some(false)) Double.NegativeInfinity else scoreTrue - scoreFalse
        out.println("%-4d %-4d %f %d".format(i1,i2,score,if (cv.target.categoryValue) 1 else 0))
      }
      out.close()
    }
  }

  /**
   * Writes one line per mention: its index, its mention type, and its head string with whitespace
   * runs collapsed to single spaces, joined by ";".
   */
  def printMentionFeatures(docs:Seq[Document], dir:File, corefTemplate:CorefNERWithFeaturesTemplate) {
    for ((doc,index) <- docs.zipWithIndex) {
      val out = new PrintStream(new File(dir,"mentions.%d".format(index)))
      val mentions = doc.spansOfClass[PairwiseMention]
      for ((mention,i) <- mentions.zipWithIndex) {
        val features = new ArrayBuffer[String]
        features += "MT:" + PreProcess.getMentionType(mention)
        features += "H: " + mention.headToken.string.replaceAll("\\s+", " ")
        out.println("%d %s".format(i,features.mkString(";")))
      }
      out.close()
    }
  }

  def printCorefWW(docs:Seq[Document], out: PrintStream, useGold: Boolean) {
    // Merges clusters by relabelling: each mention starts with its own id, and for each positive
    // pair every mention holding m2's id takes m1's. With a, b, c at 0, 1, 2, the pair (a, b)
    // gives b 0, then (c, b) moves a and b to 2.
    def createClusters(doc: Document, useGold: Boolean): Map[PairwiseMention, Int] = {
      val entityID = scala.collection.mutable.Map[PairwiseMention, Int]()
      for ((m, i) <- doc.spansOfClass[PairwiseMention].zipWithIndex) {
        entityID(m) = i
      }
      for (cv <- doc.attr[CorefVariables.CorefVars]; if(if(useGold) cv.target.categoryValue else cv.categoryValue)) {
        if (entityID(cv.m1) != entityID(cv.m2)) {
          for (eid <- entityID.filter(x => x._2 == entityID(cv.m2)))
            entityID(eid._1) = entityID(cv.m1)
        }
      }
      entityID.toMap
    }

    for(d <- docs){
      out.println(">>")
      out.println(">Word")
      for((token,i) <- d.tokens.zipWithIndex)
        out.println(i+"\t\""+token.string.trim()+"\"")
      out.println()

      out.println(">Mentions")
      for(m <- d.spansOfClass[PairwiseMention])
        out.println(PreProcess.tokenID(m(0))+"\t"+PreProcess.tokenID(m.last)+"\t\"Mention\"")
      out.println()
      out.println(">Coref")
      // Groups mentions by cluster id, sorts each cluster by head start offset and drops
      // singletons.
      val clusters = createClusters(d,useGold).groupBy(_._2).map(tuple => tuple._2.keys.toList.sortWith(_.headToken.stringStart < _.headToken.stringStart)).filter(_.size > 1).toList
      // Writes each cluster as a chain of adjacent pairs, later mention first. The assertion
      // requires exactly one coref variable, in either direction, between every adjacent pair.
      for(list <- clusters; p <- list.sliding(2)){
        val cv = d.attr[CorefVariables.CorefVars].filter(v => (v.m1 == p(0) && v.m2 == p(1)) ||  (v.m1 == p(1) && v.m2 == p(0)))
        assert(cv.size == 1)
        out.println(PreProcess.tokenID(p(1).headToken) + "\t" + PreProcess.tokenID(p(0).headToken) + "\t\"Coref\"" + "\t\""  + cv.head.features + "\"")
      }
      out.println()
    }
    out.flush()
  }
}

object PreProcessAndSerializeACE {
  /**
   * args(0) is the output root, args(2) and args(1) are passed to PreProcess.init in that order,
   * and args(3) and args(4) are the train and test input directories.
   */
  def loadAndSerialize(args:Array[String]) {
    val trainDocs = ACELoader.fromDirectory(args(3))
    val testDocs = ACELoader.fromDirectory(args(4))
    PreProcess.init(args(2),args(1))
    PreProcess.process(trainDocs ++ testDocs)
    val trainDir = new File(args(0) + "/train")
    Serialization.serialize(trainDocs, trainDir)
    val testDir = new File(args(0) + "/test")
    Serialization.serialize(testDocs, testDir)
  }
  def main(args: Array[String]) {
    loadAndSerialize(args)
  }
}

object PreProcessAndSerializeReACE {
  /**
   * Same flow as the ACE version, but PreProcess.init takes no arguments, so only args 0, 3 and 4
   * are read.
   */
  def loadAndSerialize(args:Array[String]) {
    val trainDocs = ReACELoader.fromDirectory(args(3))
    val testDocs = ReACELoader.fromDirectory(args(4))
    PreProcess.init()
    PreProcess.process(trainDocs ++ testDocs)
    val trainDir = new File(args(0) + "/train")
    Serialization.serialize(trainDocs, trainDir)
    val testDir = new File(args(0) + "/test")
    Serialization.serialize(testDocs, testDir)
  }
  def main(args: Array[String]) {
    loadAndSerialize(args)
  }
}

object SerializationTest {
  /**
   * Tokenizes, segments and preprocesses a two-sentence document, prints the shortest path from
   * the first to the fifth token of the second sentence, then serializes the document twice and
   * prints what deserialize returns.
   */
  def main(args: Array[String]) {
    val doc = new Document("testDoc", "This is a test document. I hope you like it.")
    doc.attr += new ACEFileIdentifier("test")
    cc.factorie.app.nlp.segment.Tokenizer.process(doc)
    cc.factorie.app.nlp.segment.SentenceSegmenter.process(doc)
    PreProcess.init("models/parse/ParserModel","models/pos/pos-model")

    PreProcess.process(doc)

    val I = doc.sentences(1).tokens(0)
    val it = doc.sentences(1).tokens(4)
    val path = REVariables.shortestPath(I, it)

    println(path)

    val dir = new File("/tmp/jntinfdocs")
    Serialization.serialize(Seq(doc, doc), dir)
    val docs = Serialization.deserialize(dir).toArray
    println(docs.mkString(" "))

  }
}
