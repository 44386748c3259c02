/*
 * Stand-in for the camera device under Robolectric. CameraCaptureActivity keeps calling CameraX:
 * ProcessCameraProvider.getInstance completes at once, binding and unbinding succeed without a
 * camera, and ImageCapture.takePicture writes the JPEG that the run supplies in [picture] into the
 * requested file, then reports onImageSaved on the given executor. With no picture supplied it
 * reports onError, as a device without a camera would.
 */
package com.example.host

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
class ShadowProcessCameraProviderCompanion {
    @Implementation
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
        val provider = ReflectionHelpers.callConstructor(
            ProcessCameraProvider::class.java,
            ClassParameter(Class.forName("androidx.camera.lifecycle.LifecycleCameraProviderImpl"), null)
        )
        return Futures.immediateFuture(provider)
    }
}

@Implements(ProcessCameraProvider::class)
class ShadowProcessCameraProvider {
    @Implementation
    fun unbindAll() {}

    @Implementation
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera? = null
}

@Implements(ImageCapture::class)
class ShadowImageCapture {
    @Implementation
    fun takePicture(options: ImageCapture.OutputFileOptions, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        val source = picture
        executor.execute {
            if (source == null || !source.exists()) {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "Aucune caméra disponible", null))
            } else {
                val output = checkNotNull(options.file)
                source.copyTo(output, overwrite = true)
                callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(output)))
            }
        }
    }

    companion object {
        /** The JPEG that the next shutter press "takes". */
        @JvmStatic
        var picture: File? = null

        @JvmStatic
        @Resetter
        fun reset() {
            picture = null
        }
    }
}
