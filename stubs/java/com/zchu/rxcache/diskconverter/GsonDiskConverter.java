// Stand-in for RxCache (com.zchu.rxcache), which no registry serves.
package com.zchu.rxcache.diskconverter;

/**
 * Marks that disk entries are stored as Gson JSON. The stand-in RxCache only records its settings
 * and never reads or writes the disk, so this converter has no methods.
 */
public class GsonDiskConverter {
}
