/*
 * Checks MotionPhotoWriter at the byte level. compose joins a JPEG and a video into one array, and
 * hasEmbeddedMotion must accept that array but reject a plain or cut-off image. buildName turns a
 * source name into a safe file name. withXmp builds JPEGs carrying a chosen XMP packet, so the
 * tests control both the metadata that detection reads and the metadata that compose replaces.
 */
package com.jaldebex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionPhotoWriterTest {
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 12, 'f', 't', 'y', 'p'};

  @Test
  public void motionIsFoundOnlyInAMarkedJpegThatStillHoldsItsVideo() throws Exception {
    byte[] composed = MotionPhotoWriter.compose(StandIn.JPEG, StandIn.VIDEO);
    assertTrue(MotionPhotoWriter.hasEmbeddedMotion(composed));
    assertFalse(MotionPhotoWriter.hasEmbeddedMotion(StandIn.JPEG));
    assertFalse(MotionPhotoWriter.hasEmbeddedMotion(PNG));
    // Removing the appended bytes leaves the marking without its video, and that must not count as
    // motion.
    assertFalse(MotionPhotoWriter.hasEmbeddedMotion(Arrays.copyOf(composed, composed.length - StandIn.VIDEO.length)));

    // The MicroVideo marking is accepted too; its offset of 12 equals StandIn.VIDEO's length,
    // matching the video appended below.
    byte[] microVideo = withXmp("<x:xmpmeta GCamera:MicroVideo=\"1\" GCamera:MicroVideoOffset=\"12\"/>");
    ByteArrayOutputStream older = new ByteArrayOutputStream();
    older.write(microVideo);
    older.write(StandIn.VIDEO);
    assertTrue(MotionPhotoWriter.hasEmbeddedMotion(older.toByteArray()));
    // A MicroVideo flag of 0 with nothing appended is not motion.
    assertFalse(MotionPhotoWriter.hasEmbeddedMotion(withXmp("<x:xmpmeta GCamera:MicroVideo=\"0\"/>")));
  }

  @Test
  public void composeReplacesTheImagesXmpAndAppendsTheVideo() throws Exception {
    byte[] composed = MotionPhotoWriter.compose(withXmp("<x:xmpmeta title=\"old\"/>"), StandIn.VIDEO);
    // ISO-8859-1 maps each byte to one char, so string positions equal byte offsets.
    String text = new String(composed, StandardCharsets.ISO_8859_1);
    // Equal first and last positions mean the namespace appears at most once, so the old XMP
    // segment was replaced, not kept beside the new one.
    assertEquals(text.indexOf("http://ns.adobe.com/xap/1.0/"), text.lastIndexOf("http://ns.adobe.com/xap/1.0/"));
    assertFalse(text.contains("old"));
    // Length 12 is the byte count of StandIn.VIDEO.
    assertTrue(text.contains("Item:Semantic=\"MotionPhoto\" Item:Length=\"12\""));
    assertArrayEquals(StandIn.VIDEO, Arrays.copyOfRange(composed, composed.length - 12, composed.length));
    assertTrue(MotionPhotoWriter.hasEmbeddedMotion(composed));

    assertThrows(IOException.class, () -> MotionPhotoWriter.compose(PNG, StandIn.VIDEO));
    assertThrows(IOException.class, () -> MotionPhotoWriter.compose(StandIn.JPEG, StandIn.JPEG));
  }

  @Test
  public void namesLoseTheirExtensionAndUnsafeCharacters() {
    // Only the extension is dropped before the suffix is added: "IMG_0001.HEIC" plus "_live.jpg"
    // gives "IMG_0001_live.jpg".
    assertEquals("IMG_0001_live.jpg", MotionPhotoWriter.buildName("IMG_0001.HEIC", "_live.jpg"));
    // Both "/" and ":" become "_" and ".mov" is dropped.
    assertEquals("a_b_c.mp4", MotionPhotoWriter.buildName("a/b:c.mov", ".mp4"));
    // An empty name falls back to "keepsake".
    assertEquals("keepsake.jpg", MotionPhotoWriter.buildName("", ".jpg"));
  }

  // The test JPEG with an XMP segment of its own.
  private static byte[] withXmp(String xmp) {
    // An XMP APP1 body is the namespace, a NUL byte, then the packet.
    byte[] body = ("http://ns.adobe.com/xap/1.0/\0" + xmp).getBytes(StandardCharsets.ISO_8859_1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(StandIn.JPEG, 0, 2);
    out.write(0xFF);
    out.write(0xE1);
    // The big-endian length counts its own two bytes plus the body, so a 40-byte body gives 0x00
    // then 0x2A.
    out.write((body.length + 2) >> 8);
    out.write((body.length + 2) & 0xFF);
    out.write(body, 0, body.length);
    // The segment sits after the image's first two bytes, and the rest of StandIn.JPEG follows
    // unchanged.
    out.write(StandIn.JPEG, 2, StandIn.JPEG.length - 2);
    return out.toByteArray();
  }
}
