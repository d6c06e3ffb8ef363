/*
 * Stand-in for the "opencv_java4" native library that lxGesture loads first, which can't be had
 * here. The Java side only loads it and calls nothing in it, so this library is empty.
 */
