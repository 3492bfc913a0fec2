/*
 * Checks two asset helpers of Utilities under Robolectric. AssetFileToString gives an asset's text
 * with its lines joined, and AssetFilePath copies an asset into the cache directory and returns
 * the copy's path. Both throw IOException for an asset that does not exist.
 */
package evvinor.android.roboshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.evmenix.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void anAssetsTextHasItsLinesJoined() throws Exception {
    assertEquals("first linesecond linethird", Utilities.AssetFileToString(app, "texts/lines.txt"));
    assertThrows(IOException.class, () -> Utilities.AssetFileToString(app, "texts/missing.txt"));
  }

  @Test
  public void anAssetIsCopiedToTheCache() throws Exception {
    // The copy goes into cache/pepper, so that folder is made first.
    new File(app.getCacheDir(), "pepper").mkdirs();
    String path = Utilities.AssetFilePath(app, "pepper/pepper-avatar-spam.jpg");

    assertEquals(new File(app.getCacheDir(), "pepper/pepper-avatar-spam.jpg").getPath(), path);
    // The copy must hold the same bytes as the asset it came from.
    try (InputStream asset = app.getAssets().open("pepper/pepper-avatar-spam.jpg")) {
      assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(path).toPath()));
    }
    assertThrows(IOException.class, () -> Utilities.AssetFilePath(app, "pepper/missing.jpg"));
  }
}
