/*
 * Collects native QoS nodes. getQosInfos walks the native list through getNext once and caches it,
 * so later calls return that same list even after glean().
 */
package com.ss.aivsp;

import java.util.LinkedList;

public class QosGlean {

    private long mHandle;
    private LinkedList<QosNode> mNodes = null;

    public LinkedList<QosNode> getQosInfos() {
        if (mNodes != null)  return mNodes;
        mNodes = new LinkedList<>();
        QosNode node =  _getQosNodes(mHandle);
        while (node != null) {
            mNodes.add(node);
            node = node.getNext();
        }
        return mNodes;
    }

    public void glean() {
        _glean(mHandle);
    }

    private final native void _glean(long handle);
    private final native QosNode _getQosNodes(long handle);
}
