/*
 * Declares an Inferencer class with no members or constructor parameters.
 */
package cc.dornetix.proj.jntinf.bp

class Inferencer {

}
