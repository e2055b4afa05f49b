// Stand-in written from this project's callers (persist/Serialization.scala); not the original library.
package org.riedelcastro.mongophony

import org.bson.{BsonArray, BsonDocument, BsonInt32, BsonString}
import scala.collection.JavaConverters._

/**
 * A typed view of one BSON document. Subtypes declare their fields as attributes; `attr := value`
 * sets a field and `attr()` reads it back.
 */
trait MongoFacade {
  var bson = new BsonDocument

  class StringAttr(val name: String) {
    def :=(value: String) { bson.put(name, new BsonString(value)) }
    def apply(): String = bson.getString(name).getValue
  }

  class IntAttr(val name: String) {
    def :=(value: Int) { bson.put(name, new BsonInt32(value)) }
    def apply(): Int = bson.getInt32(name).getValue
  }

  /** A list of nested documents, each read back as a facade of `definition`. */
  class ComplexListAttr[T <: MongoFacade](val name: String, definition: MongoFacade.MongoDef[T]) {
    def :=(values: TraversableOnce[T]) { bson.put(name, new BsonArray(values.map(_.bson: org.bson.BsonValue).toList.asJava)) }
    def apply(): Seq[T] = bson.getArray(name).getValues.asScala.map(v => definition.wrap(v.asDocument)).toList
  }
}

object MongoFacade {
  /** Makes facades of one kind: `factory` is evaluated anew for every facade. */
  class MongoDef[T <: MongoFacade](factory: => T) {
    def facade(): T = factory

    /** A new facade whose "_id" is `id`. */
    def create(id: String): T = {
      val f = facade()
      f.bson.put("_id", new BsonString(id))
      f
    }

    private[mongophony] def wrap(document: BsonDocument): T = {
      val f = facade()
      f.bson = document
      f
    }
  }
}
