/*
 * Keeps one process-wide record of the SpeexPlayer that is playing, so starting a new one stops
 * the previous one. Players register on start and deregister when their thread ends.
 * removeSpeexDecoder stops whatever is still playing, and all methods synchronize on the single
 * instance.
 */
package cn.mireno.milk.module.im.xmpp.utils.audio;

/**
 * 语音播放管理(单例): 同一时刻只播放一条语音
 * 
 */
public class SpeexManager {

	private static SpeexManager instance;

	/** 正在播放的语音 */
	private SpeexPlayer currentPlayer;

	private SpeexManager() {
	}

	public static synchronized SpeexManager getInstance() {
		if (instance == null) {
			instance = new SpeexManager();
		}
		return instance;
	}

	/**
	 * 逻辑描述: 登记正在播放的语音, 停掉之前那条
	 */
	synchronized void setCurrentPlayer(SpeexPlayer player) {
		if (currentPlayer != null && currentPlayer != player) {
			currentPlayer.stopPlay();
		}
		currentPlayer = player;
	}

	/**
	 * 逻辑描述: 语音播完后注销
	 */
	synchronized void removePlayer(SpeexPlayer player) {
		// Identity check: a player that finishes after being replaced does not clear its
		// successor.
		if (currentPlayer == player) {
			currentPlayer = null;
		}
	}

	/**
	 * 逻辑描述: 停止正在播放的语音并释放解码器(离开聊天窗口时)
	 */
	public synchronized void removeSpeexDecoder() {
		if (currentPlayer != null) {
			currentPlayer.stopPlay();
			currentPlayer = null;
		}
	}
}
