/*
 * Trains and evaluates a classifier that assigns an NER label to each pairwise mention. It reads
 * the options, loads and preprocesses the datasets, and attaches NER variables to every document.
 * It then splits each dataset into train, test and dev parts and builds one training piece per
 * training mention. The weights are fitted with L-BFGS under L2 regularization and the model is
 * saved. Finally, each split is scored by loopy-BP marginals, with results printed to the console
 * and written to the output file.
 */
package cc.dornetix.proj.jntinf.ner

import java.io.PrintWriter

import cc.factorie.app.nlp.Document
import cc.factorie.util.{DefaultCmdOptions, CmdOptions}
import cc.factorie.TemplateModel
import cc.dornetix.proj.jntinf.data.{PreProcess, Lexicons}
import cc.factorie.app.nlp.coref.PairwiseMention
import scala.collection.mutable
import NERVariables._
import cc.factorie.bp.{ParallelTrainer, L2Regularizer, ModelPiece, Piece}
import cc.factorie.optimize.LimitedMemoryBFGS
import cc.dornetix.user.sameer.util.TimeUtil

object NERTrainer
{
  def main(args: Array[String]) {
    object opts extends CmdOptions with DefaultCmdOptions {
      val dataDir = new CmdOption("dataDir", "/Users/jdoe/data/ace/reace/data/reACE2004/", "ner.train.dataDir", "Directory containing ReACE files")
      val modelDir = new CmdOption("modelDir", "/Users/jdoe/tmp/jntinf/models/ner/", "ner.train.modelDir", "Directory containing the resulting model")
      val iterations = new CmdOption("iterations", 15, "ner.train.iterations", "Number of iterations of training.")
      val takeOnly = new CmdOption("takeOnly", -1, "ner.train.takeOnly", "Number of docs to read. (<0 for all)")
      val seed = new CmdOption("seed", 0, "ner.train.seed", "Seed for the random number generator.")
      val outputFile = new CmdOption("outputFile", "/Users/jdoe/tmp/ner-train.out", "ner.train.outputFile", "File to output the results")
      val parseModel = new CmdOption("parseModel", "resources/ParseModel", "data.preprocess.parseModel", "Model for Parsing")
      val posModel = new CmdOption("posModel", "pos-model", "data.preprocess.posModel", "Model for POS labeling")
      val regularizer = new CmdOption("regularizer", 10.0, "ner.train.regularizer", "SigmaSq for L2-regularization (lower value for higher impact).")
      val lexiconDir = new CmdOption("lexiconDir", "models/lexicons", "", "Lexicons for NER features")
      val preProcessCacheDir = new CmdOption("preProcessCacheDir", "null", "", "Lexicons for NER features")
      val trainSplit = new CmdOption("trainSplit", 0.6, "ner.train.split", "Ratio of the documents to take as training")
      val useReACE = new CmdOption("reACE", false, "data.useReACE", "Whether the input data is ReACE or not (its ACE)")
      val coarseNER = new CmdOption("coarseNER", false, "data.coarse", "Whether to use coarse labels or fine labels")
    }

    opts.parse(args)
    // The seed is set before any data is loaded or weights are initialized, so the random starting
    // weights can be reproduced.
    cc.factorie.randomSeed = opts.seed.value
    // These global flags are assigned before loading and before variables are added, which are the
    // steps that run after them.
    PreProcess.useReAce = opts.useReACE.value
    NERVariables.coarseLabels = opts.coarseNER.value

    TimeUtil.init

    val datasets = PreProcess.loadAndPreProcess(opts.dataDir.value, opts.preProcessCacheDir.value, opts.posModel.value, opts.parseModel.value)
    Lexicons.load(opts.lexiconDir.value)
    
    // Labels are attached to every document in every dataset, not just the training ones, because
    // evaluation later reads m.attr[NERLabel] on the dev and test mentions too.
    datasets.foreach(data => data.foreach(NERVariables.addAllVariables(_)))
    TimeUtil.snapshot("NER Domain : " + NERLabelDomain.size)

    // split each dataset into training, test and dev (the rest)
    val numsTrain = datasets.map(data => (data.length*opts.trainSplit.value).toInt)
    // For example, 101 docs with trainSplit 0.6 give train 60 (from 60.6), test 20 (from 20.2) and
    // dev 21, so dev absorbs the rounding remainder.
    val numsTest  = datasets.map(data => (data.length*(1.0-opts.trainSplit.value)/2.0).toInt)
    val numsDev   = for (i <- 0 until datasets.length) yield datasets(i).length - numsTrain(i) - numsTest(i)

    // A non-negative takeOnly caps each dataset's train count, not the total; the test and dev
    // offsets still use numsTrain.
    val trainDocs = (0 until datasets.length).foldLeft(Seq.empty[Document])((docs,i) => docs ++ datasets(i).take(if(opts.takeOnly.value < 0) numsTrain(i) else math.min(opts.takeOnly.value, numsTrain(i))))
    val testDocs  = (0 until datasets.length).foldLeft(Seq.empty[Document])((docs,i) => docs ++ datasets(i).drop(numsTrain(i)).take(numsTest(i)))
    val devDocs   = (0 until datasets.length).foldLeft(Seq.empty[Document])((docs,i) => docs ++ datasets(i).drop(numsTrain(i) + numsTest(i)))

    TimeUtil.snapshot("num train : " + trainDocs.size + ", " + numsTrain)
    TimeUtil.snapshot("num test  : " + testDocs.size  + ", " + numsTest)
    TimeUtil.snapshot("num dev   : " + devDocs.size   + ", " + numsDev)

    val model = NERModel.model
    // initialize weights randomly
    NERModel.templates.map(_.weights).foreach(w => {
      // Each weight starts uniform in [-0.00005, 0.00005), so no feature begins exactly at zero.
      for (i <- 0 until w.size) w(i) = (cc.factorie.random.nextDouble() - 0.5) * 0.0001
    })

    // one training piece per mention in the training docs
    val pieces = new mutable.ArrayBuffer[Piece]
    for (doc <- trainDocs; m <- doc.spansOfClass[PairwiseMention])
    {
      val nl = m.attr[NERLabel]
      // The mention's own label is both the only variable inferred and the labeled target, and
      // inference runs a single loopy-BP iteration over the piece's factor graph.
      pieces += ModelPiece(model = model,
                           vars  = Seq(nl),
                           tfs   = NERModel.templates,
                           infer = (fg) => { new cc.factorie.bp.InferencerBPWorker(fg).inferLoopyBP(1) },
                           lOpt  = Seq(nl))
    }

    TimeUtil.snapshot("Starting training")
    // ParallelTrainer combines the pieces into an objective over the weights of NERModel.lt, and
    // the mixed-in regularizer penalizes them using sigmaSq.
    val optimizer = new LimitedMemoryBFGS(new ParallelTrainer(pieces, Seq(NERModel.lt)) with L2Regularizer {
      def sigmaSq = opts.regularizer.value
    })

    // There are two successive calls, each capped at the same iteration count, and the second
    // starts from the weights left by the first.
    optimizer.optimize(opts.iterations.value)
    optimizer.optimize(opts.iterations.value)

    TimeUtil.snapshot("Saving the model")
    // The model is saved before evaluation, so writing the output file cannot affect what is
    // stored.
    model.save(opts.modelDir.value)

    // Evaluate
    TimeUtil.snapshot("Evaluating")
    // PrintWriter on a file name creates the file or truncates an existing one.
    val writer = new PrintWriter(opts.outputFile.value)
    println("--- TRAIN ---"); writer.println("--- TRAIN ---")
    evaluate(model, trainDocs, writer)
    println("--- DEV ---");   writer.println("--- DEV ---")
    evaluate(model, devDocs, writer)
    println("--- TEST ---");  writer.println("--- TEST ---")
    evaluate(model, testDocs, writer)
    writer.flush(); writer.close()

    TimeUtil.snapshot("Done")
  }

  /**
   * Builds a sum-product lattice over each mention's label alone, runs one BP iteration and stores
   * the resulting marginal on the label. NERVariables.evaluate then scores every document's labels
   * and writes the results through the given writer.
   */
  def evaluate(model: TemplateModel, docs: Seq[Document], writer: PrintWriter) {
    for (doc <- docs; m <- doc.spansOfClass[PairwiseMention]) {
      val nl = m.attr[NERLabel]
      val fg = new cc.factorie.bp.LatticeBP(model, vars = Set(nl)) with cc.factorie.bp.SumProductLattice
      new cc.factorie.bp.InferencerBPWorker(fg).inferLoopyBP(1)
      nl.setMarginal(fg.node(nl).marginal)
    }
    NERVariables.evaluate(docs, writer)
  }
}
