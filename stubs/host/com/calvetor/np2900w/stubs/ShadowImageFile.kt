/*
 * STAND-IN for the host's image decoder, in part: on SDK 35 ImageDecoder.createSource(File) decodes
 * through a file descriptor, which Robolectric's own ImageDecoder shadow (the app's host here) does
 * not read, so a picture file gave no decoder. This shadow reads the file's bytes and hands them to
 * Robolectric's decoder for bytes; in native graphics mode Robolectric's native decoder stays.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.calvetor.np2900w.stubs

import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.GraphicsShadowPicker
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowNativeImageDecoder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(value = ImageDecoder::class, shadowPicker = ShadowImageFile.Picker::class)
class ShadowImageFile : ShadowImageDecoder() {
    class Picker : GraphicsShadowPicker<Any>(ShadowImageFile::class.java, ShadowNativeImageDecoder::class.java)

    companion object {
        /** The descriptor is the caller's: it is read from where it stands and not closed. */
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder {
            val bytes = FileInputStream(fd).readBytes()
            return ReflectionHelpers.callStaticMethod(ShadowImageDecoder::class.java, "nCreate",
                ClassParameter.from(ByteArray::class.java, bytes), ClassParameter.from(Int::class.javaPrimitiveType, 0),
                ClassParameter.from(Int::class.javaPrimitiveType, bytes.size),
                ClassParameter.from(Boolean::class.javaPrimitiveType, preferAnimation),
                ClassParameter.from(ImageDecoder.Source::class.java, src))
        }
    }
}
