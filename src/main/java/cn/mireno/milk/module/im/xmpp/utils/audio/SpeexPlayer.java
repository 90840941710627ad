/*
 * Plays an Ogg Speex file on a new thread. startPlay registers with SpeexManager, then
 * decodeAndPlay reads Ogg pages and rebuilds packets from their segment lengths. The first packet
 * sets up the decoder and AudioTrack, and each packet after the second is decoded into PCM and
 * written. The volatile isPlaying flag is the stop signal. The listener gets onStart once playback
 * begins, onProgressing as a percentage of file bytes read, and onStop when the thread ends,
 * failure included.
 */
package cn.mireno.milk.module.im.xmpp.utils.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.minovel.lib.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.FileInputStream;

import org.xiph.speex.SpeexDecoder;

/**
 * 播放.spx(Ogg Speex)语音: 在后台线程解码并用AudioTrack播放
 * 
 */
public class SpeexPlayer {

	private static final String TAG = SpeexPlayer.class.getSimpleName();

	private String fileName;
	private volatile boolean isPlaying;
	private volatile OnPlayListener onPlayListener;

	public SpeexPlayer(String fileName) {
		this.fileName = fileName;
	}

	public void setOnPlayListener(OnPlayListener onPlayListener) {
		this.onPlayListener = onPlayListener;
	}

	/**
	 * 逻辑描述: 开始播放(异步), 正在播放的其他语音先停止
	 */
	public void startPlay() {
		// Set before the thread starts so the decode loop runs at once; the manager stops any
		// other player first.
		isPlaying = true;
		SpeexManager.getInstance().setCurrentPlayer(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					decodeAndPlay();
				} catch (Exception e) {
					Logger.e(TAG, "播放失败: " + fileName, e);
				} finally {
					// Runs on every exit, exceptions included, so the manager forgets this player
					// and the listener gets onStop.
					isPlaying = false;
					SpeexManager.getInstance().removePlayer(SpeexPlayer.this);
					if (onPlayListener != null) {
						onPlayListener.onStop();
					}
				}
			}
		}, TAG).start();
	}

	/**
	 * 逻辑描述: 停止播放
	 */
	void stopPlay() {
		// Only clears the flag; the decode thread sees it at its next loop check, skips the drain
		// wait and releases the track.
		isPlaying = false;
	}

	/**
	 * 逐页读Ogg, 第一个包是Speex头, 第二个是注释, 其后每包为语音帧
	 */
	private void decodeAndPlay() throws IOException {
		File file = new File(fileName);
		long total = file.length();
		long readBytes = 0;
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		// 27 bytes is the fixed Ogg page header; its byte 26 holds the segment count, each segment
		// up to 255 bytes, and packets are assembled into the 65536-byte buffer.
		byte[] header = new byte[27];
		byte[] segments = new byte[255];
		byte[] packet = new byte[65536];
		int packetSize = 0;
		int packetNo = 0;
		int nframes = 1;
		SpeexDecoder decoder = null;
		byte[] pcm = null;
		AudioTrack track = null;
		long written = 0;
		try {
			while (isPlaying && readFully(in, header, 27)) {
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new IOException("不是Ogg文件: " + fileName);
				}
				// Masking yields 0 to 255 instead of a negative byte value.
				int count = header[26] & 0xff;
				if (!readFully(in, segments, count)) {
					break;
				}
				readBytes += 27 + count;
				for (int i = 0; i < count && isPlaying; i++) {
					int len = segments[i] & 0xff;
					// Segments of one packet are appended at packetSize; a truncated file ends
					// playback here, with finally still releasing the track.
					if (!readFully(in, packet, packetSize, len)) {
						return;
					}
					readBytes += len;
					packetSize += len;
					// A 255-length segment means the packet continues, e.g. segment lengths 255,
					// 255, 10 form one 520-byte packet.
					if (len == 255) {
						// 包未完, 接着读下一段
						continue;
					}
					if (packetNo == 0) {
						// Header fields are read little-endian at fixed offsets: sample rate at
						// 36, mode at 40, channels at 48 and frames per packet at 64, floored at
						// 1.
						int sampleRate = readInt(packet, 36);
						int mode = readInt(packet, 40);
						int channels = readInt(packet, 48);
						nframes = Math.max(1, readInt(packet, 64));
						decoder = new SpeexDecoder();
						decoder.init(mode, sampleRate, channels, true);
						// Room for nframes frames of up to 640 16-bit samples per channel, e.g.
						// mono with one frame gives 2*1*640*1 = 1280 bytes.
						pcm = new byte[2 * channels * 640 * nframes];
						int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
						int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
						// The track buffer holds at least one packet's PCM, so a full write fits.
						track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
								Math.max(bufferSize, pcm.length), AudioTrack.MODE_STREAM);
						track.play();
						if (onPlayListener != null) {
							onPlayListener.onStart();
						}
					} else if (packetNo > 1 && packetSize > 0) {
						// Packet 1 (the comment) is skipped; after the packet is handed to the
						// decoder, processData(false) runs once per further frame so all nframes
						// frames are gathered before reading them out.
						decoder.processData(packet, 0, packetSize);
						for (int f = 1; f < nframes; f++) {
							decoder.processData(false);
						}
						int size = decoder.getProcessedData(pcm, 0);
						if (size > 0) {
							track.write(pcm, 0, size);
							// Counts sample frames, not bytes: 1280 bytes of mono 16-bit PCM add
							// 640, the unit getPlaybackHeadPosition reports.
							written += size / (2 * decoder.getChannels());
						}
						if (onPlayListener != null && total > 0) {
							// Bytes read over file length, e.g. 5000 of 20000 gives 25.
							onPlayListener.onProgressing((int) (readBytes * 100 / total));
						}
					}
					packetNo++;
					packetSize = 0;
				}
			}
			// 等缓冲中的声音播完
			if (track != null) {
				int last = -1;
				int still = 0;
				while (isPlaying) {
					int head = track.getPlaybackHeadPosition();
					// Stops waiting once the play head reaches every written frame, or after the
					// head has stayed still for more than five consecutive 50 ms polls.
					if (head >= written || still > 5) {
						break;
					}
					still = head == last ? still + 1 : 0;
					last = head;
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		} finally {
			in.close();
			if (track != null) {
				// Released in finally, so a format error or early return still frees the audio
				// track.
				track.release();
			}
		}
	}

	private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
		return readFully(in, buffer, 0, length);
	}

	private static boolean readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		int read = 0;
		while (read < length) {
			int n = in.read(buffer, offset + read, length - read);
			// A negative read means end of stream; returning false lets callers stop on a
			// truncated file instead of using a partly filled buffer.
			if (n < 0) {
				return false;
			}
			read += n;
		}
		return true;
	}

	/** 小端整数 */
	private static int readInt(byte[] data, int offset) {
		// Lowest byte first, e.g. bytes 0x40 0x1F 0x00 0x00 give 8000.
		return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) | ((data[offset + 2] & 0xff) << 16) | (data[offset + 3] << 24);
	}

	/**
	 * 播放回调
	 */
	public interface OnPlayListener {
		/**
		 * Each callback runs on the playback thread, not the UI thread.
		 */
		void onStop();

		void onStart();

		void onProgressing(int progress);
	}
}
