/*
 * Captures 8 kHz mono 16-bit audio from the microphone one Speex frame at a time on whatever
 * thread runs it. Each frame is encoded and written as a packet to an Ogg file, and every five
 * frames the loudness is reported in decibels. setRecording(true) must come before run, since the
 * loop runs only while the flag is set, and setRecording(false) stops it. The listener's stop is
 * called whenever run ends, failure included.
 */
package cn.mireno.milk.module.im.xmpp.utils.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.minovel.lib.log.Logger;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * 录音: 从麦克风录音(8kHz 单声道 16位), 用Speex编码写成.spx(Ogg)文件, 并回调音量
 * 
 */
public class SpeexRecorder implements Runnable {

	private static final String TAG = SpeexRecorder.class.getSimpleName();
	/** 采样率 */
	static final int SAMPLE_RATE = 8000;
	/** 窄带模式 */
	static final int MODE_NB = 0;
	/** 编码质量 0-10 */
	private static final int QUALITY = 6;
	/** 每多少帧(每帧20毫秒)回调一次音量 */
	private static final int DB_FRAMES = 5;

	private volatile boolean isRecording;
	private String fileName;
	private OnDBComputeListener onDBComputeListener;

	public SpeexRecorder(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public void run() {
		SpeexEncoder encoder = new SpeexEncoder();
		encoder.init(MODE_NB, QUALITY, SAMPLE_RATE, 1);
		int frameSize = encoder.getFrameSize();
		short[] frame = new short[frameSize];
		// Sized at two bytes per input sample, the raw PCM size of one frame.
		byte[] encoded = new byte[frameSize * 2];

		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// At least ten frames of PCM, so short delays in reading don't overflow the recorder; with
		// a 160-sample narrowband frame that is 3200 bytes.
		bufferSize = Math.max(bufferSize, frameSize * 2 * 10);
		AudioRecord recordInstance = null;
		OggSpeexWriter writer = new OggSpeexWriter(MODE_NB, SAMPLE_RATE, 1, 1, false);
		try {
			writer.open(fileName);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);
			recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			recordInstance.startRecording();

			double sum = 0;
			int frames = 0;
			while (isRecording) {
				int read = 0;
				// A read may return fewer samples than asked, so this keeps reading until one full
				// frame is filled or recording is stopped.
				while (read < frameSize && isRecording) {
					int n = recordInstance.read(frame, read, frameSize - read);
					if (n < 0) {
						throw new IllegalStateException("AudioRecord.read: " + n);
					}
					read += n;
				}
				// A partial frame left after a stop is dropped, not encoded.
				if (read < frameSize) {
					break;
				}
				for (int i = 0; i < frameSize; i++) {
					// Squared samples accumulate across frames to give the mean energy below.
					sum += (double) frame[i] * frame[i];
				}
				if (++frames == DB_FRAMES) {
					// Mean square over five frames, e.g. five frames of 160 samples divide the sum
					// by 800.
					computeDb(sum / (frameSize * DB_FRAMES));
					sum = 0;
					frames = 0;
				}
				encoder.processData(frame, 0, frameSize);
				int size = encoder.getProcessedData(encoded, 0);
				if (size > 0) {
					writer.writePacket(encoded, 0, size);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "录音失败", e);
		} finally {
			if (recordInstance != null) {
				// stop is called only while recording, so a recorder that never started is just
				// released.
				if (recordInstance.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recordInstance.stop();
				}
				recordInstance.release();
			}
			try {
				writer.close();
			} catch (Exception e) {
				Logger.e(TAG, "录音文件关闭失败", e);
			}
			// Cleared here so isRecording reads false after an error, not only after an explicit
			// stop.
			isRecording = false;
			if (onDBComputeListener != null) {
				onDBComputeListener.stop();
			}
		}
	}

	/**
	 * 由平均能量算出分贝(0 ~ 约90)
	 */
	private void computeDb(double meanSquare) {
		if (onDBComputeListener != null) {
			// 10·log10 of the mean square; silence or values up to 1 give 0, and a constant
			// full-scale 32767 gives about 90.
			double dB = meanSquare > 1 ? 10 * Math.log10(meanSquare) : 0;
			onDBComputeListener.computerDb(dB);
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean isRecording) {
		this.isRecording = isRecording;
	}

	public void setOnDBComputeListener(OnDBComputeListener onDBComputeListener) {
		this.onDBComputeListener = onDBComputeListener;
	}

	/**
	 * 音量回调
	 */
	public interface OnDBComputeListener {
		/** 录音结束 */
		void stop();

		/** 当前音量(分贝) */
		void computerDb(double dB);
	}
}
