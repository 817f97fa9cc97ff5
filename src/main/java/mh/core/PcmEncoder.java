/*
 * Contract for a stereo float audio sink: open with format and stream, write frame blocks, then
 * finish.
 */
package mh.core;

import java.io.OutputStream;

/** Low-level PCM output target. */
public interface PcmEncoder {
  void open(int sampleRate, int channels, int kbps, OutputStream output) throws Exception;
  void write(float[] left, float[] right, int frames) throws Exception;
  void finish() throws Exception;
}
