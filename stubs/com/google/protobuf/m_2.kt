// Stand-in for protobuf's byte string, under the name that no registry serves.
package com.google.protobuf

/**
 * Stand-in for an immutable string of [bytes].
 */
class m_2(val bytes: ByteArray)
