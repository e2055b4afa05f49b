// Stand-in written from this project's callers (persist/Serialization.scala); not the original library.
package org.riedelcastro.mongophony

import java.io.{File, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import org.bson.{BsonBinaryWriter, RawBsonDocument}
import org.bson.codecs.{BsonDocumentCodec, EncoderContext}
import org.bson.io.BasicOutputBuffer

/**
 * Documents of one kind stored as BSON in `dir`: each `+=` appends one document to the file
 * `dir/<k>.bson`, at most `docsPerFile` documents a file (k = 0, 1, ...), and `find()` reads every
 * document back in the order written. Documents already in `dir` are kept and counted.
 */
class BSONCollection[T <: MongoFacade](definition: MongoFacade.MongoDef[T], dir: File, docsPerFile: Int) {
  dir.mkdirs()
  private val codec = new BsonDocumentCodec
  private def file(k: Int) = new File(dir, k + ".bson")
  private def files = Iterator.from(0).map(file).takeWhile(_.exists)
  private var count = files.map(f => documents(f).size).sum

  private def documents(f: File): Seq[RawBsonDocument] = {
    val bytes = Files.readAllBytes(f.toPath)
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var offset = 0
    val result = Seq.newBuilder[RawBsonDocument]
    while (offset < bytes.length) {
      // every BSON document starts with its own length in bytes
      val length = buffer.getInt(offset)
      result += new RawBsonDocument(bytes, offset, length)
      offset += length
    }
    result.result()
  }

  def +=(f: T) {
    val buffer = new BasicOutputBuffer
    codec.encode(new BsonBinaryWriter(buffer), f.bson, EncoderContext.builder.build)
    val out = new FileOutputStream(file(count / docsPerFile), true)
    try out.write(buffer.toByteArray) finally out.close()
    count += 1
  }

  /** Every stored document as a facade, oldest first; files are read as the iterator reaches them. */
  def find(): Iterator[T] = files.flatMap(f => documents(f)).map(raw => definition.wrap(raw.decode(codec)))
}
