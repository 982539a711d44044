/*
 * Wraps one MediaRecorder per recording: start creates and starts it, stop ends and releases it,
 * and getAmplitude polls it in between. recorder is null whenever nothing is recording. Failures
 * in prepare, start or stop release the recorder and surface as IOException.
 */
package com.ixnozo.common;

import android.media.MediaRecorder;

import com.ixnozo.Activity.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone as AMR into the app's files directory, at the given relative path.
 */
public class AudioRecorder {

    private final String path;
    private MediaRecorder recorder;

    public AudioRecorder(String relativePath) {
        // The absolute path is resolved once, under the app's files directory.
        this.path = new File(MyApplication.getInstance().getFilesDir(), relativePath).getAbsolutePath();
    }

    public void start() throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent folders are created first so the output file can be opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // MediaRecorder needs this order: source, output format, encoder, file, then prepare and
        // start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            release();
            throw e;
        } catch (RuntimeException e) {
            release();
            throw new IOException(e);
        }
    }

    /**
     * Ends the recording and frees the recorder. A recording too short to hold data throws.
     */
    public void stop() throws IOException {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            release();
        }
    }

    /**
     * Largest amplitude (0 to 32767) since the last call; 0 when not recording.
     */
    public double getAmplitude() {
        // Read once into a local, so the null check and the call use the same object.
        MediaRecorder current = recorder;
        if (current == null) {
            return 0;
        }
        try {
            return current.getMaxAmplitude();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
