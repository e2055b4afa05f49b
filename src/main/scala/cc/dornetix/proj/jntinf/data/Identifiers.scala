package cc.dornetix.proj.jntinf.data

/** The source of a document: the APF path for ACE, the .ttt path for ReACE. */
class ACEFileIdentifier(val fileId: String)

/** On each ACE mention's attr: the entity_mention ID and its LDCTYPE (NAM, NOM, PRO, ...). */
class ACEMentionIdentifiers(val mId: String, val ldcType: String)

/** On each ACE entity's attr: the entity ID, TYPE and SUBTYPE. */
class ACEEntityIdentifiers(val eId: String, val eType: String, val eSubtype: String)

/** On each ReACE mention's attr, from its M line; headEnd is the head's document token index. */
class ReACEMentionIdentifiers(val mId: Option[String], val eId: Option[String], val nam: Boolean, val headEnd: Option[Int], val mType: String, val mSubType: String)
