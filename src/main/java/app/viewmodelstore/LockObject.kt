/*
 * Declares an empty class with no state or members of its own.
 */
package app.viewmodelstore

class LockObject
