/*
 * The picker chooses this shadow under native graphics from API 28 on, and Robolectric's
 * ShadowImageReader otherwise.
 */
package com.melritec.nsh;

// Stands in for the device's ImageReader where Robolectric's native one falls short: its reader
// always has another image, so acquireLatestImage (which drains the queue) never returns. Here it
// returns the next image; all else is Robolectric's native ImageReader (legacy mode keeps its own).

import android.media.Image;
import android.media.ImageReader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeImageReader;

@Implements(value = ImageReader.class, minSdk = 28, isInAndroidSdk = false,
    shadowPicker = ImageReaderShadow.Picker.class, callNativeMethodsByDefault = true)
public class ImageReaderShadow extends ShadowNativeImageReader {
  @RealObject private ImageReader reader;

  @Implementation protected Image acquireLatestImage() {
    return reader.acquireNextImage();
  }

  public static final class Picker extends GraphicsShadowPicker<Object> {
    public Picker() {
      super(ShadowImageReader.class, ImageReaderShadow.class);
    }

    @Override protected int getMinApiLevel() {
      return 28;
    }
  }
}
