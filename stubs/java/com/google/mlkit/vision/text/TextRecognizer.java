// Stand-in for ML Kit's text recognizer: it reads the image with Tesseract off the caller's thread
// and answers through a real play-services Task.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import stubs.Tesseract;

public class TextRecognizer implements Closeable {
    private static final Executor WORKER = Executors.newCachedThreadPool();

    public Task<Text> process(InputImage image) {
        return Tasks.call(WORKER, () -> new Text(Tesseract.read(image.getBitmapInternal())));
    }

    /**
     * This does nothing here; ML Kit's close frees the recognizer.
     */
    @Override
    public void close() {}
}
