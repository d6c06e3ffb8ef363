/*
 * Stand-in for the vendor's "lxffmpeg" native library, which can't be had. The Java side only
 * loads it (System.loadLibrary) before lxjlPro and lgAVPlayer and calls nothing in it, so this
 * library is empty.
 */
