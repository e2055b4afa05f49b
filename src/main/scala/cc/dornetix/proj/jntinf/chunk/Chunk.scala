/*
 * Adds OpenNLP phrase-chunk labels to every token of a factorie Document, storing each label as a
 * ChunkTag attribute. The shared chunker loads lazily on the first process call, and tokens must
 * already carry PosTag attributes, which is why main runs POS first.
 */
package cc.dornetix.proj.jntinf.chunk

import java.io.{File, FileInputStream}

import cc.factorie.app.nlp.Document
import cc.dornetix.proj.jntinf.data.ACELoader
import cc.dornetix.proj.jntinf.pos.{POS, PosTag}
import opennlp.tools.chunker.{ChunkerME, ChunkerModel}

class ChunkTag(val value: String)

object Chunk {

  /**
   * Stays null until load runs, so process can tell whether the model still needs loading.
   */
  var chunker: ChunkerME = null

  def load(modelDir: String = "/data/exampleuser/jntinf/models/chunk/en-chunker.bin") {
    val in = new FileInputStream(modelDir)
    chunker = new ChunkerME(new ChunkerModel(in))
    in.close()
  }

  def process(document: Document): Unit = {
    if (chunker == null) {
      println("loading Chunker model...")
      load()
    }
    for(sentence <- document.sentences if sentence.length > 0) {
      // Words and POS tags go in as parallel arrays, so chunks(i) labels the i-th token.
      val chunks = chunker.chunk(sentence.map(token => token.string).toArray, sentence.map(token => token.attr[PosTag].value).toArray)
      for((token, chunk) <- sentence.zip(chunks).filter(tuple => tuple != null)) token.attr += new ChunkTag(chunk)
    }
  }

  def main(args: Array[String]) {
    load()
    // load docs
    val docs = new File(args(0)).listFiles().filter(f => f.getName.endsWith(".apf.xml")).take(2).map(f => ACELoader.fromApf(f.getAbsolutePath))
    POS.process(docs(0))
    process(docs(0))
    docs(0).foreach(t => println(t.attr[ChunkTag].value + " " + t.string))
  }
}
