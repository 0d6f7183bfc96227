/*
 * Records microphone audio on its own thread and writes each buffer to the native side. open()
 * sizes a buffer of whole 1024-sample blocks from the platform minimum, reports it to the
 * SyncClock and native settings, and creates the AudioRecord; start() spawns the thread, and
 * stop() asks it to end and polls until it has. The thread reads continuously but writes only
 * while recording is on and the clock keeps the buffer. mLocker shares the recording flag,
 * counters and mute buffer between the thread and control calls.
 */
package com.ss.aivsp;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

public class MICSource extends AVSource implements Runnable {

	private static final String TAG = MICSource.class.getSimpleName();
	
	private boolean mIsRecording = false;
	private boolean mIsMute = false;
	private AVMediaInfo mMediaInfo;
	private Thread mThread;
	private AudioRecord mAudioRecord;
	private int mBufferSize;
	private byte[] mBuffer;
	private byte[] mMuteBuffer;
	
	/**
	 * start sets IS_RUNNING, stop moves it to IS_TOSTOP, and the thread sets IS_STOP when its loop
	 * exits.
	 */
	private volatile int mIsRunning;
	private long mStartTimestamp;
	private long mTotalFrames;
	private Object mLocker = new Object();
	
	private SyncClock mSyncClock;
	
	public static final int IS_STOP = 0;
	public static final int IS_PAUSE = 1;
	public static final int IS_RUNNING = 2;
	public static final int IS_TOSTOP = 3;
	
	public MICSource(AVMediaInfo info, SyncClock syncClock) {
		mSourceType = AVMedia.AV_MIC_SOURCE;
		mMediaInfo = info;
		mSyncClock = syncClock;
	}
	
	public void setMediaInfo(AVMediaInfo info) {
		mMediaInfo = info;
	}

	@Override
	public int open() {
		int ret = create();
		int bytes = AVSampleUtils.getSamplePerBytes(mMediaInfo.getSampleFormat());
		int bufferRate = 1024;
		final int format = mMediaInfo.getSampleFormat() == AVSampleUtils.SAMPLE_16 ?
		    AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		
		final int channel = mMediaInfo.getChannel() == 2 ? 
		    AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		
		mBufferSize = AudioRecord.getMinBufferSize(
		    mMediaInfo.getSampleRate(), channel,
			format);
		
		// Round the samples per buffer up to a multiple of 1024
		bufferRate = (mBufferSize >> (mMediaInfo.getChannel() == 2 ? 1 : 0)) >> 1;
		// Example: a 5000 byte minimum, mono, gives 2500 samples, rounded to 3072; stereo 3584
		// bytes gives 896, below 1024, so 1024 is used. Bytes are then samples times channels
		// times bytes per sample.
		if(bufferRate < 1024) {
			mBufferSize = 1024 * mMediaInfo.getChannel() * bytes;
			bufferRate = 1024;
		} else {
			int d = bufferRate / 1024;
			if(d * 1024 < bufferRate) {
				d += 1;
				bufferRate = d * 1024;
			}
			mBufferSize = bufferRate * mMediaInfo.getChannel() * bytes;
		}
		// Tells the clock how many samples each written buffer holds.
		mSyncClock.setAudioSampleHz(mMediaInfo.getSampleRate(), bufferRate);
		
		ret += setValue(AVSourceUtils.AudioSource_KeyIsSampleFormatSI, 
				AVSampleUtils.getSampleFormat(mMediaInfo.getSampleFormat()));
		ret += setValue(AVSourceUtils.AudioSource_KeyIsSampleRateSI, mMediaInfo.getSampleRate());
		ret += setValue(AVSourceUtils.AudioSource_KeyIsSampleChannelSI, mMediaInfo.getChannel());
		ret += setValue(AVSourceUtils.AudioSource_KeyIsBufferSampleRateSI, bufferRate);
		
		// Any nonzero setValue result fails the open before the native side or recorder is
		// created.
		if(ret != 0) {
			return -1;
		}
		
		ret = super.open();
		if(ret!=0) {
			return -1;
		}
		
		mBuffer = new byte[mBufferSize];
		// Zero-filled, as a new Java array is, and written instead of real audio while muted.
		if(mIsMute) {
			mMuteBuffer = new byte[mBufferSize];
		}
		
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				mMediaInfo.getSampleRate(), channel, format, mBufferSize);
		
		return 0;
	}
	
	@Override
	public void close() {
		super.close();
		mIsRunning = IS_STOP;
		if(mAudioRecord != null) {
			mAudioRecord.release();
		}
		mAudioRecord = null;
		mTotalFrames = 0;
	}
 
    @Override
	public int start() {
    	if(mAudioRecord == null) {
    		AVLogger.e(TAG, "audio record is null");
    		return -1;
    	}
    	
    	super.start();
    	// A new thread per start; counters and the clock reset before it begins.
    	mThread = new Thread(this);
    	mStartTimestamp = 0;
    	mTotalFrames = 0;
    	mIsRunning = IS_RUNNING;
    	mIsRecording = true;
    	mSyncClock.clear();
    	mThread.start();
    	return 0;
    }
    
    @Override
	public void stop() {
    	synchronized (mLocker) {
			if(mIsRunning == IS_RUNNING) {
				mIsRunning = IS_TOSTOP;
			}
		}
    	
    	// Wait for the recording thread to finish
    	while(mIsRunning == IS_TOSTOP) {
			// Polls every 10 ms until the thread's loop exits and sets IS_STOP.
			try {
				Thread.sleep(10);
			} catch (Exception e) {}
 		}
    	
    	super.stop();
    }
    
	public void setRecording(boolean b) {
		synchronized (mLocker) {
			mIsRecording = b;
			if(mIsRecording) {
				mTotalFrames = 0;
				mStartTimestamp = 0;
				mSyncClock.clear();
			}
		}
	}
	
	public int pause() {
		setRecording(false);
		return 0;
	}
	
	public boolean isRecording() {
		return mIsRecording;
	}
	
	public int resume() {
		setRecording(true);
		return 0;
	}
	
	public int getPosition() {
		return 0;
	}
	
	public int getStatue() {
		return 0;
	}
 
	@Override
	public void run() {
		byte[] buffer = null;
		int result = 0;
		mAudioRecord.startRecording();
		while(mIsRunning == IS_RUNNING) {
			// Reading continues while paused, so the recorder keeps being drained when nothing is
			// written.
			result = mAudioRecord.read(mBuffer, 0, mBufferSize);
			if(result > 0) {
				synchronized (mLocker) {
					if(mIsRecording) {
						// The first buffer after start, resume or a rate change anchors the
						// clock's start time.
						if(mTotalFrames == 0) {
							mStartTimestamp = SystemClock.elapsedRealtime();
							mSyncClock.setStartTime(mStartTimestamp);
						}
						
						if(!mIsMute) {
							buffer = mBuffer;
						} else {
							buffer = mMuteBuffer;
						}
						
						// A dropped buffer is read but neither written nor counted.
						if(mSyncClock.isDropAudioFrame()) {
							continue;
						}
						
						result = _writeBuffer(mSafeHandle, buffer, result, mTotalFrames);
						if(result == 0) { //success
							// Counts written buffers, not samples.
							++mTotalFrames;
							mSyncClock.setAudioFrames(mTotalFrames);
						} else if(result == 1) { //full
							mSyncClock.setAudioFulled(true);
						}
					}
				}
			}
		}	
		mAudioRecord.stop();
		mIsRunning = IS_STOP;
	}
	
	@Override
	public void onError(int message, int value) {
		// A video rate change restarts audio counting and clears the clock as well.
		if(OnErrorListener.CHANGE_VIDEO_RATE == message) {
			synchronized (mLocker) {
				mTotalFrames = 0;
				mStartTimestamp = 0;
				mSyncClock.clear();
			}
		}
	}
	
	public void setIsMute(boolean mute) {
		// Under the lock, so the recording thread sees mute only with its buffer.
		synchronized (mLocker) {
			mIsMute = mute;
			if(mIsMute) {
				// Before open no buffer exists yet; open then allocates the mute buffer itself.
				if(mMuteBuffer == null && mBuffer != null) {
					mMuteBuffer = new byte[mBufferSize];
				}
			}
		}
	}
	
	public boolean isMute() {
		return mIsMute;
	}
	
	@Override
	protected long createSafe() {
		return _createSafe();
	}

	@Override
	protected long getGeneral(long handle) {
		return _getGeneral(handle);
	}
	
	private final static native long _createSafe();
	private final static native long _getGeneral(long handle);
	private final native int _writeBuffer(long handle, byte[] buffer, int len, long fc);
}
