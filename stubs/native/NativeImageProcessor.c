/* Stand-in for the photo-filter library's native part: empty, so System.loadLibrary("NativeImageProcessor") succeeds; the stand-in filters do their pixel work in Java. */
