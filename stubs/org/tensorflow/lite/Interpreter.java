// Stand-in for TensorFlow Lite's Interpreter (its native runtime does not load on the JVM): it
// takes a model and options but runs no model, so the output buffers that the caller hands in
// stay as they were given.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public class Interpreter implements AutoCloseable {

    /**
     * Any buffer is accepted, while TensorFlow Lite throws for an invalid model.
     */
    public Interpreter(ByteBuffer model, Options options) {
    }

    public void run(Object input, Object output) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
    }

    @Override
    public void close() {
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }
}
