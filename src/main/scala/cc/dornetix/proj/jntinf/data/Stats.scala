/*
 * Computes descriptive corpus statistics over preprocessed documents: counts and histograms of
 * documents, sentences, tokens, mentions, coreference pair variables and relation mentions, kept
 * apart for the train and test sides. Each collector implements a per-granularity trait whose
 * process method takes one element and a train flag, adds to its own mutable maps and sets, and
 * reports through toString. The main method loads the data, attaches NER, coref and relation
 * variables to every document, and splits each dataset into train, test and dev slices. It then
 * feeds every element of every slice to the matching collectors and prints their reports.
 * Collectors keep their state for the whole run and see all train documents before any others,
 * which the cross-side overlap counts rely on.
 */
package cc.dornetix.proj.jntinf.data

import scala.collection.mutable.HashMap
import scala.collection.mutable.HashSet
import cc.factorie._
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.dornetix.proj.jntinf.coref.CorefVariables
import cc.dornetix.proj.jntinf.ner.NERVariables
import cc.dornetix.proj.jntinf.re.REVariables
import cc.dornetix.user.sameer.util.TimeUtil
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.Token
import cc.factorie.app.nlp.Sentence
import java.io.StringWriter
import java.io.PrintWriter

/**
 * Collectors here are either singleton objects, which count both sides, or classes built once per
 * side through a forTrain flag.
 */
object Stats {

  /**
   * Document-level collector; the train flag says which side the document belongs to.
   */
  trait DocStats {
    def process(doc: Document, train: Boolean)
  }

  /**
   * Mixin for collectors bound to one side; string gives the side label, "train" or "test", used
   * in every report line.
   */
  trait ForOnlyOne {
    def forTrain: Boolean
    def string = if (forTrain) "train" else "test"
  }

  /**
   * Counts documents per side; dev documents arrive with train = false, so they are added to
   * testDocs.
   */
  object NumDocStats extends DocStats {
    var trainDocs = 0
    var testDocs = 0
    def process(doc: Document, train: Boolean) {
      if (train)
        trainDocs += 1
      else
        testDocs += 1
    }
    override def toString(): String = {
      "trainDocs: %d\ttestDocs: %d".format(trainDocs, testDocs)
    }
  }

  trait SentenceStats {
    def process(sen: Sentence, train: Boolean)
  }

  /**
   * Per-sentence statistics for one side: sentence-length histogram and a histogram of distinct
   * mentions touching each sentence.
   */
  class NumSenStats(val forTrain: Boolean) extends SentenceStats with ForOnlyOne {
    var numSentences = 0
    val sizes = new HashMap[Int, Int]
    val mentions = new HashMap[Int, Int]
    def process(sen: Sentence, train: Boolean) {
      // Calls for the other side are ignored entirely, so two instances (true and false) are
      // needed to cover both sides.
      if (train == forTrain) {
        numSentences += 1
        // Histogram maps a length to how many sentences have it, e.g. three 12-token sentences
        // give sizes(12) = 3.
        sizes(sen.length) = sizes.getOrElse(sen.length, 0) + 1
        val mentionSet = new HashSet[PairwiseMention]
        // A mention spanning several tokens is returned for each of them, so the set keeps each
        // one only once before it is counted.
        sen.foreach(tok => { mentionSet ++= tok.spansOfClass[PairwiseMention] })
        mentions(mentionSet.size) = mentions.getOrElse(mentionSet.size, 0) + 1
      }
    }
    /**
     * Histograms print as concatenated (key,count) pairs in ascending key order; each average is
     * sum(key * count) / numSentences, e.g. sizes {10->2, 20->1} gives 40/3 ≈ 13.33, and with no
     * sentences the double division yields NaN.
     */
    override def toString(): String = {
      "numSentences(%s): %d\n".format(string, numSentences) +
        "size histogram(%s): %s\n".format(string, sizes.keySet.sortForward(i => i).map(i => Pair(i, sizes(i))).mkString) +
        "average size : %f\n".format(sizes.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / numSentences) +
        "mention histogram(%s): %s\n".format(string, mentions.keySet.sortForward(i => i).map(i => Pair(i, mentions(i))).mkString) +
        "average num mentions : %f\n".format(mentions.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / numSentences)
    }
  }
  trait TokenStats {
    def process(t: Token, train: Boolean)
  }

  /**
   * Per-token statistics for one side, plus how many distinct token strings, exact or lowercased,
   * of the other side also occurred on this side.
   */
  class NumTokStats(val forTrain: Boolean) extends TokenStats with ForOnlyOne {
    var num = 0
    val sizes = new HashMap[Int, Int]
    val mentions = new HashMap[Int, Int]
    val strings = new HashSet[String]
    val otherStrings = new HashSet[String]
    val lowerStrings = new HashSet[String]
    val otherLStrings = new HashSet[String]

    /**
     * Tokens of this side grow the histograms and the string sets; tokens of the other side are
     * only checked against those sets.
     */
    def process(tok: Token, train: Boolean) {
      if (train == forTrain) {
        num += 1
        sizes(tok.string.length) = sizes.getOrElse(tok.string.length, 0) + 1
        val mentionSet = new HashSet[PairwiseMention]
        mentionSet ++= tok.spansOfClass[PairwiseMention]
        mentions(mentionSet.size) = mentions.getOrElse(mentionSet.size, 0) + 1
        strings += tok.string
        lowerStrings += tok.string.toLowerCase
      } else {
        // The check only sees strings gathered so far, so with train fed first the train-side
        // instance compares every test token, while the test-side instance sees train tokens while
        // its sets are still empty and records none.
        if (strings.contains(tok.string)) otherStrings += tok.string
        if (lowerStrings.contains(tok.string.toLowerCase)) otherLStrings += tok.string.toLowerCase
      }
    }
    /**
     * Averages divide by num, the count of this side's tokens; "common with other" counts distinct
     * strings, not occurrences.
     */
    override def toString(): String = {
      "number(%s): %d\n".format(string, num) +
        "word length histogram(%s): %s\n".format(string, sizes.keySet.sortForward(i => i).map(i => Pair(i, sizes(i))).mkString) +
        "average length : %f\n".format(sizes.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / num) +
        "num mentions histogram(%s): %s\n".format(string, mentions.keySet.sortForward(i => i).map(i => Pair(i, mentions(i))).mkString) +
        "average num mentions : %f\n".format(mentions.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / num) +
        "unique strings(%s): %d\t".format(string, strings.size) +
        "unique lower(%s): %d\n".format(string, lowerStrings.size) +
        "common with other(%s): %d\t".format(string, otherStrings.size) +
        "common with other lower (%s): %d".format(string, otherLStrings.size)
    }
  }

  trait MentionStats {
    def process(m: PairwiseMention, train: Boolean)
  }

  /**
   * Per-mention statistics for one side: phrase character length, token count, and distinct
   * phrases and words, exact and lowercased, shared with the other side.
   */
  class NumMenStats(val forTrain: Boolean) extends MentionStats with ForOnlyOne {
    var num = 0
    val sizes = new HashMap[Int, Int]
    val tokens = new HashMap[Int, Int]
    val phrases = new HashSet[String]
    val words = new HashSet[String]
    val otherPhrases = new HashSet[String]
    val otherWords = new HashSet[String]
    val lowerPhrases = new HashSet[String]
    val lowerWords = new HashSet[String]
    val otherLPhrases = new HashSet[String]
    val otherLWords = new HashSet[String]

    def process(men: PairwiseMention, train: Boolean) {
      // Runs of whitespace collapse to one space so that phrases differing only in spacing compare
      // equal in the sets and give the same length.
      val phrase = men.phrase.replaceAll("\\s+", " ")
      if (train == forTrain) {
        num += 1
        sizes(phrase.length) = sizes.getOrElse(phrase.length, 0) + 1
        // men.size is the number of tokens in the mention span, distinct from the character length
        // counted just above.
        tokens(men.size) = tokens.getOrElse(men.size, 0) + 1
        phrases += phrase
        lowerPhrases += phrase.toLowerCase
        men.foreach(tok => {
          val word = tok.string.replaceAll("\\s+", " ")
          words += word
          lowerWords += word.toLowerCase
        })
      } else {
        // As with tokens, the other side's phrases and words are only matched against what this
        // side has stored by the time they arrive.
        if (phrases.contains(phrase)) otherPhrases += phrase
        if (lowerPhrases.contains(phrase.toLowerCase)) otherLPhrases += phrase.toLowerCase
        men.foreach(tok => {
          val word = tok.string.replaceAll("\\s+", " ")
          if (words.contains(word)) otherWords += word
          if (lowerWords.contains(word.toLowerCase)) otherLWords += word.toLowerCase
        })
      }
    }

    override def toString(): String = {
      "number(%s): %d\n".format(string, num) +
        "phrase length histogram(%s): %s\n".format(string, sizes.keySet.sortForward(i => i).map(i => Pair(i, sizes(i))).mkString) +
        "average length : %f\n".format(sizes.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / num) +
        "num tokens histogram(%s): %s\n".format(string, tokens.keySet.sortForward(i => i).map(i => Pair(i, tokens(i))).mkString) +
        "average num tokens : %f\n".format(tokens.foldLeft(0.0)({ case (s, (l, c)) => s + l * c}) / num) +
        "unique phrases(%s): %d\t".format(string, phrases.size) +
        "unique lower phrases(%s): %d\n".format(string, lowerPhrases.size) +
        "common with other phrases(%s): %d\t".format(string, otherPhrases.size) +
        "common with other lower phrases (%s): %d\n".format(string, otherLPhrases.size) +
        "unique words(%s): %d\t".format(string, words.size) +
        "unique lower words(%s): %d\n".format(string, lowerWords.size) +
        "common with other words(%s): %d\t".format(string, otherWords.size) +
        "common with other lower words (%s): %d".format(string, otherLWords.size)
    }

  }

  /**
   * Counts gold NER labels of mentions per side; there is no forTrain, so one object takes both
   * sides.
   */
  object NERLabels extends MentionStats {
    val trainLabels = new HashMap[String, Int]
    val testLabels = new HashMap[String, Int]

    def process(m: PairwiseMention, train: Boolean) {
      // Reads the target (gold) value of the mention's NER label, not its current value.
      val nl = m.attr[NERVariables.NERLabel].target.categoryValue
      if (train) trainLabels(nl) = trainLabels.getOrElse(nl, 0) + 1 else testLabels(nl) = testLabels.getOrElse(nl, 0) + 1
    }

    override def toString(): String = {
      "ner dist (train): %s\n".format(trainLabels.mkString("\n\t", "\n\t", "")) +
        "ner dist (test): %s\n".format(testLabels.mkString("\n\t", "\n\t", ""))
    }
  }

  trait CorefVarStats {
    def process(c: CorefVariables.CorefVar, train: Boolean)
  }

  /**
   * Counts coreference pair variables seen on one side.
   */
  class NumCorefVars(val forTrain: Boolean) extends CorefVarStats with ForOnlyOne {
    var num = 0

    def process(c: CorefVariables.CorefVar, train: Boolean) {
      if (train == forTrain) num += 1
    }

    override def toString(): String = {
      "num coref vars (%s): %d\n".format(string, num)
    }
  }

  /**
   * For one side, counts mention pairs where one mention's span contains the other, split by the
   * pair's gold coref value, and pairs whose mentions share a head token.
   */
  class NumCorefOverlap(val forTrain: Boolean) extends CorefVarStats with ForOnlyOne {
    var trueOverlap = 0
    var falseOverlap = 0
    var headsMatch = 0

    def process(c: CorefVariables.CorefVar, train: Boolean) {
      if (train == forTrain) {
        if (c.m1.headToken == c.m2.headToken) headsMatch += 1
        val key = c.target.categoryValue
        // Both containment checks run independently, so two mentions with identical start and end
        // satisfy both and add 2 to the same counter.
        if (c.m1.start <= c.m2.start && c.m1.end >= c.m2.end) {
          if (key) trueOverlap += 1 else falseOverlap += 1
        }
        if (c.m2.start <= c.m1.start && c.m2.end >= c.m1.end) {
          if (key) trueOverlap += 1 else falseOverlap += 1
        }
      }
    }

    override def toString(): String = {
      "trueOverlap (%s): %d\n".format(string, trueOverlap) +
        "falseOverlap (%s): %d\n".format(string, falseOverlap) +
        "headsMatch (%s): %d\n".format(string, headsMatch)
    }

  }

  /**
   * For gold-coreferent pairs, counts how the first mention's NER label co-occurs with the
   * second's, as nested maps n1 -> n2 -> count per side.
   */
  object CorefPredNERStats extends CorefVarStats {
    val trainCorr = new HashMap[String, HashMap[String, Int]]()
    val testCorr = new HashMap[String, HashMap[String, Int]]()
    def process(c: CorefVariables.CorefVar, train: Boolean) {
      val n1 = c.m1.attr[NERVariables.NERLabel].categoryValue
      val n2 = c.m2.attr[NERVariables.NERLabel].categoryValue
      // Only pairs whose target is true are counted; the labels read above are the current NER
      // values rather than the targets.
      if (c.target.categoryValue) {
        if (train) {
          val m = trainCorr.getOrElseUpdate(n1, new HashMap[String, Int]())
          m(n2) = m.getOrElseUpdate(n2, 0) + 1
        } else {
          val m = testCorr.getOrElseUpdate(n1, new HashMap[String, Int]())
          m(n2) = m.getOrElseUpdate(n2, 0) + 1
        }
      }
    }

    /**
     * Lists one line per label in the NER domain, printing an empty map for labels never seen as a
     * first mention.
     */
    override def toString(): String = {
      val w = new StringWriter()
      val p = new PrintWriter(w)
      p.println("------ Predicted Correlations(train) ------")
      for (n <- NERVariables.NERLabelDomain.categoryValues) {
        p.println(n + ": " + trainCorr.getOrElse(n, new HashMap[String, Int]()).mkString)
      }
      p.println("------ Predicted Correlations(test) ------")
      for (n <- NERVariables.NERLabelDomain.categoryValues) {
        p.println(n + ": " + testCorr.getOrElse(n, new HashMap[String, Int]()).mkString)
      }
      p.println()

      w.toString
    }
  }

  trait REVarStats {
    def process(rm: REVariables.RelationMention, train: Boolean)
  }

  /**
   * Counts gold relation labels of relation mentions per side, for both sides in one object.
   */
  object RELabels extends REVarStats {
    val trainLabels = new HashMap[String, Int]
    val testLabels = new HashMap[String, Int]

    def process(rm: REVariables.RelationMention, train: Boolean) {
      val rl = rm.label.target.categoryValue
      if (train) trainLabels(rl) = trainLabels.getOrElse(rl, 0) + 1 else testLabels(rl) = testLabels.getOrElse(rl, 0) + 1
    }

    /**
     * Each side line gives the total over all labels, the NONE count (0 if absent) and the sum
     * over the other labels.
     */
    override def toString(): String = {
      "rel mentions (train): %d (%d NONE, %d non-NONE)\n".format(trainLabels.map(p => p._2).sum, trainLabels.getOrElse(REVariables.NoneLabel, 0), trainLabels.filter(p => p._1 != REVariables.NoneLabel).map(p => p._2).sum, trainLabels.mkString("\n\t", "\n\t", "")) +
        "rel dist (train): %s\n".format(trainLabels.mkString("\n\t", "\n\t", "")) +
        "rel mentions (test): %d (%d NONE, %d non-NONE)\n".format(testLabels.map(p => p._2).sum, testLabels.getOrElse(REVariables.NoneLabel, 0), testLabels.filter(p => p._1 != REVariables.NoneLabel).map(p => p._2).sum, trainLabels.mkString("\n\t", "\n\t", "")) +
        "rel dist (test): %s\n".format(testLabels.mkString("\n\t", "\n\t", ""))
    }
  }

  /**
   * For each gold relation label, counts the gold NER types of the first and second arguments,
   * over train and test together since the flag is not read.
   */
  object RENERStats extends REVarStats {
    val arg1map = new HashMap[String, HashMap[String, Int]]
    val arg2map = new HashMap[String, HashMap[String, Int]]
    def process(rm: REVariables.RelationMention, train: Boolean) {
      val rl = rm.label.target.categoryValue
      // getOrElseUpdate creates and stores the inner map on first sight of a label, so later calls
      // add to the same map.
      val arg1counts = arg1map.getOrElseUpdate(rl, new HashMap[String, Int])
      val arg2counts = arg2map.getOrElseUpdate(rl, new HashMap[String, Int])
      val a1 = rm.ner1.target.categoryValue
      val a2 = rm.ner2.target.categoryValue
      arg1counts(a1) = 1 + arg1counts.getOrElse(a1, 0)
      arg2counts(a2) = 1 + arg2counts.getOrElse(a2, 0)
    }

    override def toString(): String = {
      val w = new StringWriter
      val p = new PrintWriter(w)
      p.println("relation argument types:")
      for (rl <- REVariables.RelationLabelDomain.categoryValues) {
        p.println(rl + ": arg1: " + arg1map(rl).mkString(", "))
        p.println(rl + ": arg2: " + arg2map(rl).mkString(", "))
      }
      p.println()
      w.toString
    }
  }

  /**
   * For one side and per gold relation label, counts which argument span contains the other or
   * comes first.
   */
  class NumREOverlap(val forTrain: Boolean) extends REVarStats with ForOnlyOne {

    // relation -> count map
    var arg1contains = new HashMap[String, Int]
    var arg2contains = new HashMap[String, Int]
    var arg1before = new HashMap[String, Int]
    var arg2before = new HashMap[String, Int]

    def process(rm: REVariables.RelationMention, train: Boolean) {
      if (train == forTrain) {
        val m1 = rm.arg1
        val m2 = rm.arg2
        val key = rm.label.target.categoryValue
        var count = 0
        // Each of the four tests is checked on its own and count records how many held; two
        // arguments that only partly overlap match none and are not counted.
        if (m1.start <= m2.start && m1.end >= m2.end) {
          arg1contains(key) = arg1contains.getOrElse(key, 0) + 1; count += 1
        }
        if (m2.start <= m1.start && m2.end >= m1.end) {
          arg2contains(key) = arg2contains.getOrElse(key, 0) + 1; count += 1
        }
        // Strict greater-than: arg2 must start after arg1's end value for arg1 to count as before.
        if (m2.start > m1.end) {
          arg1before(key) = arg1before.getOrElse(key, 0) + 1; count += 1
        }
        if (m1.start > m2.end) {
          arg2before(key) = arg2before.getOrElse(key, 0) + 1; count += 1
        }
        // More than one match, e.g. identical spans satisfying both containment tests, is printed
        // with the offsets so such pairs can be inspected.
        if (count > 1) println("---- multiple RE -- m1: (%d,%d), m2: (%d,%d)".format(m1.start, m1.end, m2.start, m2.end))
      }
    }

    override def toString(): String = {
      "arg1 contains arg2 (%s), tot: %d : %s\n".format(string, arg1contains.foldLeft(0)(_ + _._2), arg1contains.mkString("\n\t", "\n\t", "")) +
        "arg1 before arg2 (%s), tot: %d : %s\n".format(string, arg1before.foldLeft(0)(_ + _._2), arg1before.mkString("\n\t", "\n\t", "")) +
        "arg2 contains arg1 (%s), tot: %d : %s\n".format(string, arg2contains.foldLeft(0)(_ + _._2), arg2contains.mkString("\n\t", "\n\t", "")) +
        "arg2 before arg1 (%s), tot: %d : %s\n".format(string, arg2before.foldLeft(0)(_ + _._2), arg2before.mkString("\n\t", "\n\t", ""))
    }
  }

  /**
   * Order matters: label granularity must be set before variables are created, the NER, coref and
   * relation variables must be attached before the statistics read them, and train documents must
   * be processed first.
   */
  def main(args: Array[String]) {
    object opts extends cc.factorie.util.DefaultCmdOptions {
      val dataDir = new CmdOption[String]("dataDir", "/Users/user/data/ace/ACE2004-train/data/English/nwire/", "ner.train.trainDir", "Directory containing ACE files")
      val parseModel = new CmdOption[String]("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption[String]("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")
      val coarseRE = new CmdOption[Boolean]("coarseRE", true, "data.coarse", "Whether to use coarse labels or fine labels")
      val coarseNER = new CmdOption[Boolean]("coarseNER", true, "data.coarseNER", "Whether to use coarse labels or fine labels for NER")
      val lexiconDir = new CmdOption[String]("lexiconDir", "/iesl/canvas/user/jntinf/models/lexicons", "", "Lexicons for NER features")
      val useReACE = new CmdOption[Boolean]("reACE", false, "data.useReACE", "Whether the input data is ReACE or not (its ACE)")
      val bergsmaDir = new CmdOption[String]("bergsmaDir", "/iesl/canvas/user/jntinf/resources/bergsma", "data.preprocess.bergsmaDir", "Directory to load Bergsma number and gender data")
      val demonymFile = new CmdOption[String]("demonymFile", "/iesl/canvas/user/jntinf/resources/demonyms.txt", "data.preprocess.demonymFile", "Wikipedia demonym list file")
      val extjwnlPropFile = new CmdOption[String]("extJWNLPropFile", "/iesl/canvas/user/jntinf/resources/extjwnl_properties.xml", "data.preprocess.extJWNLPropFIle", "extJWNL Properties File")
      val trainSplit = new CmdOption("trainSplit", 0.6, "ner.train.split", "Ratio of the documents to take as training")
    }
    opts.parse(args)
    import opts._
    TimeUtil.init

    REVariables.coarseLabels = coarseRE.value
    NERVariables.coarseLabels = coarseNER.value
    TimeUtil.init

    PreProcess.useReAce = useReACE.value
    PreProcess.shouldMentionProps = true
    PreProcess.init(parseModel.value, posModel.value, bergsmaDir.value, demonymFile.value, extjwnlPropFile.value)

    // Returns a sequence of datasets, each a sequence of documents; the split below is done inside
    // each dataset.
    val datasets = PreProcess.loadAndPreProcess(dataDir.value, "null", posModel.value, parseModel.value)
    println("Docs Loaded: " + datasets.map(_.size).mkString(", "))

    Lexicons.load(lexiconDir.value)

    // NER variables are added before the coref and relation variables, which are created in the
    // following loops.
    for (data <- datasets)
      for (doc <- data) {
        NERVariables.addAllVariables(doc)
      }
    TimeUtil.snapshot("NER Domain : " + NERVariables.NERLabelDomain.size)

    for (data <- datasets)
      for (doc <- data) {
        CorefVariables.addPairwiseVariables(doc)
      }

    for (data <- datasets)
      for (doc <- data) {
        REVariables.addAllVariables(doc)
      }
    TimeUtil.snapshot("RE Domain : " + REVariables.RelationLabelDomain.size)

    // Train share is the floor of length * trainSplit, e.g. 7 documents at 0.6 give 4.
    val numsTrain = datasets.map(data => (data.length * trainSplit.value).toInt)
    // Test takes half of the remaining share, floored: 7 * 0.4 / 2 = 1.4 gives 1.
    val numsTest = datasets.map(data => (data.length * (1.0 - trainSplit.value) / 2).toInt)
    // Dev gets whatever is left, so flooring moves documents to dev: 7 - 4 - 1 = 2.
    val numsDev = (0 until datasets.length).map(i => datasets(i).length - numsTrain(i) - numsTest(i))

    // Slices are taken in order from the front of each dataset and concatenated across datasets:
    // train first, then test, then dev.
    val trainDocs = (0 until datasets.length).foldLeft(Seq.empty[Document])({ case (corpus, i) => corpus ++ datasets(i).take(numsTrain(i)) })
    val testDocs = (0 until datasets.length).foldLeft(Seq.empty[Document])({ case (corpus, i) => corpus ++ datasets(i).drop(numsTrain(i)).take(numsTest(i)) })
    val devDocs = (0 until datasets.length).foldLeft(Seq.empty[Document])({ case (corpus, i) => corpus ++ datasets(i).drop(numsTrain(i) + numsTest(i)) })

    TimeUtil.snapshot("num train : " + trainDocs.size + ", " + numsTrain)
    TimeUtil.snapshot("num test  : " + testDocs.size + ", " + numsTest)
    TimeUtil.snapshot("num dev   : " + devDocs.size + ", " + numsDev)

    // The side flag passed to process decides which collector instance of each pair records an
    // element.
    val docStats = Seq(NumDocStats)
    val senStats = Seq(new NumSenStats(true), new NumSenStats(false))
    val tokStats = Seq(new NumTokStats(true), new NumTokStats(false))
    val menStats = Seq(new NumMenStats(true), new NumMenStats(false), NERLabels)
    val corStats = Seq(new NumCorefVars(true), new NumCorefVars(false), new NumCorefOverlap(true), new NumCorefOverlap(false), CorefPredNERStats)
    val relStats = Seq(RELabels, new NumREOverlap(true), new NumREOverlap(false), RENERStats)

    // Each document is visited at document, sentence, token, mention, coref variable and relation
    // mention level, with every collector at that level.
    TimeUtil.snapshot("processing train")
    for (doc <- trainDocs) {
      docStats.foreach(_.process(doc, true))
      for (s <- doc.sentences) {
        senStats.foreach(_.process(s, true))
        for (t <- s) tokStats.foreach(_.process(t, true))
      }
      for (m <- doc.spansOfClass[PairwiseMention]) menStats.foreach(_.process(m, true))
      for (c <- doc.attr[CorefVariables.CorefVars]) corStats.foreach(_.process(c, true))
      for (rl <- doc.attr[REVariables.RelationMentions]) relStats.foreach(_.process(rl, true))
    }

    // Test documents are passed with train = false.
    TimeUtil.snapshot("processing test")
    for (doc <- testDocs) {
      docStats.foreach(_.process(doc, false))
      for (s <- doc.sentences) {
        senStats.foreach(_.process(s, false))
        for (t <- s) tokStats.foreach(_.process(t, false))
      }
      for (m <- doc.spansOfClass[PairwiseMention]) menStats.foreach(_.process(m, false))
      for (c <- doc.attr[CorefVariables.CorefVars]) corStats.foreach(_.process(c, false))
      for (rl <- doc.attr[REVariables.RelationMentions]) relStats.foreach(_.process(rl, false))
    }

    // Dev documents also pass train = false, so their counts are merged into the test-side
    // numbers.
    TimeUtil.snapshot("processing dev")
    for (doc <- devDocs) {
      docStats.foreach(_.process(doc, false))
      for (s <- doc.sentences) {
        senStats.foreach(_.process(s, false))
        for (t <- s) tokStats.foreach(_.process(t, false))
      }
      for (m <- doc.spansOfClass[PairwiseMention]) menStats.foreach(_.process(m, false))
      for (c <- doc.attr[CorefVariables.CorefVars]) corStats.foreach(_.process(c, false))
      for (rl <- doc.attr[REVariables.RelationMentions]) relStats.foreach(_.process(rl, false))
    }

    TimeUtil.snapshot("Done")

    // Reports print in collector order, one group per level.
    println("-- Doc stats --")
    println(docStats.map(_.toString).mkString("\n"))
    println("-- Sen stats --")
    println(senStats.map(_.toString).mkString("\n"))
    println("-- Tok stats --")
    println(tokStats.map(_.toString).mkString("\n"))
    println("-- Mention stats --")
    println(menStats.map(_.toString).mkString("\n"))
    println("-- Coref stats --")
    println(corStats.map(_.toString).mkString("\n"))
    println("-- RE stats --")
    println(relStats.map(_.toString).mkString("\n"))
  }
}
