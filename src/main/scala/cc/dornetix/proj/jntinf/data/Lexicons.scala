package cc.dornetix.proj.jntinf.data

import java.io.File
import collection.mutable.{HashMap, Map}
import io.Source

object Lexicons {
  /**
   * Unknown words read as an empty Seq without being inserted.
   */
  private val mapping: Map[String, Seq[String]] = new HashMap[String,Seq[String]] withDefaultValue Seq.empty

  def getMemberships(s: String): Seq[String] = mapping(s)

  // every word of a lexicon file is mapped to the file's name
  private def read(f: File) {
    val name = f.getName
    // Keys are trimmed and lowercased; getMemberships looks up its argument unchanged, so callers lowercase it.
    val source = Source.fromFile(f)
    val words = source.getLines().toList.map(_.trim.toLowerCase)
    source.close()
    // A word repeated in a file, or a repeated load, appends the name again.
    for (w <- words) mapping(w) = mapping(w) ++ Seq(name)
  }
  def load(modelDir:String = "models/lexicons") = {
    // listFiles gives null when modelDir is not a readable directory, so foreach then throws.
    val files: Array[File] = new File(modelDir).listFiles()
    print("loading lexicons..")
    files.foreach(read(_))
    println("DONE")
  }

  def main(argv:Array[String]){
    if (argv.size < 1) {
      println("should provide a single directory of OWPL lexicons")
      return
    }
    load(argv(0))
    println("mapping size: " + mapping.size)
    println(getMemberships("Achilles".toLowerCase))
  }
}
