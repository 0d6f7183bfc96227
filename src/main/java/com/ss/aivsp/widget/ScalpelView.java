/*
 * A debug overlay that shows one source URL line, a row of seven log-level toggles, a CPU and
 * live-video line, and one line per QoS node. open() builds all of these children and must run
 * before start(), stop() or flushQosInfo(), because it creates the handler and fetches the QoS
 * collector they use. start() posts a message that the inner handler answers by redrawing and then
 * reposting itself every second. stop() removes the pending message, which ends the loop. Toggle
 * clicks flip a per-instance flag and pass it to AVLogger.
 */
package com.ss.aivsp.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.aivsp.AIVSPer;
import com.ss.aivsp.AVLogger;
import com.ss.aivsp.AVMedia;
import com.ss.aivsp.QosGlean;
import com.ss.aivsp.QosNode;
import com.ss.aivsp.utils.CPUInfo;

import java.util.LinkedList;

public class ScalpelView extends LinearLayout implements View.OnClickListener {
    /**
     * The label, colour and on-flag arrays are parallel, indexed by log level 0 to 6, and the
     * toggle views carry that index as their tag.
     */
    private static final String[] mTagLabel = {" V", " D", " I", " T", " K", " W", " E"};     //verbose,debug,info,trace,key,warn,error
    private static final int[] mTagColor = {0xff0000ff, 0xff613030, 0xff000000, 0xff467500, 0xff584B00, 0xff616161, 0xffff0000};
    private final boolean[] mLogOn = {false, false, false, false, true, true, true};

    /**
     * Holds one view per QoS node, each tagged with its node so that showQosInfo() can read the
     * node back from the view.
     */
    private LinkedList<TextView> mTextViews = new LinkedList<>();
    private QosGlean mQosGlean;
    private AIVSPer mAIVSPer;
    private String mUrl;
    private TextView mUrlTextView;
    private TextView mCurrentInfo;
    private InfosHandle mHandle;
    private static final int MSG_IS_FLUSH_INFO = 1;
    private QosNode mLiveNode;

    public void setUrl(String url) {
        mUrl = url;
    }

    public ScalpelView(Context context) {
        super(context);
    }

    public ScalpelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears and rebuilds every child on each call, while an existing handler is kept. The URL
     * line appears only if setUrl() was given a non-null value beforehand.
     */
    public void open(AIVSPer aivsper) {
        if (null == mHandle) {
            mHandle = new InfosHandle();
        }
        mTextViews.clear();
        removeAllViews();
        // A single LayoutParams instance is shared by every child view.
        LayoutParams textViewLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (mUrl !=null) {
            mUrlTextView = new TextView(getContext());
            mUrlTextView.setTextColor(0xffff0000);
            mUrlTextView.setTextSize(16);
            mUrlTextView.setLayoutParams(textViewLp);
            mUrlTextView.setText(mUrl);
            addView(mUrlTextView);
        }

        LinearLayout ll = new LinearLayout(getContext());
        ll.setLayoutParams(textViewLp);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        addView(ll);
        for (int i=0; i<mTagLabel.length; i++) {
            TextView textView = new TextView(getContext());
            // The Integer tag is what onClick() checks for, which keeps these toggles apart from
            // the node views tagged with a QosNode.
            textView.setTag(i);
            textView.setTextColor(0xffffffff);
            textView.setTextSize(16);
            ll.addView(textView);
            textView.setLayoutParams(textViewLp);
            textView.setOnClickListener(this);
            textView.setText(mTagLabel[i] + (mLogOn[i] ? " ON  " : " OFF"));
            textView.setBackgroundColor(mTagColor[i]);
        }

        mCurrentInfo = new TextView(getContext());
        mCurrentInfo.setTextColor(0xffff0000);
        mCurrentInfo.setTextSize(16);
        mCurrentInfo.setLayoutParams(textViewLp);
        addView(mCurrentInfo);

        mAIVSPer = aivsper;
        mQosGlean = mAIVSPer.getQosGlean();
        LinkedList<QosNode> nodes = mQosGlean.getQosInfos();
        for (QosNode node: nodes) {
            TextView textView = new TextView(getContext());
            textView.setTag(node);
            textView.setTextColor(0xffff0000);
            textView.setTextSize(16);
            addView(textView);
            textView.setLayoutParams(textViewLp);
            mTextViews.add(textView);
            // If more than one node is a liver source, the last one in the list is kept.
            if (node.getType() == AVMedia.AV_LIVER_SOURCE) {
                mLiveNode = node;
            }
        }
    }

    public void start() {
        mHandle.sendEmptyMessage(MSG_IS_FLUSH_INFO);
    }

    public void stop() {
        mHandle.removeMessages(MSG_IS_FLUSH_INFO);
    }

    /**
     * Calls glean() to collect fresh values before drawing, whereas the periodic handler path only
     * redraws and does not collect.
     */
    public void flushQosInfo() {
        mQosGlean.glean();
        showQosInfo();
    }

    private void showQosInfo() {
        for (TextView textView: mTextViews) {
            QosNode qosInfo = (QosNode) textView.getTag();
            textView.setText(String.format("%s,s:%d,f:%d,e:%d",
                    qosInfo.getName(), qosInfo.getStatus(), qosInfo.getValue(QosNode.QosSource_KeyIsRealFillSizeSI), 0));
        }
        float total = CPUInfo.getTotalCpuInfo();
        float curr = CPUInfo.getProcessCpuInfo();
        // The CPU figure is the process share of the total as a percentage. For example, 5 over
        // 200 gives 2.5, which is shown as "2.50". A total of 0 gives Infinity or NaN through
        // float division rather than an exception.
        float cpu = curr / total * 100;
        // -1 is shown for both values when open() found no liver node.
        int bitrate = -1;
        int frameRate = -1;
        if (null != mLiveNode) {
            bitrate = mLiveNode.getValue(QosNode.QosSource_KeyIsCurrentBitrateSI);
            frameRate = mLiveNode.getValue(QosNode.QosSource_KeyIsCurrentFrameRateSI);
        }
        mCurrentInfo.setText(String.format("cpu:%1.2f,video info frameRate:%d,bitrate:%d", cpu, frameRate, bitrate));
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that calls open(), so
     * the redraws run on that thread.
     */
    class InfosHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_IS_FLUSH_INFO: {
                    showQosInfo();
                    // refresh once per second until stop() removes the message
                    mHandle.sendEmptyMessageDelayed(MSG_IS_FLUSH_INFO, 1000);
                }
                break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            // The tag indexes mLogOn, and the new state is sent to AVLogger as 1 or 0 under the
            // same level number.
            int level = (int) tag;
            mLogOn[level] = !mLogOn[level];
            ((TextView)v).setText(mTagLabel[level] + (mLogOn[level] ? " ON  " : " OFF"));
            AVLogger.turnOn(level, mLogOn[level] ? 1 : 0);
        }
    }
}
