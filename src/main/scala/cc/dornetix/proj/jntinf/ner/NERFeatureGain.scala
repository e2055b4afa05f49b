/*
 * Ranks NER features by how informative they are about the entity labels of ACE documents.
 * Documents are read either from the train and test directories or from a serialized preprocessing
 * cache. They are then preprocessed, lexicons are loaded and NER variables are added, in that
 * order. The NERLabel of every PairwiseMention span from both sets goes into one LabelList. From
 * it the top twenty features are printed three ways: by overall information gain, by per-label
 * information gain and by per-label log odds.
 */
package cc.dornetix.proj.jntinf.ner

import java.io.File

import cc.factorie._
import cc.factorie.app.classify.{LabelList, PerLabelInfoGain, PerLabelLogOdds, InfoGain}
import cc.factorie.app.nlp.Document
import cc.factorie.app.nlp.coref.PairwiseMention
import cc.factorie.util.DefaultCmdOptions
import cc.dornetix.proj.jntinf.data.{ACELoader, ACEFileIdentifier, PreProcess, Lexicons}
import cc.dornetix.proj.jntinf.persist.Serialization
import cc.dornetix.proj.jntinf.ner.NERVariables._
import cc.dornetix.user.sameer.util.TimeUtil

object NERFeatureGain {
  def main(args: Array[String]) {
    // Each option has a default and a dotted property name; "null" for preProcessCacheDir is a
    // plain string sentinel, not a Scala null.
    object opts extends DefaultCmdOptions {
      val trainDir = new CmdOption("trainDir", "/Users/someuser/data/ace/ACE2004-train/data/English/nwire/", "ner.train.trainDir", "Directory containing ACE files")
      val testDir = new CmdOption("testDir", "/Users/someuser/data/ace/ACE2004-train/data/English/nwire/", "ner.train.testDir", "Directory containing ACE files")
      val modelDir = new CmdOption("modelDir", "/Users/someuser/tmp/jntinf/models/ner/", "ner.train.modelDir", "Directory containing the resulting model")
      val takeOnly = new CmdOption("takeOnly", -1, "ner.train.takeOnly", "Number of docs to read. (<0 for all)")
      val seed = new CmdOption("seed", 0, "ner.train.seed", "Seed for the random number generator.")
      val outputFile = new CmdOption("outputFile", "/Users/someuser/tmp/ner-train.out", "ner.train.outputFile", "File to output the results")
      val parseModel = new CmdOption("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")
      val regularizer = new CmdOption("regularizer", 10.0, "ner.train.regularizer", "SigmaSq for L2-regularization (lower value for higher impact).")
      val lexiconDir = new CmdOption("lexiconDir", "models/lexicons", "", "Lexicons for NER features")
      val preProcessCacheDir = new CmdOption("preProcessCacheDir", "null", "", "Lexicons for NER features")
    }
    opts.parse(args)
    cc.factorie.randomSeed = opts.seed.value
    TimeUtil.init()
    var trainDocs = Seq.empty[Document]
    var testDocs = Seq.empty[Document]

    // "null" means there is no preprocessed cache, so the ACE files are read directly
    if (opts.preProcessCacheDir.value == "null") {
      // A negative takeOnly is turned into Int.MaxValue so no limit applies: -1 loads every file,
      // while 5 loads at most five per directory.
      trainDocs = ACELoader.fromDirectory(opts.trainDir.value,
        takeOnly = (if (opts.takeOnly.value < 0) Int.MaxValue else opts.takeOnly.value))
      TimeUtil.snapshot("train docs: " + trainDocs.size)
      testDocs = ACELoader.fromDirectory(opts.testDir.value,
        takeOnly = (if (opts.takeOnly.value < 0) Int.MaxValue else opts.takeOnly.value))
      TimeUtil.snapshot("test docs: " + testDocs.size)
      TimeUtil.snapshot("Preprocessing data")
      PreProcess.init(opts.parseModel.value, opts.posModel.value)
    } else {
      // In the cache branch only the POS model is set up, not the parse model.
      PreProcess.initPOS(opts.posModel.value)
      trainDocs = Serialization.deserialize(new File(opts.preProcessCacheDir.value + "/train")).toSeq
      TimeUtil.snapshot("train docs: " + trainDocs.size)
      testDocs = Serialization.deserialize(new File(opts.preProcessCacheDir.value + "/test")).toSeq
      (trainDocs ++ testDocs).foreach(d => ACELoader.fromApf(d.attr[ACEFileIdentifier].fileId, d))
      // Both flags are set here, before the process calls below that run in either branch.
      PreProcess.shouldParse = false
      PreProcess.shouldPOS = false
    }
    PreProcess.process(trainDocs)
    TimeUtil.snapshot("Preprocessed train docs")
    PreProcess.process(testDocs)
    TimeUtil.snapshot("Preprocessed test docs")
    // Lexicons are loaded before any variables are added to the documents.
    Lexicons.load(opts.lexiconDir.value)

    trainDocs.foreach(d => addAllVariables(d))
    testDocs.foreach(d => addAllVariables(d))
    // Labels come only from PairwiseMention spans, and each span is read for an NERLabel attribute
    // after addAllVariables has run.
    val trainLabels = trainDocs.flatMap(_.spansOfClass[PairwiseMention].map(_.attr[NERLabel]))
    val testLabels = testDocs.flatMap(_.spansOfClass[PairwiseMention].map(_.attr[NERLabel]))


    // The function tells the LabelList where each label's features live. Train and test labels are
    // pooled, so every ranking below reflects both sets.
    val labelList = new LabelList((label: NERLabel) => label.features)
    (trainLabels ++ testLabels).foreach(labelList += _)

    val infogains = new InfoGain(labelList)
    println(infogains.top(20).mkString)
    println()
    val plig = new PerLabelInfoGain(labelList)
    // One line is printed for each category in NERLabelDomain, holding its twenty highest-gain
    // features.
    NERLabelDomain.values.foreach(label => println(label.category + ": " + plig.top(label, 20)))
    println()

    // Log odds gives a second per-label ranking over the same pooled labels.
    val pllo = new PerLabelLogOdds(labelList)
    NERLabelDomain.values.foreach(label => println(label.category + ": " + pllo.top(label, 20)))
    println()

    TimeUtil.snapshot("Done")
  }
}
