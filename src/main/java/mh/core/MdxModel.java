package mh.core;

/** An engine that runs the MDX-Net model on a spectrogram tensor. */
public interface MdxModel {

    void open(String modelPath, int threads, String backend) throws Exception;

    /**
     * Mdx passes both arrays sized 4*2048*256, in the stft layout.
     */
    void run(float[] spec, float[] out) throws Exception;

    default void enableDiagnostics(boolean on) {}

    default String diagnostics() {
        return "";
    }

    void close();
}
