/*
 * Chooses which string hash function native code applies to a token when building tuples or
 * fingerprints.
 */
package com.ixlevan.simhash;

public enum ShHashType {
    HASH_TYPE_FNV,
    HASH_TYPE_FNV1,
    HASH_TYPE_RS,
    HASH_TYPE_JS,
    HASH_TYPE_ELF,
    HASH_TYPE_BKDR,
    HASH_TYPE_SDBM,
    HASH_TYPE_DJB,
    HASH_TYPE_DEK,
    HASH_TYPE_BP,
    HASH_TYPE_AP
}
